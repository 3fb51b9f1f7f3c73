/*
 * Drives a screen that shows a list of category or tag items, a content fragment for the selected
 * item, a header cover image and a collapsible grid picker, with Facebook and LINE sharing added
 * on top. The launching intent picks one of two modes, and the "uid" mode is checked first. With
 * "uid", a looping horizontal list is built from stored category JSON, with bookmark and follow
 * entries added at the front. With "ListItemList" plus "tagid", the list comes from the intent and
 * a drop-down bar replaces the horizontal list. The init methods fill m_categoryItemDataList and
 * m_fragmentMap, item clicks switch fragments and sync the grid, and bus events and a
 * follow-fragment callback refresh the header through updateHeadImage.
 */
package com.fenrotix.ufiselect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.fenrotix.common.Debug;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.response.ListItemResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;
import com.fenrotix.ufiselect.fragment.CategoryContentListFragment;
import com.fenrotix.ufiselect.fragment.MyBookmarkFragment;
import com.fenrotix.ufiselect.fragment.MyFollowFragment;
import com.fenrotix.ufiselect.popup.FullScreenWindow;
import com.fenrotix.ufiselect.popup.ShareTo3rdPartyApp;
import com.fenrotix.ufiselect.volley.UfiVolley;
import com.fenrotix.widget.listview.HorizontalListView;
import com.fenrotix.widget.listview.adapter.CategoryGridBaseAdapter;
import com.fenrotix.widget.listview.adapter.CategoryListLoopBaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as click listener for both the horizontal list and the grid, as the scroll-finish
 * listener, as the share-popup listener and as the follow fragment's headline callback.
 */
public class CategoryItemListFragmentActivity extends BaseCategoryItemListFragmentActivity
        implements
            HorizontalListView.OnFinalXFinishedListener,
            ShareTo3rdPartyApp.IOnShare3rdPartyAppItemClickListener,
            MyFollowFragment.OnHeadlineSelectedListener
{
    /**
     * Items backing the list, the grid and the fragment map, with one fragment per item uid. Null
     * until an init method fills it and again after onDestroy.
     */
    protected List<ListItem> m_categoryItemDataList;

    protected ListView m_contentListView;

    /**
     * The item whose content fragment is showing, exposed through getContentFragmentLeadItem.
     */
    private ListItem m_contentFragmentLeadItem;

    /**
     * Set once the looping list has been scrolled to the initial item, so onCreateView stops
     * retrying.
     */
    protected boolean m_finishScrollToMiddle;

    /**
     * Pixel width of the first looping-list cell, used as the width of every cell when computing
     * scroll offsets.
     */
    protected int m_loopListTextViewWidth;

    private CustomActionBar m_ActionBar;

    ///////////////////////////////////////////////////////
    // Share
    private boolean requestShare                            = false;

    private boolean requestPublish                          = false;

    /**
     * Items held between a Facebook share request and the moment a session opens, then read by
     * onSessionStateChange.
     */
    private ListItem m_shareParentItem;

    private ListItem m_shareSelectedItem;

    ///////////////////////////////////////////////////////
    private FullScreenWindow m_FullScreenWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_ActionBar = new CustomActionBar(this, getActionBar(),R.layout.actionbar_default_back);
        m_ActionBar.show(this);
        EventManager.register(m_ActionBar);

        m_contentListView = (ListView)findViewById(R.id.fragment_activity_base_item_list_content);
        do
        {
            // Only the tag mode picks its lead item here. The loop reads m_categoryItemDataList,
            // so the list must already be set by this point, and it leaves the lead item null when
            // no uid matches "tagid".
            if(m_extraIntent.hasExtra("ListItemList") && m_extraIntent.hasExtra("tagid"))
            {
                for(ListItem item : m_categoryItemDataList)
                {
                    if(item.uid.equals(m_extraIntent.getStringExtra("tagid")))
                    {
                        m_contentFragmentLeadItem = item;
                        break;
                    }
                }
                break;
            }
        } while(false);

        // The 0 and this arguments are passed through to the window as given, and this activity's
        // onClick receives its button clicks.
        m_FullScreenWindow = new FullScreenWindow(this, R.drawable.img_drag, R.string.fullscreen_intro_drag_description, R.string.fullscreen_intro_confirm, 0, this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Bus registration covers only resume to pause, so head-image and error events reach this
        // activity only while it is in the foreground. The action bar stays registered from
        // onCreate to onDestroy.
        EventManager.unregister(this);
        EventManager.clearSkipMethodVerifications();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The message button needs both a non-empty Facebook id and a bound device. Otherwise it
        // is hidden and the unread mail count is reset to 0, so no stale badge remains.
        if(!SmartDeviceEx.getFbId().isEmpty() && SmartDeviceEx.getBindStatus() == SmartDeviceEx.IS_BIND)
        {
            getActionBar().getCustomView().findViewById(R.id.btn_message).setVisibility(View.VISIBLE);
        }
        else
        {
            getActionBar().getCustomView().findViewById(R.id.btn_message).setVisibility(View.GONE);
            ShareMuchData.updateUnreadMailCount(0);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        EventManager.register(this);
    }

    @Override
    public View onCreateView(String name, @NonNull Context context,  @NonNull AttributeSet attrs)
    {
        // Scroll the horizontal list so the initial item sits in the middle
        if(m_extraIntent != null && m_extraIntent.hasExtra("uid"))
        {
            // This runs on every view inflation, so the flag keeps the scroll from being repeated
            // once it has succeeded. Until then each inflation retries, because cell widths may
            // still be 0.
            if(!m_finishScrollToMiddle && m_hListView != null)
            {
                if(m_listBaseAdapter instanceof CategoryListLoopBaseAdapter)
                {
                    // The instanceof test is also false when the adapter is null, so a missing
                    // loop adapter skips the scroll entirely.
                    CategoryListLoopBaseAdapter loopListBaseAdapter = m_listBaseAdapter;
                    int selectPosition = loopListBaseAdapter.getPositionByItemUID(m_extraIntent.getStringExtra("uid"));
                    // Relies on the adapter position indexing m_categoryItemDataList directly.
                    m_contentFragmentLeadItem = m_categoryItemDataList.get(selectPosition);
                    m_finishScrollToMiddle = moveHorizontalListSelectionedToMiddle(selectPosition);
                }
            }
        }

        return super.onCreateView(name, context, attrs);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == BaseActivity.REQUEST_NEXT_PAGE)
        {
            if (resultCode == BaseActivity.RESULT_UPDATE_SCROLL_WITH_DATA)
            {
                // Results from the video list page are turned into bus messages so that listening
                // fragments can update their scroll position, with or without reloaded data.
                EventManager.postMsgEvent(new MessageEvent(MessageEvent.MSG_ID_UPDATE_SCROLL_WITH_DATA));
            }
            else if (resultCode == BaseActivity.RESULT_UPDATE_SCROLL)
            {
                EventManager.postMsgEvent(new MessageEvent(MessageEvent.MSG_ID_UPDATE_SCROLL));
            }
        }
    }



    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        EventManager.unregister(m_ActionBar);

        // Clears the list and drops the adapter references after the base teardown.
        if (m_categoryItemDataList != null)
            m_categoryItemDataList.clear();
        m_categoryItemDataList = null;

        m_listBaseAdapter = null;
        m_gridBaseAdapter = null;

    }


    @Override
    protected void initGridContentView()
    {
        super.initGridContentView();
        // Runs after initHorizontalListView has filled the list. Both modes share
        // m_categoryItemDataList, so grid positions match list positions. The boolean argument is
        // false for the uid mode and true for the tag mode, and the highlighted uid comes from
        // "uid" or "tagid" respectively.
        if(m_extraIntent != null && m_categoryItemDataList != null)
        {
            if(m_extraIntent.hasExtra("uid"))
            {
                m_gridBaseAdapter = new CategoryGridBaseAdapter(CategoryItemListFragmentActivity.this, m_categoryItemDataList, false);
                m_gridBaseAdapter.setCurrentUID(m_extraIntent.getStringExtra("uid"));
                m_gridContent.setAdapter(m_gridBaseAdapter);
                m_gridContent.setOnItemClickListener(this);

            }
            else if(m_extraIntent.hasExtra("ListItemList") && m_extraIntent.hasExtra("tagid"))
            {
                m_gridBaseAdapter = new CategoryGridBaseAdapter(CategoryItemListFragmentActivity.this, m_categoryItemDataList, true);
                m_gridBaseAdapter.setCurrentUID(m_extraIntent.getStringExtra("tagid"));
                m_gridContent.setAdapter(m_gridBaseAdapter);
                m_gridContent.setOnItemClickListener(this);

            }
        }
    }

    @Override
    protected void initHorizontalListView()
    {
        super.initHorizontalListView();
        if(m_extraIntent != null)
        {
            if(m_extraIntent.hasExtra("uid"))
            {
                // May return null and finish the activity. In that case no adapter or listeners
                // are attached, but the visibility changes below still run.
                m_categoryItemDataList = getCategoryTypeListFromStorage();
                if (m_categoryItemDataList != null)
                {
                    // The half screen width is passed in for the adapter's own use. Click and
                    // scroll-finish callbacks both come back to this activity.
                    m_listBaseAdapter = new CategoryListLoopBaseAdapter(CategoryItemListFragmentActivity.this, m_categoryItemDataList, m_halfOfScreenWidthPx);
                    m_hListView.setAdapter(m_listBaseAdapter);
                    m_hListView.setOnItemClickListener(this);
                    m_hListView.setOnFinalXFinishedListener(this);
                }
                m_hListView.setVisibility(View.VISIBLE);
                m_dropDownBarLayout.setVisibility(View.GONE);
            }
            else if(m_extraIntent.hasExtra("ListItemList") && m_extraIntent.hasExtra("tagid"))
            {
                // Tag mode needs no adapter on the horizontal list because that list stays hidden,
                // and selection happens through the grid and the drop-down bar.
                m_categoryItemDataList = m_extraIntent.getParcelableArrayListExtra("ListItemList");

                m_hListView.setVisibility(View.GONE);
                m_dropDownBarLayout.setVisibility(View.VISIBLE);
            }
        }
        // Reset on every init so the next onCreateView scrolls the new list to its middle again.
        m_finishScrollToMiddle = false;
    }

    @Override
    protected void initFragment()
    {
        super.initFragment();
        if(m_extraIntent != null && m_categoryItemDataList != null)
        {
            if(m_extraIntent.hasExtra("uid"))
            {
                // The pseudo uids "-1" and "-3" come from getCategoryTypeListFromStorage and get
                // the bookmark and follow fragments. Every other uid gets a content list fragment
                // keyed by uid.
                for (int i = 0, size = m_categoryItemDataList.size(); i < size; ++i)
                {
                    ListItem data = m_categoryItemDataList.get(i);
                    if (data.uid.equals("-1"))
                    {
                        //Bookmark
                        MyBookmarkFragment fragment = new MyBookmarkFragment();
                        fragment.initialize(CategoryItemListFragmentActivity.this);
                        m_fragmentMap.put(data.uid, fragment);
                    }
                    else if (data.uid.equals("-3"))
                    {
                        //Follow
                        MyFollowFragment fragment = new MyFollowFragment();
                        fragment.initialize(CategoryItemListFragmentActivity.this);
                        m_fragmentMap.put(data.uid, fragment);
                    }
                    else
                    {
                        CategoryContentListFragment fragment = new CategoryContentListFragment();
                        fragment.initialize(CategoryItemListFragmentActivity.this);
                        m_fragmentMap.put(data.uid, fragment);
                    }
                }

                // The initial fragment is the one keyed by the launching uid. If that uid is not
                // in the list, switchFragment gets a key with no map entry.
                String fragmentKey = m_extraIntent.getStringExtra("uid");
                switchFragment(fragmentKey, true);
            }
            else if(m_extraIntent.hasExtra("ListItemList") && m_extraIntent.hasExtra("tagid"))
            {
                // In tag mode every item, whatever its type, gets a content list fragment, even
                // though onItemClick only switches to fragments for tag items.
                for (int i = 0, size = m_categoryItemDataList.size(); i < size; ++i)
                {
                    ListItem data = m_categoryItemDataList.get(i);

                    CategoryContentListFragment fragment = new CategoryContentListFragment();
                    fragment.initialize(CategoryItemListFragmentActivity.this);
                    m_fragmentMap.put(data.uid, fragment);
                }

                String fragmentKey = m_extraIntent.getStringExtra("tagid");
                switchFragment(fragmentKey, true);
            }
        }
    }

    public void updateHeadImage(String imgURL, int res,String  uid)
    {
        m_bigimage.setImageUrl(imgURL, UfiVolley.getImageLoader());
        // A res of 0 means no fixed cover was given, so the cover is derived from the item with
        // the given uid. Any non-zero res is shown directly.
        if (res==0)
        {
            if(m_extraIntent != null && m_categoryItemDataList != null)
            {
                do
                {
                    if(m_extraIntent.hasExtra("uid"))
                    {
                        // In uid mode the cover is the category's stock image, looked up by the
                        // categoryId of the item at the adapter position for this uid.
                        int position = m_listBaseAdapter.getPositionByItemUID(uid);
                        ListItem item = m_categoryItemDataList.get(position);
                        if(item != null)
                        {
                            m_coverimage.setImageResource(Categorys.COVERS_RES_ID.get(item.categoryId));
                            m_coverimage.setVisibility(View.VISIBLE);
                            m_coverCustomLayout.setVisibility(View.GONE);
                        }
                        break;
                    }
                    else if(m_extraIntent.hasExtra("ListItemList") && m_extraIntent.hasExtra("tagid"))
                    {
                        // In tag mode the custom cover layout is filled with the matching item's
                        // title and category icon. Either part is left unchanged when no item
                        // matches, because wording stays empty and categoryId stays CATEGORY_NONE.
                        String wording = "";
                        int categoryId = Categorys.CATEGORY_NONE;
                        for(ListItem item : m_categoryItemDataList)
                        {
                            if(item.uid.equals(uid))
                            {
                                wording = item.title;
                                categoryId = item.categoryId;
                                break;
                            }
                        }

                        if(!wording.isEmpty())
                        {
                            TextView txt = (TextView)m_coverCustomLayout.findViewById(R.id.cover_wording_txt);
                            txt.setText(wording);
                        }

                        if(categoryId != Categorys.CATEGORY_NONE)
                        {
                            ImageView img = (ImageView)m_coverCustomLayout.findViewById(R.id.cover_icon_only_image);
                            img.setImageResource(Categorys.COVERS_ICON_RES_ID.get(categoryId));
                        }

                        m_coverimage.setVisibility(View.GONE);
                        m_coverCustomLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                } while(false);
            }
        }
        else
        {
            m_coverimage.setImageResource(res);
            m_coverimage.setVisibility(View.VISIBLE);
            m_coverCustomLayout.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(MessageEvent event)
    {
        // Bus events are handled here, so only the two message ids below do anything.
        Debug.d("EventBus", "Receive Msg: " + event.getMessage());
        switch(event.getMessage())
        {
            case MessageEvent.MSG_ID_UPDATE_HEAD_IMAGE:
                // The URL defaults to empty and the cover to 0, so an event without "cover" takes
                // the derive-from-uid path in updateHeadImage.
                String url          = event.getData().getString("url", "");
                int res             = event.getData().getInt("cover", 0);
                String leadUID      = event.getData().getString("leaduid");
                updateHeadImage(url, res, leadUID);
                break;

            case MessageEvent.ERROR_TOAST:
            {
                // The connect-error text is followed by the numeric code, so a code of 503
                // produces the error string with 503 appended.
                int errorCode = event.getData().getInt("error_code");
                String errorString = getString(R.string.error_code_connect) + errorCode;
                ActivityCommon.showAutoDismissMessage(CategoryItemListFragmentActivity.this, errorString);
                break;
            }
        }

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // selectPosition is used below as an index into the grid adapter as well, so both branches
        // must leave it as an index into m_categoryItemDataList.
        int selectPosition = 0;
        if(m_extraIntent.hasExtra("uid"))
        {
            //CategoryListLoop List
            selectPosition = (int)m_listBaseAdapter.getItemId(position);
            // Clicks on the looping list report loop positions. getItemId turns the position into
            // a data index, which is then centred and used to fetch the item.
            moveHorizontalListSelectionedToMiddle(selectPosition);

            ListItem clickTagItem = m_listBaseAdapter.getItem(selectPosition);
            if(clickTagItem != null)
            {
                m_contentFragmentLeadItem = clickTagItem;
                switchFragment(m_contentFragmentLeadItem.uid);
            }
        }
        else if(m_extraIntent.hasExtra("ListItemList") && m_extraIntent.hasExtra("tagid"))
        {
            //NO CategoryListLoop List
            selectPosition = position;

            // Bounds check against the list, since in this mode the position is used directly as a
            // list index.
            if (m_categoryItemDataList != null && m_categoryItemDataList.size() > selectPosition)
            {
                ListItem clickTagItem = m_categoryItemDataList.get(selectPosition);
                if(clickTagItem != null)
                {
                    m_contentFragmentLeadItem = clickTagItem;
                    // Bookmark and playlist items open the video list for a result, which
                    // onActivityResult turns into scroll events. Tag items switch the embedded
                    // fragment, and any other type only updates the grid below.
                    switch (m_contentFragmentLeadItem.type)
                    {
                        case ListItem.ITEM_TYPE_BOOKMARK:
                        case ListItem.ITEM_TYPE_PLAYLIST:
                        {
                            Intent videoIntent = new Intent(getApplicationContext(), VideoListActivity.class);
                            videoIntent.putExtra("ListMode", "normal");
                            videoIntent.putExtra("ListItem",m_contentFragmentLeadItem);

                            startActivityForResult(videoIntent, BaseActivity.REQUEST_NEXT_PAGE);
                            break;
                        }

                        case ListItem.ITEM_TYPE_TAG:
                            switchFragment(m_contentFragmentLeadItem.uid);
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        //Update GridView Selection information
        ListItem clickGridItem = m_gridBaseAdapter.getItem(selectPosition);
        // Moves the grid highlight to the clicked item and collapses the grid, so a pick from the
        // grid also closes it.
        if(clickGridItem != null)
        {
            m_gridBaseAdapter.setCurrentUID(clickGridItem.uid);
            m_gridBaseAdapter.notifyDataSetChanged();
            displayGridContentLayout(false);
        }

    }

    @Override
    public void onFinalOffsetXFinished()
    {
        // Redraws the cells once a programmatic scroll to setFinalX has ended, so the selection
        // state matches the new position.
        if (m_listBaseAdapter != null)
        {
            m_listBaseAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        switch (v.getId())
        {
            // Tapping the header image or either bar toggles the grid panel.
            case R.id.big_image_layout:
            case R.id.drop_up_bar_layout:
            case R.id.drop_down_bar_layout:
            {
                displayGridContentLayout(!m_gridContentOpen);
                break;
            }
            case R.id.dialog_fullscreen_button_confirm:
            {
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected int getPageID()
    {
        return Pages.PAGE_CATEGORYITEMLIST;
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    private List<ListItem> getCategoryTypeListFromStorage()
    {
        List<ListItem> categoryItemDataList = null;

        // Missing, empty or unparsable stored JSON finishes the activity and returns null, and
        // callers must check for that.
        String strJsonFromStorage = SmartDeviceEx.getCategoryTypeList(getApplicationContext());
        if (strJsonFromStorage!=null && !strJsonFromStorage.isEmpty())
        {
            ListItemResponse res = ResponseParser.parseListItemResponse(strJsonFromStorage);
            if (!res.isSuccess())
            {
                finish();
                return categoryItemDataList;
            }

            // The result starts with two pseudo entries, bookmark with uid "-1" and follow with
            // uid "-3", which initFragment maps to their own fragment types.
            categoryItemDataList = new ArrayList<ListItem>();

            // 加入書籤項目
            ListItem bookMarkItem = new ListItem();
            bookMarkItem.title = getString(R.string.my_bookmark);
            bookMarkItem.uid = "-1";
            categoryItemDataList.add(bookMarkItem);

            // 加入追蹤項目
            ListItem followItem = new ListItem();
            followItem.title = getString(R.string.my_follower);
            followItem.uid = "-3";
            categoryItemDataList.add(followItem);

            for (ListItem listItem : res.listItem)
            {
                // Keeps only followed categories and drops uid "0". For example, stored categories
                // with uids 0, 5 and 7 (all followed) plus 9 (unfollowed) give a list of four: -1,
                // -3, 5 and 7.
                if (listItem.type == ListItem.ITEM_TYPE_CATEGORY && listItem.follow == 1 && !listItem.uid.equals("0")) //skip uid 0
                {
                    categoryItemDataList.add(listItem);
                }
            }
        }
        else
        {
            finish();
        }

        return categoryItemDataList;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////

    private void displayGridContentLayout(boolean flag)
    {
        // Visibility changes only when the state differs, which keeps m_gridContentOpen equal to
        // whether the grid is shown.
        if(m_gridContentOpen != flag)
        {
            m_gridContentLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
            m_gridContentOpen = flag;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    private boolean moveHorizontalListSelectionedToMiddle(int selectPosition)
    {
        //horizontal ListView init scroll to Middle Position
        do
        {
            // Also acts as a null check on the adapter. The selection is stored before any scroll
            // so that the redraw shows it.
            if (m_listBaseAdapter instanceof CategoryListLoopBaseAdapter)
            {
                CategoryListLoopBaseAdapter loopListBaseAdapter = m_listBaseAdapter;
                // With 4 or fewer cells there is nothing to scroll, so the method only redraws and
                // reports success.
                loopListBaseAdapter.setSelectedPosition(selectPosition);

                //###This loop Adapter List Count not enough to move
                if(loopListBaseAdapter.getCount() <= 4)
                {
                    //Refresh Selection state only
                    loopListBaseAdapter.notifyDataSetChanged();
                    return true;
                }
                else
                {
                    // A width of 0 means the cells are not yet laid out. The method then falls
                    // through to return false, and onCreateView retries.
                    m_loopListTextViewWidth = loopListBaseAdapter.getViewWidthByPosition(0);
                    if (m_loopListTextViewWidth > 0)
                    {
                        // The offset to the middle copy of the looped items is the cell width
                        // times the adapter's middle count.
                        m_oneThirdOfloopListCount = m_loopListTextViewWidth * loopListBaseAdapter.getMiddleCount();

                        // Centres the selected cell on screen. With width 200, a middle count of
                        // 5, position 2 and half-screen 540: 1000 + 200 × 2.5 − 540 = 960.
                        int finalX = m_oneThirdOfloopListCount + (int)(m_loopListTextViewWidth * (selectPosition + 0.5)) - m_halfOfScreenWidthPx;

                        // A non-positive target does not scroll and reports failure, so callers in
                        // onCreateView keep trying.
                        if(finalX > 0)
                        {
                            m_hListView.setFinalX(finalX);
                            return true;
                        }
                    }
                }
            }
        } while (false);

        // False means the list was not moved, and m_finishScrollToMiddle stays false.
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onSessionStateChange(Session session, SessionState state, Exception exception)
    {
        if (session != null && session.isOpened())
        {
            session.getPermissions();
            Arrays.asList("publish_actions");
        }

        // Finishes a share that was deferred by checkFacebookPublishActionsPermission once the
        // session reports open, then clears the held items and flags so it runs only once.
        if (session != null && session.isOpened())
        {
            if (requestShare)
            {
                ShareTo3rdPartyApp.shareToFacebook(this, m_UiLifecycleHelper, m_shareParentItem, m_shareSelectedItem);
                m_shareParentItem = null;
                m_shareSelectedItem = null;
                requestShare = false;
                requestPublish = false;
            }
        }
    }

    @Override
    protected boolean isFacebookEnabled()
    {
        return true;
    }


    ///////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onShare2Faceook(ListItem parentItem, ListItem selectedItem)
    {
        // The share is recorded first. The items are kept in fields because the share may have to
        // wait for a session callback.
        SmartDeviceEx.saveShareBehavior(this, selectedItem);
        m_shareParentItem   = parentItem;
        m_shareSelectedItem = selectedItem;
        checkFacebookPublishActionsPermission(this);
    }

    @Override
    public void onShare2Line(ListItem parentItem, ListItem selectedItem)
    {
        SmartDeviceEx.saveShareBehavior(this, selectedItem);
        // The link is built with the "line" tag and sent to LINE together with the selected item's
        // title.
        String strShareLink = ShareTo3rdPartyApp.generateShareTo3rdPartyAppLink(parentItem, selectedItem, "line");
        // 呼叫LINE分享
        ShareTo3rdPartyApp.shareToLine(this, selectedItem.title, strShareLink);
    }

    private void checkFacebookPublishActionsPermission(Activity caller)
    {
        // Shares at once only when the native share dialog is available and the active session is
        // already open.
        if (FacebookDialog.canPresentShareDialog(caller, FacebookDialog.ShareDialogFeature.SHARE_DIALOG) &&
            Session.getActiveSession().isOpened())
        {
            Session session = Session.getActiveSession();

            session.getPermissions();
            Arrays.asList("publish_actions");

            ShareTo3rdPartyApp.shareToFacebook(this, m_UiLifecycleHelper, m_shareParentItem, m_shareSelectedItem);
        }
        else
        {
            // Share once the session has been opened
            requestShare = true;
            // Otherwise the request is marked pending and a session is opened with m_fb_callback,
            // and onSessionStateChange then performs the share.
            requestPublish = false;
            Session.openActiveSession(caller, true, m_fb_callback);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onArticleSelected(int position)
    {
        // Only position 1, the category headline, updates the header, using the URL and cover
        // stored in ShareMuchData with no uid.
        switch(position)
        {
        case 1:
            //Category
            updateHeadImage(ShareMuchData.m_CategoryFragmentURL, ShareMuchData.m_CategoryFragmentCover, null);
            break;
        default:
            break;
        }
    }

    /**
     * Returns null until a lead item has been chosen in onCreate, onCreateView or onItemClick.
     */
    public ListItem getContentFragmentLeadItem() { return m_contentFragmentLeadItem; }

}
