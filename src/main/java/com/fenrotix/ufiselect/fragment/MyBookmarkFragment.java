/*
 * Shows the user's bookmarks in an expandable list grouped by folder, loading them page by page
 * from the server and mirroring them into the shared bookmark store. The fragment owns the folder
 * name list and the per-folder item map, and the adapter reads those same objects, so filling them
 * and calling notifyDataSetChanged is how the list changes. Each child row carries its group and
 * child positions packed into its view id, and the click and long-click handlers unpack that id to
 * open the video list or the option menu. Event bus messages trigger reloads, scroll setting
 * updates, menu closing and in-place video count changes. Registration happens in onCreate and
 * unregistration in onDestroy.
 */
package com.fenrotix.ufiselect.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.ActivityCommon;
import com.fenrotix.ufiselect.BaseActivity;
import com.fenrotix.ufiselect.R;
import com.fenrotix.ufiselect.ScrollController;
import com.fenrotix.ufiselect.ShareMuchData;
import com.fenrotix.ufiselect.VideoListActivity;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.response.ListItemResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;
import com.fenrotix.ufiselect.popup.OptionWindow;
import com.fenrotix.ufiselect.popup.ShareTo3rdPartyApp;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the click and long-click listener for every child row and option icon the adapter
 * binds, so both handlers receive the row view and read the item position from its id.
 */
public class MyBookmarkFragment extends Fragment implements View.OnLongClickListener, View.OnClickListener {
    private final String TAG = MyBookmarkFragment.class.getSimpleName();

    private Activity m_activity;
    private OptionWindow menu;

    private ExpandableListView m_listview;
    private View m_HeaderView;
    /**
     * Folder names in order of first appearance across the loaded pages; each entry is also a key
     * of m_listChild. Both objects are handed to the adapter by reference and never replaced, only
     * cleared and refilled.
     */
    private ArrayList<String> m_listHeader = new ArrayList<>();
    private HashMap<String, ArrayList<ListItem>> m_listChild = new HashMap<>();
    private MyListAdapter m_adapter;
    private ShareTo3rdPartyApp.IOnShare3rdPartyAppItemClickListener m_IOnShare3rdPartyAppItemClickListener;
    private ScrollController m_scroll_controller;
    // Counts the loads begun from the first page; the pages of an older load are dropped.
    private int m_nLoad = 0;


    /**
     * The listener stored here is handed to the option window in onCreate, so it must be set
     * before onCreate runs; assigning it later does not change what the window was given.
     */
    public void initialize(ShareTo3rdPartyApp.IOnShare3rdPartyAppItemClickListener listenr)
    {
        m_IOnShare3rdPartyAppItemClickListener = listenr;
    }

    protected void initContentListView(View layout) {
        m_listview = (ExpandableListView) layout.findViewById(R.id.fragment_mybookmark_list);
        // The loading header is added before the adapter is set and stays until the last page of a
        // load arrives, when showBookmark removes it.
        m_HeaderView = ActivityCommon.addListViewHeaderLoading(getActivity(),m_listview);
        m_adapter = new MyListAdapter(m_activity, m_listHeader, m_listChild, R.layout.item_user_bookmark_header, R.layout.item_user_bookmark_child);
        m_listview.setAdapter(m_adapter);
        // Starts the first-page load as soon as the list exists, so data requests begin once the
        // view is created.
        showBookmark(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = getActivity();
        if(m_activity == null) {
            Intent intent = new Intent();
            intent.setClassName(m_activity.getPackageName(), "com.fenrotix.ufiselect.CategoryActivity");
            startActivity(intent);
        }

        menu = new OptionWindow(m_activity);
        menu.setShare3rdPartyAppItemClickListener(m_IOnShare3rdPartyAppItemClickListener);

        // Needed for onEventMainThread to receive messages; the matching unregister is in
        // onDestroy.
        EventManager.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mybookmark, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initContentListView(view);

        // Created after initContentListView because it needs m_listview to exist.
        m_scroll_controller = new ScrollController(m_activity, view);
        m_scroll_controller.setControlledListView(m_listview);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows so changes made while the fragment was hidden show up, such as counts
        // set by updateVideoCountByUID, which does not notify by itself, or a new query order that
        // changeCountIcon reads.
        m_adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventManager.unregister(this);
        EventManager.clearSkipMethodVerifications();
    }

    // Called on the main thread when a MessageEvent is posted
    public void onEventMainThread(MessageEvent event){
        Debug.d("EventBus", "Receive Msg: " + event.getMessage());
        switch (event.getMessage()) {
            case MessageEvent.MSG_ID_REFRESH_MY_BOOKMARK: {
                // A null page starts a new first-page load, which bumps m_nLoad and so drops any
                // pages still arriving for the previous load.
                showBookmark(null);
                break;
            }

            case MessageEvent.MSG_ID_CLOSE_POPUP_WINDOW: { // 關閉 popup menu
                if (menu != null) menu.close();
                Debug.d(TAG, "MessageEvent.MSG_ID_CLOSE_POPUP_WINDOW");
                break;
            }
            case MessageEvent.MSG_ID_UPDATE_SCROLL_WITH_DATA: {
                m_scroll_controller.updateSetting();
                showBookmark(null);
                break;
            }
            case MessageEvent.MSG_ID_UPDATE_SCROLL: {
                m_scroll_controller.updateSetting();
                break;
            }
            case MessageEvent.MSG_ID_UPDATE_BOOKMARK_CONTENT_COUNT: {
                // The bundle is expected to carry the keys bookmarkId and videoCount; without a
                // bundle nothing changes.
                Bundle bundle = event.getData();
                if(bundle != null) {
                    String bookmarkId = bundle.getString("bookmarkId");
                    int count = bundle.getInt("videoCount");
                    m_adapter.updateVideoCountByUID(bookmarkId,count);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Loads the bookmark list page by page. A null or empty nextPage means the first page, which
     * replaces all data. Each later page is appended, and the next page is requested from the UI
     * thread until the server returns no nextPage. A new first-page load ends the chain of the one
     * before.
     */
    private void showBookmark(final String nextPage) {
        // Falls back to getActivity when the cached activity is missing and gives up silently if
        // the fragment is not attached.
        if(m_activity == null) {
            m_activity = getActivity();
            if(m_activity == null)
                return;
        }
        if (nextPage == null || nextPage.length() == 0)
            m_nLoad++;
        // Captured per request so the UI runnable can tell whether a newer first-page load started
        // since. For example, two refreshes in a row raise m_nLoad from 1 to 3; the pages of load
        // 2 then fail the check below and are dropped.
        final int load = m_nLoad;

        ShareMuchClient.get_bookmark_list2(null, null, nextPage, new IHttpPostListener() {
            @Override
            public void onResponse(String data) {
                Debug.d(TAG, "get_bookmark_list2:" + data);
                final ListItemResponse res = ResponseParser.parseListItemResponse(data);

                // you can only perform UI operations in the main UI thread.
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The counter is only changed and compared on the main thread, since
                        // showBookmark is called from onViewCreated, the event handler and this
                        // runnable.
                        if (load != m_nLoad)
                            return;
                        if (res.isSuccess()) {
                            // Only the first page clears the view data and the shared store; later
                            // pages add to what is already there.
                            if (nextPage == null || nextPage.length() ==0) {
                                m_listHeader.clear();
                                m_listChild.clear();
                                ShareMuchData.clearMyBookmark();
                            }
                            ShareMuchData.updateMyBookmark(res.listItem);

                            for (ListItem i : res.listItem) {
                                if(m_activity == null)
                                    return;

                                Debug.d(TAG, "title:" + i.title);
                                Debug.d(TAG, "folder:" + i.folder);
                                Debug.d(TAG, "url:" + i.imgUrl);

                                // Bookmarks without a folder are put in one group named by a
                                // string resource. For example, folders "A", null, "A" give the
                                // headers "A" and that undefined-folder name, with two items under
                                // "A".
                                String folder = i.folder;
                                if(folder == null || folder.isEmpty())
                                    folder = m_activity.getString(R.string.user_bookmark_undefined_folder);

                                // A folder's group is created the first time it appears, so group
                                // order follows the order in which the server returns folders.
                                if(m_listHeader.indexOf(folder) == -1) {
                                    m_listHeader.add(folder);
                                    m_listChild.put(folder, new ArrayList<ListItem>());
                                }

                                ArrayList<ListItem> group = m_listChild.get(folder);
                                group.add(i);
                            }
                            m_adapter.notifyDataSetChanged();

                            // 使用第一個有圖的書籤作為 category image (僅在第一頁時通知)
                            String url = "";
                            if (res.listItem != null && res.listItem.size() > 0) {
                                // 要找到一個有圖的
                                for(ListItem i : res.listItem) {
                                    Debug.d(TAG, "image:" + i.imgUrl);
                                    if (i.imgUrl != null && !i.imgUrl.isEmpty()) {
                                        url = i.imgUrl;
                                        break;
                                    }
                                }
                                Debug.d(TAG, "url:" + url);

                                // Later pages never change the head image, so it follows the first
                                // page only.
                                if(nextPage == null || nextPage.length() == 0) {
                                    // 通知更新 category image
                                    MessageEvent msg = new MessageEvent(MessageEvent.MSG_ID_UPDATE_HEAD_IMAGE);
                                    msg.putStringExtra("url", url);
                                    msg.putIntExtra("cover", R.drawable.img_category_favorites);
                                    EventManager.postMsgEvent(msg);
                                }
                            }else{
                                // 沒有書籤，要清除 Category image
                                MessageEvent msg = new MessageEvent(MessageEvent.MSG_ID_UPDATE_HEAD_IMAGE);
                                msg.putStringExtra("url", "");
                                msg.putIntExtra("cover", R.drawable.img_category_favorites);
                                EventManager.postMsgEvent(msg);
                            }

                            Debug.d(TAG, "nextPage:" + res.nextPage);
                        }

                        // The next page is read from the response whether or not it reported
                        // success, so a failed page that still names a next page keeps the chain
                        // going.
                        if (res.nextPage != null && res.nextPage.length() !=0) {
                            showBookmark(res.nextPage);
                        }
                        else {
                            // The loading header is removed and every group expanded only after
                            // the last page; notifying here too covers a failed last page.
                            m_adapter.notifyDataSetChanged();
                            m_listview.removeHeaderView(m_HeaderView);
                            for(int i=0;i<m_adapter.getGroupCount();i++) {
                                m_listview.expandGroup(i);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The view id packs the group position in the high bits and the child position in the low
        // 16 bits, as set by the adapter in getChildView.
        Debug.d(TAG, "onLongClick group id:" + (v.getId() >> 16));
        Debug.d(TAG, "onLongClick child id:" + (v.getId() & 0xffff));

        // Decodes the packed row id back into an item; for example an id of 0x20003 selects group
        // 2, child 3.
        ListItem item = (ListItem) m_adapter.getChild(v.getId());
        Intent videoIntent = new Intent(m_activity, VideoListActivity.class);
        videoIntent.putExtra("ListMode", "mybookmark");
        videoIntent.putExtra("ListItem", item);
        m_activity.startActivityForResult(videoIntent, BaseActivity.REQUEST_NEXT_PAGE);
    }

    /**
     * Shared by the row long-click and the option icon click; both views carry the same packed id,
     * so either resolves to the same bookmark.
     */
    private void showMenu(View v) {
        ListItem item = (ListItem) m_adapter.getChild(v.getId());
        menu.setLongClickItem(item);
        menu.show(OptionWindow.MyBookmarkMode);
    }

    @Override
    public boolean onLongClick(View v) {
        Debug.d(TAG, "onLongClick group id:" + (v.getId() >> 16));
        Debug.d(TAG, "onLongClick child id:" + (v.getId() & 0xffff));
        showMenu(v);
        // Returning true consumes the long press, so the row's click handler does not also open
        // the video list.
        return true;
    }

    /**
     * Adapts the folder list and folder-to-items map into groups and children, reading the
     * fragment's live objects so it needs no data of its own.
     */
    class MyListAdapter extends BaseExpandableListAdapter {
        private Context m_context;
        private ArrayList<String> m_header;
        private HashMap<String, ArrayList<ListItem>> m_child;
        private LayoutInflater m_layoutInflater;
        private int m_header_layout;
        private int m_child_layout;

        MyListAdapter(Context context, ArrayList<String> header, HashMap<String, ArrayList<ListItem>> child, int header_layout, int child_layout) {
            this.m_context = context;
            this.m_header = header;
            this.m_child = child;
            this.m_header_layout = header_layout;
            this.m_child_layout = child_layout;

            this.m_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getGroupCount() {
            return this.m_header.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A group whose name has no list in the map reports zero children instead of failing.
            int size = 0;

            String header = this.m_header.get(groupPosition);
            if (header != null) {
                ArrayList<ListItem> child = this.m_child.get(header);
                if (child != null)
                    size = child.size();
            }

            return size;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.m_header.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns null for any position outside the current data rather than throwing, which
            // getChildView relies on by skipping the bind when data is null.
            ListItem item = null;
            if (this.m_header != null && groupPosition < this.m_header.size()) {
                String header = this.m_header.get(groupPosition);
                if (header != null && this.m_child != null) {
                    ArrayList<ListItem> child = this.m_child.get(header);
                    if (child != null && childPosition < child.size()) {
                        item = child.get(childPosition);
                    }
                }
            }

            return item;
        }

        public Object getChild(long rowIdandColumnId) {
            // Reverses getChildId: shift right 16 for the group, mask the low 16 bits for the
            // child.
            int groupid = (int) (rowIdandColumnId >> 16);
            int childid = (int) (rowIdandColumnId & 0xFFFF);
            return this.getChild(groupid, childid);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        // group position in the high bits, child position in the low 16 bits
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // For example, group 2 and child 3 give (2 << 16) + 3 = 131075. A child position of
            // 65536 or more would spill into the group bits and no longer decode back correctly.
            return (groupPosition << 16) + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, so they change whenever the lists are reloaded and cannot be
            // treated as stable.
            return false;
        }

        class GroupHolder {
            ImageView m_image;
            TextView m_title;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupHolder holder;
            // Rows are inflated once and then recycled; the holder in the tag saves repeated
            // findViewById calls.
            if (convertView == null) {
                convertView = m_layoutInflater.inflate(this.m_header_layout, null);

                holder = new GroupHolder();
                holder.m_image = (ImageView) convertView.findViewById(R.id.item_user_bookmark_toggle);
                holder.m_title = (TextView) convertView.findViewById(R.id.item_user_bookmark_text);

                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }

            String header = (String) getGroup(groupPosition);
            if (header != null) {
                holder.m_title.setText(header);
                // The toggle shows the expand button while the group is collapsed and the collapse
                // button while it is open.
                if (!isExpanded)
                    holder.m_image.setImageResource(R.drawable.btn_expand);
                else
                    holder.m_image.setImageResource(R.drawable.btn_collapse);
            }

            return convertView;
        }

        class ChildHolder {
            ImageView m_headImage;
            TextView m_title;
            TextView m_likes;
            TextView m_follows;
            ImageView m_followsIcon;
            ImageView m_optionImage;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder holder = null;
            if (convertView == null) {
                convertView = m_layoutInflater.inflate(this.m_child_layout, null);

                holder = new ChildHolder();
                holder.m_headImage = (ImageView) convertView.findViewById(R.id.item_user_bookmark_head_img);
                holder.m_title = (TextView) convertView.findViewById(R.id.item_user_bookmark_text);
                holder.m_likes = (TextView) convertView.findViewById(R.id.item_user_bookmark_likes);
                holder.m_follows = (TextView) convertView.findViewById(R.id.item_user_bookmark_follows);
                holder.m_followsIcon = (ImageView) convertView.findViewById(R.id.first_viewpage_image);
                holder.m_optionImage = (ImageView) convertView.findViewById(R.id.item_my_bookmark_option);

                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }

            ListItem data = (ListItem) getChild(groupPosition, childPosition);
            // Set on every bind because a recycled row may now show a different position; the
            // click handlers depend on this id.
            convertView.setId((int) getChildId(groupPosition, childPosition));
            convertView.setOnLongClickListener(MyBookmarkFragment.this);
            convertView.setOnClickListener(MyBookmarkFragment.this);
            // The option icon gets the same packed id so showMenu can look up the bookmark from
            // the icon view itself.
            holder.m_optionImage.setId((int) getChildId(groupPosition, childPosition));

            if (data != null) {
                // Hot bookmarks get an opaque red background; every other one is reset to
                // transparent so a recycled row does not keep an earlier red.
                if (data.hot == 1)
                    holder.m_headImage.setBackgroundColor(0xFFFF0000);
                else
                    holder.m_headImage.setBackgroundColor(0x00000000);

                holder.m_title.setText(data.title);
                // The follows field shows the bookmark's video count, the value that
                // MSG_ID_UPDATE_BOOKMARK_CONTENT_COUNT updates.
                holder.m_follows.setText(String.format("%d", data.videoCount));
                holder.m_likes.setText(String.format("%d", data.likeCount));

                changeCountIcon(holder.m_followsIcon);

                // A new listener is attached on each bind; it reads the item from the icon's id at
                // click time, not from the data bound here.
                holder.m_optionImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMenu(v);
                    }
                });
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Scans every group in order and updates only the first item whose uid matches; it does
         * not notify the adapter, so the change shows on the next redraw.
         */
        public void updateVideoCountByUID(String uid, int count) {
            for(int i=0;i<getGroupCount();i++){
                for(int j=0;j<getChildrenCount(i);j++){
                    ListItem item = (ListItem) getChild(i,j);
                    if(item.uid.equals(uid)) {
                        item.videoCount = count;
                        return;
                    }
                }
            }
        }

        private void changeCountIcon(ImageView iconView) {
            if(iconView != null) {
                // The icon follows the current API query order: the popular icon for "hotList",
                // the amount icon for any other order.
                String order = SmartDeviceEx.getApiQueryOrder();
                if ("hotList".equals(order)) {
                    iconView.setImageResource(R.drawable.ico_popular_s);
                } else {
                    iconView.setImageResource(R.drawable.ico_amount_s);
                }
            }
        }
    }
}
