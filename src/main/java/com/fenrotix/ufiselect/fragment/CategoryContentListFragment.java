/*
 * Shows a paged list of the items under a lead tag or category, which it reads from the hosting
 * CategoryItemListFragmentActivity. Loading starts once the view exists: getDataFromServer sends a
 * ShareMuchClient request that reports back to onResponse. onParseListItemResponse then appends
 * the items on the UI thread, stores the next-page token and posts a head-image event. The shared
 * m_bWaitForResponse flag keeps requests one at a time. EventManager messages drive refreshes,
 * paging, like-count changes and closing the popup, while taps and long presses open other screens
 * or an OptionWindow menu.
 */
package com.fenrotix.ufiselect.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.ufiselect.ActivityCommon;
import com.fenrotix.ufiselect.BaseActivity;
import com.fenrotix.ufiselect.CategoryItemListFragmentActivity;
import com.fenrotix.ufiselect.Categorys;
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
import com.fenrotix.widget.listview.adapter.CategoryContentListBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class CategoryContentListFragment extends Fragment implements IHttpPostListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener{
    private final String TAG = "CategoryContentListFragment";
    private Activity  m_activity;
    /**
     * Option popup that showMenu fills and shows. It is built in onCreate and closed when
     * MSG_ID_CLOSE_POPUP_WINDOW arrives.
     */
    private OptionWindow  menu;

    /**
     * Loading footer shown below the rows. onParseListItemResponse removes it once the server
     * reports no further page.
     */
    private View m_FooterView;
    private ShareTo3rdPartyApp.IOnShare3rdPartyAppItemClickListener m_IOnShare3rdPartyAppItemClickListener;
    protected ListView m_contentListView;
    protected ScrollController m_scroll_controller;
    private CategoryContentListBaseAdapter m_baseAdapter;
    protected boolean m_bListViewDragMode = false;
    /**
     * Set just before a request is sent and cleared in onResponse. updateNextPage reads it through
     * isWaitForServerResponse.
     */
    protected boolean m_bWaitForResponse = false;

    public CategoryContentListFragment() {
    }

    /**
     * Must be called before onCreate, because onCreate hands the listener to the OptionWindow. A
     * later call stores the new listener but never reaches the menu that already exists.
     */
    public void initialize(ShareTo3rdPartyApp.IOnShare3rdPartyAppItemClickListener share3rdPartyAppItemClickListener) {
        m_IOnShare3rdPartyAppItemClickListener = share3rdPartyAppItemClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cached host activity is used for views, the adapter, intents and runOnUiThread, and
        // later to find the lead item.
        m_activity = getActivity();
        if(m_activity == null){
            Intent intent = new Intent();
            intent.setClassName(m_activity.getPackageName(), m_activity.getPackageName()+".CategoryActivity");
            startActivity(intent);
        }

        // The menu gets whatever share listener initialize has stored by this point.
        menu = new OptionWindow(m_activity);
        menu.setShare3rdPartyAppItemClickListener(m_IOnShare3rdPartyAppItemClickListener);
        // Registers so that onEventMainThread receives MessageEvents. onDestroy undoes this.
        EventManager.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_item_list, container, false);
    }

    //Called immediate after onCreateView() has returned, guaranteed to run before any views are restored
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initContentListView(view);
    }

    /**
     * Wires up the list in order: listeners, loading footer, adapter, scroll controller, then the
     * first request. The footer is added before setAdapter, which older ListView versions require.
     * The adapter starts empty and is filled only through onParseListItemResponse.
     */
    protected void initContentListView(View view) {
        m_contentListView = (ListView) view.findViewById(R.id.fragment_activity_base_item_list_content);
        m_contentListView.setOnItemClickListener(this);
        // Long presses go to onItemLongClick, which returns what showMenu returns.
        m_contentListView.setOnItemLongClickListener(this);//long press to show menu
        m_FooterView = ActivityCommon.addListViewFooterLoading(m_activity, m_contentListView);
        m_baseAdapter = new CategoryContentListBaseAdapter(m_activity, new ArrayList<ListItem>());
        m_baseAdapter.setOnClickListener(this);//short press to show menu
        m_contentListView.setAdapter(m_baseAdapter);

        // Controller bound to this list. The MSG_ID_UPDATE_SCROLL messages refresh its settings.
        m_scroll_controller = new ScrollController(m_activity, view);
        m_scroll_controller.setControlledListView(m_contentListView);

        getDataFromServer();
    }

    @Override
    public void onResume(){
        super.onResume();

    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventManager.unregister(this);

        EventManager.clearSkipMethodVerifications();
    }

    /**
     * Dispatches on the message id. Ids not listed here are ignored.
     */
    public void onEventMainThread(MessageEvent event) {
        Debug.d("EventBus", "Receive Msg: " + event.getMessage());
        switch (event.getMessage()) {
            case MessageEvent.MSG_ID_UPDATE_SCROLL_WITH_DATA: {
                m_scroll_controller.updateSetting();

                // Empties the list so that the reloaded page is appended to nothing rather than
                // after the old rows.
                m_baseAdapter.clear();
                // If a request is already in flight this call does nothing, so the list stays
                // empty until that earlier response arrives and is appended.
                getDataFromServer();
            } break;
            case MessageEvent.MSG_ID_UPDATE_SCROLL: {
                m_scroll_controller.updateSetting();
            } break;

            case MessageEvent.MSG_ID_LISTVIEW_UPDATE_NEXT_PAGE: {
                Bundle bundle = event.getData();
                // The "position" extra carries the count that updateNextPage compares against the
                // adapter size.
                int totalCount = bundle.getInt("position");
                updateNextPage(totalCount);
            } break;

            case MessageEvent.MSG_ID_UPDATE_LISTITEM_LIKE_COUNT:
            {
                Bundle bundle = event.getData();
                // Only "++" and "--" have an effect, and either one acts on the first matching
                // item at most.
                String state = (String)bundle.getCharSequence("state");//state;
                String uid = (String)bundle.getCharSequence("uid");//uid

                // A liked item goes, for example, from likeCount 4 to 5 with likeStatus 1, and the
                // list redraws once.
                if(state.equals("++")){
                    List<ListItem> itemList = m_baseAdapter.getDataList();
                        for(ListItem item:itemList){
                            if(item.uid.equals(uid)){
                                item.likeCount++;
                                item.likeStatus = 1; //set as liked status
                                m_baseAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                }

                // The count drops, for example from 5 to 4 with likeStatus 0, only while it is
                // above zero. At zero nothing changes, and the loop goes on to later items with
                // the same uid.
                if(state.equals("--")){
                    List<ListItem> itemList = m_baseAdapter.getDataList();
                        for(ListItem item:itemList){
                            if(item.uid.equals(uid)){
                                if(item.likeCount>0) {
                                    item.likeCount--;
                                    item.likeStatus = 0; //set as unliked status
                                    m_baseAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                }

            }break;

            case MessageEvent.MSG_ID_CLOSE_POPUP_WINDOW: {
                if (menu != null) {
                    menu.close();
                }
                Debug.d(TAG, "MessageEvent.MSG_ID_CLOSE_POPUP_WINDOW");
            } break;
        }
    }

    public void getDataFromServer() {
        // Allows only one request at a time. The flag is set when a request is sent and cleared
        // when onResponse hears back, and until then every call here does nothing.
        if (!m_bWaitForResponse) {
            // Only a CategoryItemListFragmentActivity host supplies a lead item. Any other host
            // leaves it null, so no request is sent.
            ListItem listItem = null;
            if (m_activity instanceof CategoryItemListFragmentActivity) {
                listItem = ((CategoryItemListFragmentActivity) m_activity).getContentFragmentLeadItem();
            }
            if (listItem != null) {
                // A tag asks for its content list and a category for its tag list. Both pass the
                // adapter's next-page token and this fragment as listener. Any other type sends
                // nothing and leaves the flag clear.
                switch (listItem.type) {
                    case ListItem.ITEM_TYPE_TAG:
                        //this is tag's content list
                        m_bWaitForResponse = true;
                        ShareMuchClient.get_category_tag_content_list2(listItem.uid,
                                m_baseAdapter.getNextPage(),
                                this);
                        break;
                    case ListItem.ITEM_TYPE_CATEGORY:
                        //this is category tag
                        m_bWaitForResponse = true;
                        ShareMuchClient.get_category_tag_list2(listItem.uid,
                                m_baseAdapter.getNextPage(),
                                this);
                        break;
                }
            }
        }
    }

    @Override
    public void onResponse(String response) {
        // Responses are ignored when there is no activity. The flag is cleared before the body is
        // checked, so a null or empty response still allows the next request.
        if (m_activity != null) {
            Debug.d(TAG, "onResponse: " + response);
            m_bWaitForResponse = false;
            if (response != null && !response.isEmpty()) {

                ListItem listItem = null;
                if (m_activity instanceof CategoryItemListFragmentActivity) {
                    listItem = ((CategoryItemListFragmentActivity) m_activity).getContentFragmentLeadItem();
                }
                // Both lead types are parsed by the same routine, so their list responses share
                // one format.
                if (listItem != null) {
                    switch (listItem.type) {
                        case ListItem.ITEM_TYPE_TAG: //Video Tag
                        case ListItem.ITEM_TYPE_CATEGORY: //Category Tag
                            onParseListItemResponse(response);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (m_baseAdapter == null)
            return;
        if (m_baseAdapter.getCount() != 0) {
            ListItem item = m_baseAdapter.getItem(position);
            Debug.d(TAG, "onItemClick " + item.toString());
            if(item != null) {
                // Playlists and bookmarks open VideoListActivity in "normal" mode with the tapped
                // item. A tag opens a new CategoryItemListFragmentActivity with the whole loaded
                // list and the tag uid. Other types do nothing. Both screens start through the
                // host activity, so the REQUEST_NEXT_PAGE result goes to the activity.
                switch (item.type) {
                    case ListItem.ITEM_TYPE_PLAYLIST:
                    case ListItem.ITEM_TYPE_BOOKMARK: {
                        //show category+tag+video list
                        Intent i = new Intent(m_activity, VideoListActivity.class);
                        i.putExtra("ListMode", "normal");
                        i.putExtra("ListItem", item);
                        m_activity.startActivityForResult(i, BaseActivity.REQUEST_NEXT_PAGE);
                    }
                    break;
                    case ListItem.ITEM_TYPE_TAG: {
                        //this is a Tag's content list
                        Intent intent = new Intent(m_activity, CategoryItemListFragmentActivity.class);
                        // The raw cast needs the adapter's list to be an ArrayList, as it is when
                        // initContentListView creates the adapter.
                        intent.putParcelableArrayListExtra("ListItemList", (ArrayList) m_baseAdapter.getDataList());
                        intent.putExtra("tagid", item.uid); //here is tag uid
                        m_activity.startActivityForResult(intent, BaseActivity.REQUEST_NEXT_PAGE);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Parsing runs on the calling thread. The adapter and the ListView are touched only inside the
     * runOnUiThread block.
     */
    private void onParseListItemResponse(String jsonResponseData) {
        final ListItemResponse res = ResponseParser.parseListItemResponse(jsonResponseData);
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (res.isSuccess() && res.listItem != null) {
                    m_baseAdapter.addAll(res.listItem);
                    m_baseAdapter.setNextPage(res.nextPage);
                    // A null or empty token marks the last page, so the loading footer is taken
                    // away.
                    if (res.nextPage == null || res.nextPage.length() == 0) {
                        m_contentListView.removeFooterView(m_FooterView);
                    }
                    String url = "";
                    int lastCategoryId = Categorys.CATEGORY_NONE;
                    if (m_baseAdapter.getCount() > 0){
                        // The head image always comes from the first row of the whole list, not
                        // from the page just added.
                        ListItem item = m_baseAdapter.getItem(0);
                        url = item.imgUrl;
                        lastCategoryId = item.categoryId;
                    }

                    ListItem listItem = null;
                    if (m_activity instanceof CategoryItemListFragmentActivity) {
                        listItem = ((CategoryItemListFragmentActivity) m_activity).getContentFragmentLeadItem();
                    }
                    // Both branches post MSG_ID_UPDATE_HEAD_IMAGE with the same cover and leaduid.
                    // The url is the first row's imgUrl, or "" when the list is empty. The cover
                    // lookup parses the lead uid as an integer, so a non-numeric uid throws
                    // NumberFormatException.
                    if (listItem != null) {
                        if (!url.isEmpty()) {
                            MessageEvent evResponse = new MessageEvent(MessageEvent.MSG_ID_UPDATE_HEAD_IMAGE);
                            evResponse.putStringExtra("url", url);
                            evResponse.putIntExtra("cover", getCoverResIdByCategoryId(Integer.valueOf(listItem.uid)));
                            evResponse.putStringExtra("leaduid", listItem.uid);
                            EventManager.postMsgEvent(evResponse);
                        } else {
                            MessageEvent evResponse = new MessageEvent(MessageEvent.MSG_ID_UPDATE_HEAD_IMAGE);
                            evResponse.putStringExtra("url", "");
                            evResponse.putIntExtra("cover", getCoverResIdByCategoryId(Integer.valueOf(listItem.uid)));
                            evResponse.putStringExtra("leaduid", listItem.uid);
                            EventManager.postMsgEvent(evResponse);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the cover for the id, or else the CATEGORY_NONE cover. For example, an id missing
     * from COVERS_RES_ID yields the CATEGORY_NONE resource. The map must hold CATEGORY_NONE, or
     * unboxing the null value throws.
     */
    private int getCoverResIdByCategoryId(int curCategoryId) {
        int imageResId = Categorys.COVERS_RES_ID.get(Categorys.CATEGORY_NONE);
        if (Categorys.COVERS_RES_ID.containsKey(curCategoryId)) {
            imageResId = Categorys.COVERS_RES_ID.get(curCategoryId);
        }
        return imageResId;
    }

    public boolean isWaitForServerResponse() {
        return m_bWaitForResponse;
    }

    /**
     * Gives the menu the pressed item and picks a mode from the follow status and likeStatus. The
     * result tells the list whether the press was consumed. Tags and categories return false
     * without a menu, and any other type also returns false.
     */
    private boolean showMenu(int position){
        boolean ret = false;
        ListItem item = m_baseAdapter.getItem(position);
        menu.setLongClickItem(item);
        boolean status = ShareMuchData.getFollowStatus(item.uid);
        int likeStatus = item.likeStatus;
        Debug.d("CategoryContentListFragment", "status="+status+"likeStatus="+likeStatus);
        Debug.d("CategoryContentListFragment", "onItemLongClick item="+item.toString());

        switch (item.type) {
            case ListItem.ITEM_TYPE_BOOKMARK:{
                // For example, a followed bookmark with likeStatus 1 gets
                // OtherBookmarkCancelFollowCancelLikeMode. An unfollowed one with likeStatus 2
                // falls through to OtherBookmarkFollowLikeMode.
                if (status && likeStatus == 1) {
                    ret = menu.show(OptionWindow.OtherBookmarkCancelFollowCancelLikeMode);
                }
                else if (status && likeStatus == 0) {
                    ret = menu.show(OptionWindow.OtherBookmarkCanceFollowlLikeMode);
                }
                else if (status == false && likeStatus == 1) {
                    ret = menu.show(OptionWindow.OtherBookmarkFollowCancelLikeMode);
                }
                else {
                    ret = menu.show(OptionWindow.OtherBookmarkFollowLikeMode);
                }
                // A bookmark press counts as consumed even when the menu reports that it did not
                // show.
                if(!ret)
                    ret=true;
            }
            break;
            case ListItem.ITEM_TYPE_PLAYLIST:{
                // Playlists choose a mode by follow status alone. Their like status is not
                // considered.
                if (status) {
                    menu.show(OptionWindow.NormalCancelFollowMode);
                }

                else{
                    menu.show(OptionWindow.NormalMode);
                }
                // As for type 1, the press is reported as consumed, so no item click follows.
                ret = true;
            }
            break;
            case ListItem.ITEM_TYPE_TAG: {
                return false;
            }
            case ListItem.ITEM_TYPE_CATEGORY: {
                return  false;
            }
        }
        return  ret;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return  showMenu(position);
    }

    /**
     * Fetches only when the adapter has another page, no request is pending, and the count passed
     * in equals the adapter size minus one. For example, with 20 rows loaded, a value of 19
     * triggers the load and 18 does not.
     */
    public void updateNextPage(int totalItemCount) {
        if (m_baseAdapter.isHaveNextPage() && isWaitForServerResponse() == false) {
            if (totalItemCount == m_baseAdapter.getCount() -1) {
                getDataFromServer();
            }
        }
    }


    @Override
    public void onClick(View view) {
        // The clicked view's id is taken as the adapter position. The menu's return value is
        // discarded.
        int position = view.getId();
        showMenu(position);
    }
}
