/*
 * Shows the user's bookmark folders as an expandable list and adds the item named by the intent
 * extras to the one the user picks. onCreate reads the extras and starts showBookmark.
 * showBookmark fetches the list page by page and groups entries by folder into m_listHeader and
 * m_listChild. MyListAdapter reads those same two collections, so they are filled before each
 * notifyDataSetChanged. A child tap or the new-bookmark button calls add2Bookmark, which sends one
 * request at a time and finishes the activity on success. Results from the network callbacks touch
 * views only inside runOnUiThread.
 */
package com.fenrotix.ufiselect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.response.Add2BookmarkResponse;
import com.fenrotix.ufiselect.api.response.ListItemResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;
import com.fenrotix.ufiselect.popup.InputTextWindow;

import java.util.ArrayList;
import java.util.HashMap;

public class BookmarkSelectActivity extends BaseActivity {

    private static final String TAG = "BookmarkSelectActivity" ;

    private Button m_new_bookmark;
    private ExpandableListView m_listview;

    /**
     * Folder names in order of first appearance; the adapter holds this same list, so it must only
     * change on the UI thread.
     */
    private ArrayList<String> m_listHeader = new ArrayList<String>();
    /**
     * Maps each folder name in m_listHeader to its bookmarks; every header has an entry, created
     * at the moment the header is added.
     */
    private HashMap<String, ArrayList<ListItem>> m_listChild = new HashMap<String, ArrayList<ListItem>>();
    private MyListAdapter m_adapter;
    private View m_FooterView;
    private InputTextWindow m_msg;
    /**
     * Stays empty only until onCreate; on the non-recommend path it takes the "filter" extra,
     * which is null if that extra is absent.
     */
    private String m_filter = "";
    private int m_item_type = ListItem.ITEM_TYPE_VIDEO_YOUTUBE;
    /**
     * Read from the "uids" extra normally, but from "uid" when opened from a recommendation.
     */
    private String m_uids = "";
    private boolean isFromRecommend = false;
    /**
     * Set only on the recommend path; otherwise null, which showBookmark passes to
     * get_bookmark_list2 as the user id.
     */
    private String m_userid = null;
    /**
     * Continuation token from the last page; null or empty means the last page has been read.
     */
    private String m_NextPage = "";
    /**
     * Stops a second fetch from starting while one is in flight; showBookmark clears it before
     * handling the response, so the next page can start.
     */
    private boolean m_IsGettingData = false;
    private View loading;
    private boolean isSelected = false;
    /**
     * True when another app opened this screen to share; success then just closes, with no event
     * and no result code.
     */
    private boolean OtherAppShare = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bookmark_select);

        EventManager.register(this);

        m_listview = (ExpandableListView) findViewById(R.id.bookmark_select_list);
        m_new_bookmark = (Button) findViewById(R.id.bookmark_select_new) ;
        // The loading footer stays under the list until the last page arrives, then showBookmark
        // removes it.
        m_FooterView = ActivityCommon.addListViewFooterLoading (this,m_listview);
        isFromRecommend = this.getIntent().getBooleanExtra("fromRecommend",false);
        OtherAppShare = this.getIntent().getBooleanExtra("OtherAppShare",false);

        // The adapter is given these exact collections, so they are emptied first and later filled
        // in place rather than replaced.
        m_listHeader.clear();
        m_listChild.clear();
        m_adapter = new MyListAdapter(this,m_listHeader,m_listChild,
                R.layout.item_bookmark_select_header,R.layout.item_bookmark_select_child);
        m_listview.setAdapter(m_adapter);

        if (isFromRecommend) {
            CustomActionBar ABar = new CustomActionBar(this, getActionBar(), R.layout.actionbar_only_back_title);
            ABar.setTitle(getString(R.string.recommend_bookmark_select_title));
            ABar.show(m_ActionBarClickListener);

            m_item_type = getIntent().getIntExtra("type", ListItem.ITEM_TYPE_VIDEO_YOUTUBE) ;
            m_userid = getIntent().getStringExtra("userid") ;
            m_uids = getIntent().getStringExtra("uid");
            m_new_bookmark.setVisibility(View.VISIBLE);
        }
        else {
            CustomActionBar ABar = new CustomActionBar(this, getActionBar(), R.layout.actionbar_only_back_title);
            ABar.setTitle(getString(R.string.bookmakr_select_title));
            ABar.show(m_ActionBarClickListener);

            // 其他APP進來分享部分，不允許使用back按鈕
            if(OtherAppShare){
                View view = getActionBar().getCustomView();
                View backButton = view.findViewById(R.id.btn_back);
                backButton.setVisibility(View.GONE);
            }

            // Can set m_filter to null, which is then passed as is to add_to_bookmark.
            m_filter = getIntent().getStringExtra("filter");
            m_item_type = getIntent().getIntExtra("type", ListItem.ITEM_TYPE_VIDEO_YOUTUBE) ;
            m_uids = getIntent().getStringExtra("uids");
            m_new_bookmark.setVisibility(View.VISIBLE);
        }

        Debug.d(TAG,"m_item_type:"+m_item_type);
        Debug.d(TAG,"m_uids:"+m_uids);
        loading = findViewById(R.id.bookmark_select_new_loading);
        loading.setVisibility(View.INVISIBLE);
        // String.equals returns false for a null argument, so the cache is cleared only when a
        // recommend caller passed the owner's own id.
        if(SmartDeviceEx.getOwnerId().equals(m_userid))
            ShareMuchData.clearMyBookmark();
        // A null page token asks for the first page; later pages follow from the response.
        showBookmark(null) ;
    }

    private void add2Bookmark(String bookmarkid){
        // isSelected blocks further taps while a request is out; it is cleared when the request
        // fails, so the user can pick again.
        if(!isSelected){
            isSelected = true;
            loading.setVisibility(View.VISIBLE);
            // bookmarkid is null when this comes from onClickNewBookmark; the other arguments are
            // the values onCreate took from the intent.
            ShareMuchClient.add_to_bookmark(m_uids, m_item_type, bookmarkid, m_filter, 0, new IHttpPostListener() {
                @Override
                public void onResponse(String response) {
                    Debug.d(TAG,"response:"+response);
                    final Add2BookmarkResponse res = ResponseParser.parseAdd2Bookmark(response);

                    BookmarkSelectActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(res.isSuccess()) {
                                // The shared-from-another-app path skips the update event and
                                // result code and just closes.
                                if (OtherAppShare) {
                                    ActivityCommon.showAutoDismissMessage(BookmarkSelectActivity.this, getString(R.string.add_bookmark_success));
                                    finish();
                                }else {
                                    // 資料轉指定格式回傳
                                    MessageEvent event = new MessageEvent(MessageEvent.MSG_ID_UPDATE_BOOKMARK_CONTENT_COUNT);
                                    event.putStringExtra("bookmarkId", res.bookmarkId);
                                    event.putIntExtra("videoCount", res.videoCount);
                                    EventManager.postMsgEvent(event);
                                    ActivityCommon.showAutoDismissMessage(BookmarkSelectActivity.this, getString(R.string.add_bookmark_success));
                                    // RESULT_BOOKMARK_SELECTED lets the caller tell a completed
                                    // add from a back press, which returns RESULT_OK.
                                    BookmarkSelectActivity.this.setResult(RESULT_BOOKMARK_SELECTED);
                                    finish();
                                    // finish() does not stop this method, so the bookmark cache
                                    // refresh still runs while the activity closes.
                                    ShareMuchData.getMyBookmark();
                                }
                            }
                            else {
                                ActivityCommon.showAutoDismissMessage(BookmarkSelectActivity.this, res.getErrorString());
                                // Clearing the flag only on failure keeps a successful add from
                                // being sent twice while the activity is closing.
                                isSelected = false;
                            }
                            // Runs on both branches, so the spinner is hidden even when the
                            // request failed.
                            loading.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Debug.d(TAG, "onActivityResult");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        Debug.d(TAG, "onBackPressed");
        // RESULT_OK here is distinct from RESULT_BOOKMARK_SELECTED, so callers see the back press
        // as no selection made.
        setResult(RESULT_OK);
        this.finish();
    }

    @Override
    protected int getPageID() {
        return 11;
    }

    /**
     * It takes a View as a click handler does and goes through add2Bookmark with a null id, so it
     * shares that method's one-request guard.
     */
    public void onClickNewBookmark(View v){
        add2Bookmark(null);
    }

    /**
     * Reads every page before showing anything: each successful page with a non-empty next token
     * calls this method again with that token. Only after the last page is the adapter notified,
     * the footer removed and every group expanded. If a page fails, a toast is shown and no
     * further pages are requested.
     */
    private void showBookmark(final String nextPage) {
        if (!m_IsGettingData) {
            m_IsGettingData = true;
            ShareMuchClient.get_bookmark_list2(m_userid, null, nextPage, new IHttpPostListener() {
                @Override
                public void onResponse(String response) {
                    Debug.d(TAG, "get_bookmark_list2:" + response);
                    final ListItemResponse res = ResponseParser.parseListItemResponse(response);
                    // Cleared before the UI work so the recursive call for the next page passes
                    // the guard at the top.
                    m_IsGettingData = false;
                    if (res.isSuccess()) {
                        BookmarkSelectActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_NextPage = res.nextPage;
                                Debug.d(TAG, "m_NextPage:" + m_NextPage);
                                // Each page's items are passed on to the cached bookmark data as
                                // they arrive, only for the owner's own list.
                                if(SmartDeviceEx.getOwnerId().equals(m_userid))
                                    ShareMuchData.updateMyBookmark(res.listItem);
                                for(ListItem i: res.listItem){
                                    Debug.d(TAG,"title:"+i.title);
                                    Debug.d(TAG,"folder:"+i.folder);
                                    // Items with a null or empty folder share one group titled
                                    // with the undefined-folder string.
                                    String folder = i.folder;
                                    if(folder == null || folder.isEmpty())
                                        folder = getString(R.string.user_bookmark_undefined_folder);

                                    // Keeps groups in first-seen order across pages: items in
                                    // folders "A", "" and "A" give two headers, "A" holding two
                                    // items and the undefined folder holding one.
                                    if(m_listHeader.indexOf(folder) == -1) {
                                        m_listHeader.add(folder);
                                        m_listChild.put(folder,new ArrayList<ListItem>());
                                    }

                                    ArrayList<ListItem> group = m_listChild.get(folder);
                                    group.add(i);
                                }

                                // Set again on every page; each listener looks the item up through
                                // the adapter, so the last one set behaves the same.
                                m_listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                                    @Override
                                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                                        ListItem item = (ListItem) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                                        // handle item click here
                                        Debug.d(TAG, "bookmarkId:" + item.uid);
                                        add2Bookmark(item.uid);
                                        return true; // true for we handled the event, false for we didn't
                                    }
                                });

                                // The adapter is notified only here, after the last page, so the
                                // list does not redraw between pages.
                                if (m_NextPage == null || m_NextPage.isEmpty()) {
                                    m_adapter.notifyDataSetChanged();
                                    m_listview.removeFooterView(m_FooterView);
                                    // Opens every folder so all bookmarks are visible without
                                    // tapping a header.
                                    for (int i = 0; i < m_adapter.getGroupCount(); i++) {
                                        m_listview.expandGroup(i);
                                    }
                                } else {
                                    showBookmark(res.nextPage);
                                }
                            }
                        });
                    } else {
                        showToast(res);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventManager.unregister(this);
    }

    @Override
    protected boolean isFacebookEnabled() {
        return false;
    }

    @Override
    protected void onSessionStateChange(Session session, SessionState state,
                                        Exception exception) {
    }

    /**
     * Handles events from EventManager, which this activity joins in onCreate and leaves in
     * onDestroy. Only ERROR_TOAST is acted on: the connect-error text is shown with the error_code
     * from the event data added to its end. Every other message is ignored.
     */
    public void onEventMainThread(MessageEvent event) {
        Debug.d("HistoryActivity", "EventBus Receive Msg: " + event.getMessage());
        int error_code = -1;
        String error_string = "";
        switch (event.getMessage()) {
            case MessageEvent.ERROR_TOAST:
                error_code = event.getData().getInt("error_code");
                error_string = getString(R.string.error_code_connect) + error_code;
                ActivityCommon.showAutoDismissMessage(this, error_string);
                break;

            default:
                break;
        }
    }

    /**
     * Only the back button is handled; it goes through onBackPressed so RESULT_OK is set before
     * finishing.
     */
    private View.OnClickListener m_ActionBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    BookmarkSelectActivity.this.onBackPressed();
                    break;
            }
        }
    };

    /**
     * Groups are folder names taken from the header list; children are the ListItems stored in the
     * map under that name. It reads the activity's collections directly and copies nothing.
     */
    class MyListAdapter extends BaseExpandableListAdapter {

        private Context m_context;
        private ArrayList<String> m_header;
        private HashMap<String, ArrayList<ListItem>> m_child;
        private int m_header_layout;
        private int m_child_layout;
        private LayoutInflater m_layoutInflater;

        class GroupHolder {
            TextView m_title;
            ImageView m_image;
        }

        class ChildHolder {
            TextView m_title;
            TextView m_likes;
            TextView m_follows;
            ImageView option;
        }

        MyListAdapter ( Context context, ArrayList<String> header,
                        HashMap<String, ArrayList<ListItem>> child,
                        int header_layout, int child_layout) {
            m_context = context;
            m_header = header;
            m_child = child;
            m_header_layout = header_layout;
            m_child_layout = child_layout;
            m_layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return m_header.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Returns 0 when the header is null or has no entry in the map, rather than failing.
            ArrayList<ListItem> child = null;
            String header = m_header.get(groupPosition);
            if (header != null ) {
                child = m_child.get(header);
                if (child != null) {
                    return child.size() ;
                }
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return m_header.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns null when the group's header or its list is missing; getChildView and the
            // click handler get this null then.
            ArrayList<ListItem> child = null;
            ListItem item = null;
            String header = m_header.get(groupPosition);
            if (header != null ) {
                child = m_child.get(header);
                if (child != null) {
                    item = child.get(childPosition);
                }
            }

            return item;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition ;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Packs both positions into one id: group 2, child 5 gives (2 << 16) + 5 = 131077. Ids
            // stay distinct only while a group holds fewer than 65536 children.
            return (long)((groupPosition << 16) + childPosition) ;
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from positions, which shift as items are added, so they are not stable.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            GroupHolder holder;

            // Inflates and looks up the child views once per row, keeps them in the tag, and
            // reuses them when the row is recycled.
            if (convertView == null) {
                convertView = m_layoutInflater.inflate(m_header_layout,
                        null);
                holder = new GroupHolder();
                holder.m_image = (ImageView) convertView
                        .findViewById(R.id.item_bookmark_select_toggle);
                holder.m_title = (TextView) convertView
                        .findViewById(R.id.item_bookmark_select_text);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }

            String header = (String) getGroup(groupPosition);
            if (header != null) {
                holder.m_title.setText(header);
                // A collapsed group shows the expand icon and an expanded group shows the collapse
                // icon.
                if (!isExpanded)
                    holder.m_image
                            .setImageResource(R.drawable.btn_expand);
                else
                    holder.m_image
                            .setImageResource(R.drawable.btn_collapse);
            }


            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            ChildHolder holder;
            if (convertView == null) {
                convertView = m_layoutInflater.inflate(m_child_layout,
                        null);
                holder = new ChildHolder();
                holder.m_title =(TextView) convertView
                        .findViewById(R.id.item_bookmark_select_text);
                holder.m_likes = (TextView) convertView
                        .findViewById(R.id.item_bookmark_select_likes);
                holder.m_follows = (TextView) convertView
                        .findViewById(R.id.item_bookmark_select_follows);
                holder.option = (ImageView) convertView.findViewById(R.id.item_my_bookmark_option);
                // The option icon is hidden once at inflate time; recycled rows keep that state.
                holder.option.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }

            ListItem data = (ListItem) getChild(groupPosition, childPosition);
            if(data != null) {
                holder.m_title.setText(data.title);
                // The view named follows shows the item's videoCount and the one named likes shows
                // its likeCount, both as plain integers.
                holder.m_follows.setText(String.format("%d",data.videoCount));
                holder.m_likes.setText(String.format("%d",data.likeCount));
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
