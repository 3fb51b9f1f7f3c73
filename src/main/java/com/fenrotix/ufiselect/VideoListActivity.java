/*
 * Shows a list of videos for one lead item and plays a chosen one in the UfiPlayer overlay. In
 * "normal" mode it shows a bookmark's or playlist's contents, or a single shared YouTube video. In
 * "mybookmark" mode it shows the user's own bookmark in group 0 and keyword search results in
 * group 1, where results can be added to the bookmark. MyListAdapter holds the same ArrayList
 * objects as m_video_list and m_more_list, so the activity appends server results to them and then
 * calls notifyDataSetChanged, while the adapter's edit, drag and add handlers change the same
 * lists in place. Network replies are parsed on the listener's thread and applied through
 * runOnUiThread, and event-bus messages deliver play progress and the current video's details.
 * Edit mode lets rows be deleted or reordered by drag, and confirming sends the whole list back
 * with update_bookmark.
 */
package com.fenrotix.ufiselect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.fenrotix.common.AndroidUtil;
import com.fenrotix.common.Converter;
import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.player.UfiPlayer;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.Bookmark;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.data.VideoDetail;
import com.fenrotix.ufiselect.api.response.Add2BookmarkResponse;
import com.fenrotix.ufiselect.api.response.BaseResponse;
import com.fenrotix.ufiselect.api.response.BookmarkResponse;
import com.fenrotix.ufiselect.api.response.ListItemResponse;
import com.fenrotix.ufiselect.api.response.VideoDetailResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerEventBus;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerService;
import com.fenrotix.ufiselect.popup.FullScreenWindow;
import com.fenrotix.ufiselect.popup.InputTextWindow;
import com.fenrotix.ufiselect.popup.OptionWindow;
import com.fenrotix.ufiselect.popup.ShareTo3rdPartyApp;
import com.fenrotix.ufiselect.volley.UfiVolley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoListActivity extends BaseActivity
  implements View.OnClickListener , ShareTo3rdPartyApp.IOnShare3rdPartyAppItemClickListener,
  View.OnLongClickListener
{
  private static final String TAG = "VideoListActivity";
  /**
   * Values of the "ListMode" intent extra; the rest of the class compares against the same
   * literals, so a changed value must be changed there too. Only "normal" and "mybookmark" get
   * their own handling below.
   */
  public static final String LIST_MODE_VIDEO_NORMAL = "normal";
  public static final String LIST_MODE_VIDEO_MYBOOKMARK = "mybookmark";
  public static final String LIST_MODE_VIDEO_HISTORY = "history";
  private ExpandableListView m_contentListView;
  private View m_FooterView;
  private MyListAdapter m_baseAdapter;
  private UfiPlayer m_ufiPlayer;
  private LinearLayout m_videoInfoLayout;
  private NetworkImageView m_videoInfoOwnerImage;
  private TextView m_videoInfoTitle;
  private TextView m_videoInfoOwner;
  private TextView m_videoInfoDescription;
  private ScrollView m_videoInfoDescriptionScroller;
  private ImageView m_videoInfoButton;
  private OptionWindow menu;
  private FullScreenWindow m_FullScreenWindow;
  private InputTextWindow m_resetFilterWindow;
  private String m_listMode;
  /**
   * Group 0 rows; the adapter keeps this exact list as m_bookmark_items, so its deletes, moves and
   * adds change this list too.
   */
  private ArrayList<ListItem> m_video_list = new ArrayList();
  /**
   * Group 1 rows in mybookmark mode: search results whose uid is not already in the bookmark; the
   * adapter keeps this list as m_more_items.
   */
  private ArrayList<ListItem> m_more_list = new ArrayList();
  private CustomActionBar m_actionBar;
  /**
   * The item the screen was opened for; its uid keys every bookmark, playlist and search request.
   * The shared-video path replaces it with the fetched detail.
   */
  private ListItem m_leadListItem;
  /**
   * The row the option menu acts on, set by showMenu or getCurrentPlayItem; a drag-drop delete
   * event removes this item from the list.
   */
  private ListItem LongClickItem;
  /**
   * Held across the Facebook login round trip so onSessionStateChange can finish the share once a
   * session opens.
   */
  private ListItem m_shareSelectedItem;
  private ListItem m_shareParentItem;
  /**
   * True while a Facebook share waits for a session to open; cleared once onSessionStateChange
   * performs the share.
   */
  private boolean requestShare = false;
  private boolean requestPublish = false;
  private boolean m_videoInfoUnfold = false;
  private Bookmark m_bookmarkInfo;
  private boolean m_bListViewDragMode = false;
  /**
   * Keeps getDataFromServer to one request at a time; it is cleared only when a reply arrives
   * through m_MoreVideoHttpPostListener.
   */
  private boolean m_bWaitForResponse = false;
  /**
   * Set when the lead uid is "-1"; picks the watch-later option menu and limits the adapter to one
   * group.
   */
  private boolean isWatchLater = false;

  /**
   * A null or empty reply is dropped here, so the loading footer stays visible.
   */
  private IHttpPostListener m_BookmarkHttpPostListener = new IHttpPostListener()
  {
    public void onResponse(String response)
    {
      if ((response != null) && (!response.isEmpty())) VideoListActivity.this.onParseBookmarkResponse(response);
    }
  };

  private IHttpPostListener m_PlayListHttpPostListener = new IHttpPostListener()
  {
    public void onResponse(String response)
    {
      if ((response != null) && (!response.isEmpty())) VideoListActivity.this.onParseListItemResponse(response);
    }
  };

  /**
   * Serves search paging. In normal mode the reply is parsed by the lead item's type; in
   * mybookmark mode it always goes to onParseListItemResponse, which fills m_more_list.
   */
  private IHttpPostListener m_MoreVideoHttpPostListener = new IHttpPostListener()
  {
    public void onResponse(String response)
    {
      VideoListActivity.this.m_bWaitForResponse = false;
      if ((response != null) && (!response.isEmpty())) {
        if ("normal".equals(VideoListActivity.this.m_listMode)) {
          switch (VideoListActivity.this.m_leadListItem.type) {
          case ListItem.ITEM_TYPE_BOOKMARK:
            VideoListActivity.this.onParseBookmarkResponse(response);
            break;
          case ListItem.ITEM_TYPE_PLAYLIST:
            VideoListActivity.this.onParseListItemResponse(response);
          }
        }
        else if ("mybookmark".equals(VideoListActivity.this.m_listMode)) {
          VideoListActivity.this.onParseListItemResponse(response);
        }
      }
    }
  };

  /**
   * Attached to group 0 rows, whose view id getChildView sets to the child position, so the low 16
   * bits give the index into m_video_list. For example, id 5 gives group 0 and child 5, and
   * showMenu(5) opens the menu for m_video_list.get(5).
   */
  private View.OnLongClickListener m_OnLongClickListener = new View.OnLongClickListener() {
    public boolean onLongClick(View v) {
      Debug.d("VideoListActivity", "onLongClick group id:" + (v.getId() >> 16));
      Debug.d("VideoListActivity", "onLongClick child id:" + (v.getId() & 0xFFFF));
      VideoListActivity.this.showMenu(v.getId() & 0xFFFF);
      return true;
    }
  };

  /**
   * Reads the mode and lead item from the intent, picks the layout and action bar, then builds the
   * player, tag bar and list in that order.
   */
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    if (intent.hasExtra("ListMode"))
      this.m_listMode = intent.getStringExtra("ListMode");
    else
      this.m_listMode = "normal";
    // The layout and the action bar layout depend on the mode: normal gets a back button,
    // mybookmark gets an edit button.
    int actionBarResId;
    if ("normal".equals(this.m_listMode))
    {
     
      setContentView(R.layout.activity_base_video_list);

      actionBarResId = R.layout.actionbar_default_back;
    }
    else if ("mybookmark".equals(this.m_listMode))
    {
      setContentView(R.layout.activity_mybookmark_video_list);

      actionBarResId = R.layout.actionbar_logo_edit;
    }
    else {
      // Any other mode sets no content view here and passes -1 as the action bar layout.
      actionBarResId = -1;
    }

    // The lead item stays null without the "ListItem" extra; initTagBar checks for null, but the
    // mybookmark path and pushServer use its uid directly.
    if (intent.hasExtra("ListItem")) {
      this.m_leadListItem = ((ListItem)intent.getParcelableExtra("ListItem"));
      if (this.m_leadListItem != null) {
        Debug.d("VideoListActivity", "leadListItem: " + this.m_leadListItem.toString());
      }
    }
    else {
      this.m_leadListItem = null;
    }
    // A uid of "-1" marks the watch-later bookmark.
    if ((this.m_leadListItem != null) && (this.m_leadListItem.uid != null) && (this.m_leadListItem.uid.equals("-1"))) {
      this.isWatchLater = true;
    }

    // The action bar's buttons call back into onClick (btn_back, btn_edit, btn_confirm).
    this.m_actionBar = new CustomActionBar(this, getActionBar(), actionBarResId);
    this.m_actionBar.show(this);

    // Hint window about long-clicking; its confirm button comes back to onClick as
    // dialog_fullscreen_button_confirm.
    this.m_FullScreenWindow = new FullScreenWindow(this, R.drawable.img_mini_player, R.string.fullscreen_intro_longclick_description, R.string.fullscreen_intro_confirm, 0, this);

    this.menu = new OptionWindow(this);
    this.menu.setShare3rdPartyAppItemClickListener(this);

    // initPlayer runs before initContent, so m_ufiPlayer and the info panel views exist before any
    // reply from initContent's requests tries to play a video or fill the panel.
    initPlayer();

    initTagBar();

    initContent();
  }

  /**
   * Registration mirrors onPause: the action bar joins the event bus only in normal mode, and the
   * player is unlocked from the mini lock set on pause.
   */
  protected void onResume()
  {
    super.onResume();

    if ("normal".equals(this.m_listMode))
    {
      EventManager.register(this.m_actionBar);
    }
    EventManager.register(this);
    MediaPlayerEventBus.register(this);

    Debug.d("VideoListActivity", "onResume");
    this.m_ufiPlayer.notifyVideoInfoUpdated();
    this.m_ufiPlayer.lockPlayer(MediaPlayerService.PLAYER_LOCK_SCREEN_TYPE_NONE);
  }

  protected void onStart()
  {
    super.onStart();

    // Starts MediaPlayerService only if it is not already running, so returning to this screen
    // does not start it again.
    if (!AndroidUtil.isServiceRunning(getApplicationContext(), MediaPlayerService.class)) {
      Intent it = new Intent(this, MediaPlayerService.class);
      startService(it);
    }
   
    if ("normal".equals(this.m_listMode))
	    {
    ActivityCommon.ShowActionBarUserIcon(this);
	    }
  }

  protected void onStop()
  {
    super.onStop();
    if (this.m_FullScreenWindow != null)
      this.m_FullScreenWindow.close();
  }

  /**
   * Shrinks the player to its mini lock and hides it unless background play is on. Orientation is
   * forced back to portrait and event delivery stops until onResume.
   */
  protected void onPause()
  {
    super.onPause();

    if (this.menu != null) this.menu.close();

    if (this.m_ufiPlayer != null) {
      this.m_ufiPlayer.lockPlayer(MediaPlayerService.PLAYER_LOCK_SCREEN_TYPE_MINI);

      if (!SmartDeviceEx.getBackgroundPlayStatus()) {
        this.m_ufiPlayer.hidePlayer();
      }
    }
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    EventManager.unregister(this);
    MediaPlayerEventBus.unregister(this);

    if ("normal".equals(this.m_listMode))
    {
      EventManager.unregister(this.m_actionBar);
    }
  }

  /**
   * Closes the player and drops event registrations; the unregister calls repeat those in onPause
   * for the case where the activity is destroyed straight from the paused state.
   */
  protected void onDestroy()
  {
    super.onDestroy();
    if (this.m_ufiPlayer != null) {
      this.m_ufiPlayer.close();
    }

    if ("normal".equals(this.m_listMode))
      EventManager.unregister(this.m_actionBar);
    EventManager.unregister(this);
    MediaPlayerEventBus.unregister(this);
    EventManager.clearSkipMethodVerifications();
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Creates the player and binds the now-playing info panel. A long click on the panel opens the
   * option menu for the current video through onLongClick.
   */
  protected void initPlayer() {
    this.m_ufiPlayer = new UfiPlayer(this);

    this.m_videoInfoLayout = ((LinearLayout)findViewById(R.id.video_info_layout));
    this.m_videoInfoLayout.setOnLongClickListener(this);

    this.m_videoInfoOwnerImage = ((NetworkImageView)this.m_videoInfoLayout.findViewById(R.id.video_info_owner_image));
    this.m_videoInfoOwnerImage.setDefaultImageResId(R.drawable.now_loading);
    this.m_videoInfoOwnerImage.setErrorImageResId(R.drawable.broken);

    this.m_videoInfoTitle = ((TextView)this.m_videoInfoLayout.findViewById(R.id.video_info_title_txt));
    this.m_videoInfoOwner = ((TextView)this.m_videoInfoLayout.findViewById(R.id.video_info_owner_name_txt));
    this.m_videoInfoDescription = ((TextView)this.m_videoInfoLayout.findViewById(R.id.video_info_description));
    this.m_videoInfoDescriptionScroller = ((ScrollView)this.m_videoInfoLayout.findViewById(R.id.video_info_description_scroller));
    this.m_videoInfoButton = ((ImageView)this.m_videoInfoLayout.findViewById(R.id.video_info_button));
    this.m_videoInfoButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The description starts folded (m_videoInfoUnfold false), so the first tap shows the
        // scroller and the next hides it.
        VideoListActivity.this.m_videoInfoDescriptionScroller.setVisibility(VideoListActivity.this.m_videoInfoUnfold ? View.GONE : View.VISIBLE);

        VideoListActivity.this.m_videoInfoUnfold = (!VideoListActivity.this.m_videoInfoUnfold);
      }
    });
  }

  protected void initTagBar()
  {
    TextView tagBar = (TextView)findViewById(R.id.tag_bar_txt);

    if (this.m_leadListItem != null)
      tagBar.setText(this.m_leadListItem.title);
  }

  /**
   * The adapter gets the activity's own lists, and the loading footer is attached before the
   * adapter is set. Normal mode shows one expanded group, mybookmark mode shows two.
   */
  protected void initContent()
  {
    this.m_baseAdapter = new MyListAdapter(this, this.m_video_list, this.m_more_list);
    this.m_contentListView = ((ExpandableListView)findViewById(R.id.content_list));
    this.m_FooterView = ActivityCommon.addListViewFooterLoading(this, this.m_contentListView);
    this.m_contentListView.setAdapter(this.m_baseAdapter);
    // Consuming every group click keeps the groups expanded; the user can never collapse them.
    this.m_contentListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
    {
      public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
      {
        return true;
      }
    });
    // A YouTube lead item means one shared video, fetched by its details; any other lead goes
    // through the paged fetch.
    if ("normal".equals(this.m_listMode)) {
      this.m_contentListView.expandGroup(0);
      if ((this.m_leadListItem != null) && (this.m_leadListItem.type == ListItem.ITEM_TYPE_VIDEO_YOUTUBE))
        onShareVideoFrom3rdPartyLink();
      else
        getDataFromServer();
    }
    else if ("mybookmark".equals(this.m_listMode)) {
      // mybookmark loads the bookmark directly, not through getDataFromServer, so
      // m_bWaitForResponse is left untouched and the search for group 1 can start later.
      this.m_contentListView.expandGroup(0);
      this.m_contentListView.expandGroup(1);

      ShareMuchClient.get_bookmark(this.m_leadListItem.uid, this.m_BookmarkHttpPostListener);
    }
  }

  /**
   * Starts the next page fetch unless one is already waiting. In normal mode only bookmark and
   * playlist leads send a request. mybookmark mode runs a search with the bookmark's filter and
   * needs m_bookmarkInfo, which is set by a successful bookmark reply.
   */
  public void getDataFromServer()
  {
    if (!this.m_bWaitForResponse) {
      this.m_bWaitForResponse = true;
      if ("normal".equals(this.m_listMode)) {
        if (this.m_leadListItem != null) {
          switch (this.m_leadListItem.type) {
          case ListItem.ITEM_TYPE_BOOKMARK:
            ShareMuchClient.get_bookmark(this.m_leadListItem.uid, this.m_BookmarkHttpPostListener);
            break;
          case ListItem.ITEM_TYPE_PLAYLIST:
            ShareMuchClient.get_playlist_content(this.m_leadListItem.uid, this.m_PlayListHttpPostListener);
          }
        }

      }
      else if ("mybookmark".equals(this.m_listMode)) {
        // The search works on a clone. An empty keyword is replaced by the bookmark title: keyword
        // "" and title "Cats" sends a search with keyword "Cats", while m_bookmarkInfo keeps "".
        Bookmark tempBookmarkInfo = this.m_bookmarkInfo.clone();

        if ((tempBookmarkInfo.filter.keyword == null) || (tempBookmarkInfo.filter.keyword.isEmpty())) {
          tempBookmarkInfo.filter.keyword = tempBookmarkInfo.title;
        }
        ShareMuchClient.search(ListItem.ITEM_TYPE_VIDEO_YOUTUBE, tempBookmarkInfo.filter.toString(), SmartDeviceEx.getApiQueryOrder(), this.m_baseAdapter.getNextPage(), this.m_MoreVideoHttpPostListener);
      }
    }
  }

  public void onClick(View v)
  {
    switch (v.getId()) {
    case R.id.btn_back:
      onBackPressed();
      break;
    // Confirm leaves edit mode: the edit action bar comes back, the row edit controls hide, and
    // the list is pushed only if a delete or a move set the adapter's change flag.
    case R.id.btn_confirm:
      this.m_actionBar = new CustomActionBar(this, getActionBar(), R.layout.actionbar_logo_edit);
      this.m_actionBar.show(this);
      this.m_baseAdapter.displayEditButtons(false);

      if (this.m_baseAdapter.isDataChanged())
        pushServer();
      break;
    // Entering edit mode stops playback and hides the player so the rows can be changed without it
    // in the way.
    case R.id.btn_edit:
      this.m_actionBar = new CustomActionBar(this, getActionBar(), R.layout.actionbar_logo_confirm);
      this.m_actionBar.show(this);
      MediaPlayerEventBus.stop();
      this.m_ufiPlayer.hidePlayer();
      this.m_baseAdapter.displayEditButtons(true);
      break;
    // Stores longClick=false, which m_OnVideoClickListener reads to stop showing the long-click
    // hint.
    case R.id.dialog_fullscreen_button_confirm:
      SharedPreferences preferences = getSharedPreferences("first", MODE_PRIVATE);

      preferences.edit().putBoolean("longClick", false).commit();
    }
  }

  /**
   * Posts the new count so other screens that show this bookmark can refresh it.
   */
  private void updateBookmarkVideoCount(String bookmarkId, int count)
  {
    MessageEvent mevent = new MessageEvent(MessageEvent.MSG_ID_UPDATE_BOOKMARK_CONTENT_COUNT);
    mevent.putStringExtra("bookmarkId", bookmarkId);
    mevent.putIntExtra("videoCount", count);
    EventManager.postMsgEvent(mevent);
  }

  /**
   * Copies the latest playback position and duration for a video id into the matching row, which
   * redraws its progress bar.
   */
  public void onUpdateVideoPoint(Bundle data) {
    if (data != null) {
      String vid = data.getString("vid");
      int point = data.getInt("point");
      int duration = data.getInt("duration");
      this.m_baseAdapter.updatePointByVID(vid, point, duration);
    }
  }

  /**
   * The reset-filter dialog shrinks the player to mini when it opens; once the player is back in
   * normal display mode the dialog is hidden.
   */
  public void onEventMainThread(MediaPlayerEventBus.MediaPlayerEvent event)
  {
    switch (event.getEventId()) {
    case MediaPlayerEventBus.MP_EVENT_UPDATE_DISPLAY_MODE:
      int mode = event.getExtras().getInt("mode");

      if (this.m_resetFilterWindow != null) {
        if (mode == MediaPlayerService.PLAYER_DISPLAY_MODE_NORMAL)
          this.m_resetFilterWindow.hide();
      }
      break;
    }
  }

  /**
   * Main-thread handler for app-wide messages: progress updates, popup closing, error toasts,
   * drag-drop deletion and current-video details.
   */
  public void onEventMainThread(MessageEvent event)
  {
    switch (event.getMessage()) {
    case MessageEvent.MSG_ID_UPDATE_VIDEO_POINT_INFO:
      onUpdateVideoPoint(event.getData());
      break;
    case MessageEvent.MSG_ID_CLOSE_POPUP_WINDOW:
      if (this.menu != null) this.menu.close();
      Debug.d("VideoListActivity", "MessageEvent.MSG_ID_CLOSE_POPUP_WINDOW");

      break;
    case MessageEvent.ERROR_TOAST:
      int error_code = event.getData().getInt("error_code");
      String error_string = getString(R.string.error_code_connect) + error_code;
      ActivityCommon.showAutoDismissMessage(this, error_string);
      break;
    case MessageEvent.ERROR_PLAY_TOAST:
      ActivityCommon.showAutoDismissMessage(this, getString(R.string.error_code_play));
      break;
    // Removes the long-clicked item and sends the new list to the server at once, without waiting
    // for edit confirmation.
    case MessageEvent.MSG_ID_DRAGDROP_DELETE_VIDEO:
      this.m_video_list.remove(this.LongClickItem);
      this.m_baseAdapter.notifyDataSetChanged();

      pushServer();
      break;
    case MessageEvent.MSG_ID_UPDATE_VIDEO_INFO:
      onUpdateVideoInfo(event.getData());
      break;
    case MessageEvent.MSG_ID_CANNOT_PLAY:
      onPlayVideoError();
    }
  }

  /**
   * Sends the bookmark's metadata with m_video_list as its items. On success the count event
   * carries the list's current size and a confirmation is shown on the UI thread; on failure the
   * reply is shown through showToast.
   */
  private void pushServer()
  {
    Bookmark sort_bookmark = this.m_bookmarkInfo.clone();
    sort_bookmark.listItem = this.m_video_list;

    ShareMuchClient.update_bookmark(this.m_leadListItem.uid, sort_bookmark, new IHttpPostListener()
    {
      public void onResponse(String response) {
        BaseResponse res = ResponseParser.parseResult(response);
        if (res.isSuccess()) {
          VideoListActivity.this.runOnUiThread(new Runnable()
          {
            public void run() {
              VideoListActivity.this.updateBookmarkVideoCount(VideoListActivity.this.m_leadListItem.uid, VideoListActivity.this.m_video_list.size());

              ActivityCommon.showAutoDismissMessage(VideoListActivity.this, VideoListActivity.this.getString(R.string.mybookmark_update_success));
            }
          });
        }
        else VideoListActivity.this.showToast(res);
      }
    });
  }

  /**
   * Parses on the caller's thread and applies the result on the UI thread. Success appends the
   * items, stores the next-page cursor and keeps the bookmark, whose filter and uid the search,
   * add and push paths need.
   */
  private void onParseBookmarkResponse(String response)
  {
    final BookmarkResponse res = ResponseParser.parseBookmarkInfo(response);
    Debug.d("VideoListActivity", response);
    runOnUiThread(new Runnable() {
      public void run() {
        if ((res.isSuccess()) && (res.bookmarkinfo != null) && (res.bookmarkinfo.listItem != null)) {
          VideoListActivity.this.m_video_list.addAll(res.bookmarkinfo.listItem);

          VideoListActivity.this.m_baseAdapter.setNextPage(res.nextPage);
          VideoListActivity.this.m_baseAdapter.notifyDataSetChanged();

          VideoListActivity.this.m_bookmarkInfo = res.bookmarkinfo;
        }
        else if (res.result != BaseResponse.ERR_SUCCESS) {
          VideoListActivity.this.showToast(res);
        }
        // The footer is removed whatever the outcome, so bookmark results show no further loading
        // row.
        VideoListActivity.this.m_contentListView.removeFooterView(VideoListActivity.this.m_FooterView);
      }
    });
  }

  /**
   * In normal mode the items are appended. In mybookmark mode the loop skips any result already in
   * the bookmark.
   */
  private void onParseListItemResponse(String response)
  {
    final ListItemResponse res = ResponseParser.parseListItemResponse(response);

    runOnUiThread(new Runnable() {
      public void run() {
        if ((res.isSuccess()) && (res.listItem != null)) {
          if (VideoListActivity.this.m_listMode.equals("normal")) {
            VideoListActivity.this.m_video_list.addAll(res.listItem);
          }
          else if (VideoListActivity.this.m_listMode.equals("mybookmark")) {
            // Example: bookmark holds uids A and B, the reply has A and C, so only C is added to
            // m_more_list. Uids already in m_more_list are not compared.
            for (ListItem i : res.listItem) {
              boolean isfound = false;
              for (ListItem j : VideoListActivity.this.m_video_list) {
                if (i.uid.equals(j.uid)) {
                  isfound = true;
                }
              }
              if (!isfound) {
                VideoListActivity.this.m_more_list.add(i);
              }
            }
          }
          VideoListActivity.this.m_baseAdapter.notifyDataSetChanged();

          VideoListActivity.this.m_baseAdapter.setNextPage(res.nextPage);
        }
        else if (res.result != BaseResponse.ERR_SUCCESS) {
          VideoListActivity.this.showToast(res);
        }
        // The footer stays while a non-empty next page exists, so the list keeps showing a loading
        // row until paging ends.
        if (!VideoListActivity.this.m_baseAdapter.isHaveNextPage())
          VideoListActivity.this.m_contentListView.removeFooterView(VideoListActivity.this.m_FooterView);
      }
    });
  }

  // Loads the single shared video behind the lead item and starts playing it.
  private void onShareVideoFrom3rdPartyLink()
  {
    // Sends the lead's uid and type. On success the detail becomes the lead item and the list's
    // only row, the empty next page turns paging off, and playback starts at index 0.
    ShareMuchClient.get_video_detail(this.m_leadListItem.uid, this.m_leadListItem.type, new IHttpPostListener()
    {
      public void onResponse(String response) {
        final VideoDetailResponse res = ResponseParser.parseVideoDetailResponse(response);

        VideoListActivity.this.runOnUiThread(new Runnable() {
          public void run() {
            if (res.isSuccess()) {
              VideoListActivity.this.m_leadListItem = res.videoDetail.getData();
              VideoListActivity.this.m_baseAdapter.setNextPage("");
              VideoListActivity.this.m_video_list.add(VideoListActivity.this.m_leadListItem);
              VideoListActivity.this.setPlayerPlaybackList(VideoListActivity.this.m_video_list, 0);
              VideoListActivity.this.m_contentListView.removeFooterView(VideoListActivity.this.m_FooterView);
              VideoListActivity.this.m_baseAdapter.notifyDataSetChanged();
            }
            else VideoListActivity.this.showToast(res);
          }
        });
      }
    });
  }

  protected void onPlayVideoError()
  {
  }

  /**
   * Fills the panel from a VideoDetail and tags it with the video uid, which getCurrentPlayItem
   * later matches against m_video_list.
   */
  public void onUpdateVideoInfo(Bundle data)
  {
    if (data != null) {
      VideoDetail videoDetail = (VideoDetail)data.getParcelable("VideoDetail");

      if (videoDetail != null) {
        this.m_videoInfoLayout.setVisibility(View.VISIBLE);
        this.m_videoInfoLayout.setTag(videoDetail.uid);

        this.m_videoInfoTitle.setText(videoDetail.title);
        this.m_videoInfoOwner.setText(videoDetail.owner);
        this.m_videoInfoDescription.setText(videoDetail.description);
        this.m_videoInfoOwnerImage.setImageUrl(videoDetail.imgUrl, UfiVolley.getImageLoader());
        // The error image differs from the one set in initPlayer: a missing owner avatar shows the
        // avatar placeholder.
        this.m_videoInfoOwnerImage.setErrorImageResId(R.drawable.pic_avatar_noset);
        this.m_videoInfoOwnerImage.setDefaultImageResId(R.drawable.now_loading);

        // The panel stays visible only while the player is visible and in normal screen mode; with
        // no player, a hidden player, or full or mini display it is hidden again.
        if (((this.m_ufiPlayer == null) || (!this.m_ufiPlayer.isVisiable()) || (!this.m_ufiPlayer.isNormalscreen())) && 
          (this.m_videoInfoLayout != null))
          this.m_videoInfoLayout.setVisibility(View.GONE);
      }
    }
  }

  private void showShareTo3rdPartyAppPopupDlg()
  {
    ShareTo3rdPartyApp shareTo3rdPartyApp = new ShareTo3rdPartyApp(this, null, this.LongClickItem, this);
    shareTo3rdPartyApp.show();
  }

  /**
   * Called by the share menu. It records the share, keeps both items for a possible login detour,
   * then shares now or after the session opens.
   */
  public void onShare2Faceook(ListItem parentItem, ListItem selectedItem)
  {
    SmartDeviceEx.saveShareBehavior(this, selectedItem);

    this.m_shareParentItem = parentItem;
    this.m_shareSelectedItem = selectedItem;

    checkFacebookPublishActionsPermission(this);
  }

  private void checkFacebookPublishActionsPermission(Activity activity)
  {
    // The share runs at once only when the Facebook share dialog can be shown and the active
    // session is open.
    if ((FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) && (Session.getActiveSession().isOpened()))
    {
      Session.getActiveSession().getPermissions();
      Arrays.asList(new String[] { "publish_actions" });

      Debug.d("VideoListActivity", "checkFacebookPublishActionsPermission");
      Debug.d("VideoListActivity", "checkFacebookPublishActionsPermission 1");
      ShareTo3rdPartyApp.shareToFacebook(this, this.m_UiLifecycleHelper, this.m_shareParentItem, this.m_shareSelectedItem);
    }
    else {
      // Otherwise the share is flagged as pending and a session is opened with the login UI
      // allowed; m_fb_callback leads on to onSessionStateChange.
      Debug.d("VideoListActivity", "checkFacebookPublishActionsPermission 3");
      this.requestShare = true;
      this.requestPublish = false;
      Session.openActiveSession(activity, true, this.m_fb_callback);
    }
  }

  protected boolean isFacebookEnabled()
  {
    return true;
  }

  /**
   * Once an open session arrives and a share is pending, it shares the held items and clears them
   * and the flags, so a later session change does not share twice.
   */
  protected void onSessionStateChange(Session session, SessionState state, Exception exception)
  {
    if ((session != null) && (session.isOpened())) {
      List<String> permissions = session.getPermissions();
      for (String str : permissions) {
        Debug.d("VideoListActivity", "permission:" + str);
      }
      Arrays.asList(new String[] { "publish_actions" });

      Debug.d("VideoListActivity", "onSessionStateChange");

      if (this.requestShare) {
        Debug.d("VideoListActivity", "onSessionStateChange 1");
        Debug.d("VideoListActivity", "onSessionStateChange 2");
        ShareTo3rdPartyApp.shareToFacebook(this, this.m_UiLifecycleHelper, this.m_shareParentItem, this.m_shareSelectedItem);
        this.m_shareParentItem = null;
        this.m_shareSelectedItem = null;
        this.requestShare = false;
        this.requestPublish = false;
      }
    }
  }

  /**
   * Builds a share link tagged "line" from both items and shares it with the selected item's
   * title.
   */
  public void onShare2Line(ListItem parentItem, ListItem selectedItem)
  {
    SmartDeviceEx.saveShareBehavior(this, selectedItem);

    String strShareLink = ShareTo3rdPartyApp.generateShareTo3rdPartyAppLink(parentItem, selectedItem, "line");
    ShareTo3rdPartyApp.shareToLine(this, selectedItem.title, strShareLink);
  }

  /**
   * index must be valid in m_video_list; callers pass the child position of a group 0 row.
   * Watch-later takes precedence over the list mode when choosing the menu.
   */
  private void showMenu(int index)
  {
    ListItem item = this.m_video_list.get(index);

    this.menu.setLongClickItem(item);
    this.LongClickItem = item;

    if (this.isWatchLater)
      this.menu.show(OptionWindow.WatchLaterMode);
    else if ("normal".equals(this.m_listMode))
      this.menu.show(OptionWindow.OtherVideoMode);
    else if ("mybookmark".equals(this.m_listMode))
      this.menu.show(OptionWindow.MyVideoMode);
  }

  /**
   * Used by the info panel long click. If no row matches the playing video, LongClickItem keeps
   * its previous value.
   */
  private void showMenu()
  {
    getCurrentPlayItem();

    if (this.isWatchLater)
      this.menu.show(OptionWindow.WatchLaterMode);
    else if ("normal".equals(this.m_listMode))
      this.menu.show(OptionWindow.OtherVideoMode);
    else if ("mybookmark".equals(this.m_listMode))
      this.menu.show(OptionWindow.MyVideoMode);
  }

  /**
   * Works only while the panel is shown. With no break the last row with the same uid wins.
   */
  private void getCurrentPlayItem()
  {
    if (this.m_videoInfoLayout.isShown()) {
      String uid = (String)this.m_videoInfoLayout.getTag();
      for (ListItem item : this.m_video_list)
        if (item.uid.equals(uid)) {
          this.LongClickItem = item;

          this.menu.setLongClickItem(this.LongClickItem);
        }
    }
  }

  protected int getPageID()
  {
    return Pages.PAGE_VIDEO_LIST;
  }

  /**
   * Any configuration change hides the info panel. Without a visible player the screen is forced
   * back to portrait; with one, the action bar shows in portrait and hides in landscape.
   */
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    Debug.d("VideoListActivity", "onConfigurationChanged");

    this.m_videoInfoLayout.setVisibility(View.GONE);

    if (!this.m_ufiPlayer.isVisiable()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      getActionBar().show();
    } else {
      getActionBar().hide();
    }
  }

  /**
   * Does nothing if position is out of range or points at a non-video item. Otherwise it plays
   * from the video-only subset: [video A, playlist P, video B] with position 2 gives the list [A,
   * B].
   */
  protected void setPlayerPlaybackList(List<ListItem> list, final int position) {
    if ((list != null) && (list.size() > position)) {
      ListItem clickItem = list.get(position);

      if (clickItem.isVideo()) {
        ArrayList vPlaybackList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
          if (list.get(i).isVideo()) {
            vPlaybackList.add(list.get(i));
          }
        }
        Bundle playBundle = new Bundle();
        // The bundle records which activity, mode and lead item started playback, with the same
        // video list.
        playBundle.putString("activityFrom", getComponentName().getClassName());
        playBundle.putString("ListMode", this.m_listMode);
        playBundle.putParcelable("leadListItem", this.m_leadListItem);
        playBundle.putParcelableArrayList("list", vPlaybackList);

        // The clicked item's index within the video-only list, not its position in the full list.
        this.m_ufiPlayer.play(vPlaybackList.indexOf(clickItem), vPlaybackList, playBundle);
      }
    }
  }

  /**
   * Opens the option menu for the video shown in the info panel.
   */
  public boolean onLongClick(View v)
  {
    showMenu();
    return false;
  }

  /**
   * Group 0 holds the bookmark's or playlist's videos and group 1 the search results. The adapter
   * also keeps the edit-mode flag, the drag source and target indexes, the changed flag and the
   * next-page cursor.
   */
  class MyListAdapter extends BaseExpandableListAdapter
  {
    private ArrayList<ListItem> m_bookmark_items;
    private ArrayList<ListItem> m_more_items;
    private LayoutInflater m_layoutInflater;
    private boolean m_displayEditButtons;
    /**
     * Drag source and target row indexes in m_bookmark_items, set by m_touchListener and
     * m_dropListener.
     */
    private int m_From;
    private int m_To;
    /**
     * Set by a delete or a successful drop; onClick's confirm branch pushes the list only when it
     * is true.
     */
    private boolean m_DataChange = false;
    /**
     * Paging cursor from the last reply; null or empty means no more pages.
     */
    private String m_nextPage;

    /**
     * Attached to a row's move button, whose tag is the row view and whose row tag is the
     * ChildHolder. In edit mode it records the source index and starts a drag with a 0.9-scaled
     * shadow of the whole row. Returning false lets the touch continue.
     */
    private View.OnTouchListener m_touchListener = new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        View view = (View)v.getTag();
        VideoListActivity.MyListAdapter.ChildHolder holder = (VideoListActivity.MyListAdapter.ChildHolder)view.getTag();
        if ((holder != null) && (VideoListActivity.MyListAdapter.this.m_displayEditButtons)) {
          VideoListActivity.MyListAdapter.this.m_From = holder.index;

          DragShadow dragShadow = new DragShadow(view);
          dragShadow.setScale(0.9F);
          v.startDrag(null, dragShadow, null, 0);
        }
        return false;
      }
    };
    /**
     * Only rows showing edit controls take part: they return true, and a view must return true for
     * ACTION_DRAG_STARTED to get later drag events. Every event sets m_To to this row's index.
     */
    private View.OnDragListener m_dropListener = new View.OnDragListener() {
      public boolean onDrag(View v, DragEvent event) {
        boolean handled = false;
        VideoListActivity.MyListAdapter.ChildHolder holder = (VideoListActivity.MyListAdapter.ChildHolder)v.getTag();
        if (holder.editLayout.getVisibility() == View.VISIBLE) {
          handled = true;
          VideoListActivity.MyListAdapter.this.m_To = holder.index;
          switch (event.getAction())
          {
          // A drop removes the source item, then inserts it at the target. Example: [A,B,C,D] with
          // from 0 and to 2 gives [B,C,D] and then [B,C,A,D].
          case DragEvent.ACTION_DROP:
            if (VideoListActivity.MyListAdapter.this.m_From != VideoListActivity.MyListAdapter.this.m_To) {
              ListItem selectedItem = VideoListActivity.MyListAdapter.this.m_bookmark_items.get(VideoListActivity.MyListAdapter.this.m_From);

              VideoListActivity.MyListAdapter.this.m_bookmark_items.remove(selectedItem);
              VideoListActivity.MyListAdapter.this.m_bookmark_items.add(VideoListActivity.MyListAdapter.this.m_To, selectedItem);
              VideoListActivity.MyListAdapter.this.notifyDataSetChanged();

              VideoListActivity.MyListAdapter.this.m_DataChange = true;
            }
            break;
          // The hovered row is highlighted grey and goes back to transparent on exit or when the
          // drag ends.
          case DragEvent.ACTION_DRAG_ENTERED:
            v.setBackgroundColor(VideoListActivity.this.getResources().getColor(R.color.rgb_204_204_204));
            break;
          case DragEvent.ACTION_DRAG_ENDED:
          case DragEvent.ACTION_DRAG_EXITED:
            v.setBackgroundColor(Color.TRANSPARENT);
          }
        }

        return handled;
      }
    };
    /**
     * Shared by the more bar's two buttons and by the OK button of the reset-filter dialog, which
     * is created with this same listener.
     */
    private View.OnClickListener m_clickListener = new View.OnClickListener() {
      public void onClick(View v) {
       
        switch (v.getId())
        {
        // Clears old results and resets the cursor so the search starts from the first page. The
        // footer is shown again and the list scrolls 200 px over 500 ms to bring it into view.
        case R.id.more_show_btn:
          VideoListActivity.this.m_more_list.clear();
          VideoListActivity.this.m_baseAdapter.notifyDataSetChanged();
          VideoListActivity.this.m_baseAdapter.setNextPage(null);

          VideoListActivity.this.getDataFromServer();
          // A footer still attached from the last search is taken off first, so the list holds it once.
          VideoListActivity.this.m_contentListView.removeFooterView(VideoListActivity.this.m_FooterView);
          VideoListActivity.this.m_contentListView.addFooterView(VideoListActivity.this.m_FooterView);

          VideoListActivity.this.m_contentListView.smoothScrollBy(200, 500);
          break;
        // Shrinks the player to mini and opens the keyword dialog with the bookmark's current
        // keyword, or an empty field when the bookmark, filter or keyword is missing.
        case R.id.more_reset_btn:
          MediaPlayerEventBus.setDisplayMode(MediaPlayerService.PLAYER_DISPLAY_MODE_MINI);

          VideoListActivity.this.m_resetFilterWindow = new InputTextWindow(VideoListActivity.this, VideoListActivity.MyListAdapter.this.m_clickListener);
          VideoListActivity.this.m_resetFilterWindow.show(VideoListActivity.this.getString(R.string.search_keyword_input_msg));
          if ((VideoListActivity.this.m_bookmarkInfo == null) || (VideoListActivity.this.m_bookmarkInfo.filter == null) || (VideoListActivity.this.m_bookmarkInfo.filter.keyword == null))
            VideoListActivity.this.m_resetFilterWindow.setText("");
          else {
            VideoListActivity.this.m_resetFilterWindow.setText(VideoListActivity.this.m_bookmarkInfo.filter.keyword);
          }
          break;
        // An empty keyword is ignored. Otherwise the keyword is stored on m_bookmarkInfo itself,
        // so later searches use it, and sent to the server with the current list; no new search
        // starts here.
        case R.id.dialog_msg_btn_ok:
          if (VideoListActivity.this.m_resetFilterWindow == null) break; String newFilterKeyword = VideoListActivity.this.m_resetFilterWindow.getText();

          if (newFilterKeyword.isEmpty())
            break;
          VideoListActivity.this.m_bookmarkInfo.filter.keyword = newFilterKeyword;

          Bookmark tmp_bookmark = VideoListActivity.this.m_bookmarkInfo.clone();

          tmp_bookmark.listItem = VideoListActivity.this.m_video_list;

          ShareMuchClient.update_bookmark(VideoListActivity.this.m_leadListItem.uid, tmp_bookmark, new IHttpPostListener()
          {
            public void onResponse(String response) {
              BaseResponse res = ResponseParser.parseResult(response);
              if (res.isSuccess()) {
                ActivityCommon.showAutoDismissMessage(VideoListActivity.this, VideoListActivity.this.getString(R.string.mybookmark_reset_search_filter_success));
              }
              else
                VideoListActivity.this.showToast(res);
            } } );

          return;
        }
      }
    };
    /**
     * Plays from m_video_list at the row's index, then shows the long-click hint until the user
     * confirms it once.
     */
    private View.OnClickListener m_OnVideoClickListener = new View.OnClickListener() {
      public void onClick(View v) {
        VideoListActivity.MyListAdapter.ChildHolder holder = (VideoListActivity.MyListAdapter.ChildHolder)v.getTag();
        VideoListActivity.this.setPlayerPlaybackList(VideoListActivity.this.m_video_list, holder.index);

        SharedPreferences preferences = VideoListActivity.this.getSharedPreferences("first", MODE_PRIVATE);
        boolean firstShow = preferences.getBoolean("longClick", true);
        if (firstShow)
          VideoListActivity.this.m_FullScreenWindow.show();
      }
    };
    /**
     * Plays from the search results, so holder.index counts positions in m_more_list.
     */
    private View.OnClickListener m_OnMoreClickListener = new View.OnClickListener() {
      public void onClick(View v) {
        VideoListActivity.MyListAdapter.ChildHolder holder = (VideoListActivity.MyListAdapter.ChildHolder)v.getTag();
        VideoListActivity.this.setPlayerPlaybackList(VideoListActivity.this.m_more_list, holder.index);
      }
    };

    /**
     * Keeps the caller's list objects rather than copies; the cursor starts null, meaning no next
     * page.
     */
    MyListAdapter(Context context, ArrayList<ListItem> bookmark_items, ArrayList<ListItem> more_items)
    {
      this.m_bookmark_items = bookmark_items;
      this.m_more_items = more_items;

      this.m_layoutInflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

      this.m_nextPage = null;
    }

    /**
     * Two groups only in mybookmark mode for a bookmark that is not watch-later; otherwise one.
     */
    public int getGroupCount()
    {
      return ("mybookmark".equals(VideoListActivity.this.m_listMode)) && (!VideoListActivity.this.isWatchLater) ? 2 : 1;
    }

    public int getChildrenCount(int groupPosition)
    {
      if (groupPosition == 0) {
        return this.m_bookmark_items.size();
      }
      if (groupPosition == 1) {
        return this.m_more_items.size();
      }

      return 0;
    }

    public Object getGroup(int groupPosition)
    {
      return null;
    }

    public Object getChild(int groupPosition, int childPosition) {
      if (groupPosition == 0) {
        return this.m_bookmark_items.get(childPosition);
      }
      if (groupPosition == 1) {
        return this.m_more_items.get(childPosition);
      }

      return null;
    }

    /**
     * Inverse of getChildId: 0x10003 gives group 1 and child 3.
     */
    public Object getChild(long combineId) {
      int groupid = (int)(combineId >> 16);
      int childid = (int)(0xFFFF & combineId);

      return getChild(groupid, childid);
    }

    public long getGroupId(int groupPosition)
    {
      return groupPosition;
    }

    /**
     * Packs the group above 16 bits: group 1 and child 3 gives 65539. Child positions above 65535
     * would spill into the group bits.
     */
    public long getChildId(int groupPosition, int childPosition)
    {
      return groupPosition << 16 | childPosition;
    }

    /**
     * Ids are derived from positions, which change when rows are deleted, moved or added, so they
     * are not stable.
     */
    public boolean hasStableIds()
    {
      return false;
    }

    /**
     * Group 0 gets an empty View, so the bookmark section has no header. Group 1 inflates a fresh
     * more bar on each call, ignoring convertView, and wires both its buttons.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
      Button m_moreButton;
      Button m_resetButton;
      View groupView = convertView;
      if (groupPosition == 0) {
        groupView = new View(VideoListActivity.this);
      }
      else if (groupPosition == 1) {
        groupView = this.m_layoutInflater.inflate(R.layout.item_mybookmark_video_more, null);

        m_moreButton = (Button)groupView.findViewById(R.id.more_show_btn);
        m_resetButton = (Button)groupView.findViewById(R.id.more_reset_btn);

        m_moreButton.setOnClickListener(this.m_clickListener);
        m_resetButton.setOnClickListener(this.m_clickListener);
      }

      return groupView;
    }

    /**
     * Recycled rows keep a ChildHolder in their tag. Every field and listener is set again on each
     * bind, since a reused row may have belonged to the other group or edit state.
     */
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
      ChildHolder viewHolder;
      if (convertView == null) {
        viewHolder = new ChildHolder();

        convertView = this.m_layoutInflater.inflate(R.layout.item_video_content, null);

        viewHolder.option = ((ImageView)convertView.findViewById(R.id.video_conten_listview_option));
        viewHolder.titleText = ((TextView)convertView.findViewById(R.id.video_content_list_item_title_txt));
        viewHolder.timeText = ((TextView)convertView.findViewById(R.id.video_content_list_item_time_txt));
        viewHolder.coverImage = ((NetworkImageView)convertView.findViewById(R.id.video_content_list_item_network_image));
        viewHolder.progressBar = ((ProgressBar)convertView.findViewById(R.id.video_content_list_item_progress_bar));

        viewHolder.editLayout = ((RelativeLayout)convertView.findViewById(R.id.video_content_list_item_edit_layout));
        viewHolder.deleteBtn = ((Button)viewHolder.editLayout.findViewById(R.id.video_content_list_item_delete_btn));
        viewHolder.moveBtn = ((Button)viewHolder.editLayout.findViewById(R.id.video_content_list_item_move_btn));

        viewHolder.addButton = ((Button)convertView.findViewById(R.id.video_content_list_item_add_btn));

        convertView.setTag(viewHolder);
      }
      else {
        viewHolder = (ChildHolder)convertView.getTag();
      }

      final ListItem data = (ListItem)getChild(groupPosition, childPosition);

      viewHolder.titleText.setText(data.title);
      viewHolder.timeText.setText(Converter.convertDurationtoString(data.duration));
      viewHolder.timeText.setVisibility(View.VISIBLE);
      viewHolder.coverImage.setImageUrl(data.imgUrl, UfiVolley.getImageLoader());
      viewHolder.coverImage.setErrorImageResId(R.drawable.broken);
      viewHolder.coverImage.setDefaultImageResId(R.drawable.now_loading);
      viewHolder.progressBar.setVisibility(View.VISIBLE);
      viewHolder.progressBar.setProgress(Converter.convertPlayProgressPercent(data.point, data.duration));
      viewHolder.addButton.setVisibility(View.GONE);
      // The move button carries its row view so m_touchListener can find the holder and build the
      // drag shadow from the whole row.
      viewHolder.moveBtn.setTag(convertView);

      // Edit controls appear only for group 0 in edit mode.
      viewHolder.editLayout.setVisibility((groupPosition == 0) && (this.m_displayEditButtons) ? View.VISIBLE : View.GONE);
      if (viewHolder.editLayout.getVisibility() == View.VISIBLE) {
        viewHolder.option.setVisibility(View.GONE);

        // Captures this bind's item and removes it by object from m_bookmark_items, which is the
        // activity's m_video_list.
        viewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            if (v.getId() == R.id.video_content_list_item_delete_btn) {
              VideoListActivity.MyListAdapter.this.m_bookmark_items.remove(data);
              VideoListActivity.MyListAdapter.this.notifyDataSetChanged();

              VideoListActivity.MyListAdapter.this.m_DataChange = true;
            }
          }
        });
        viewHolder.moveBtn.setOnTouchListener(this.m_touchListener);
        convertView.setOnDragListener(this.m_dropListener);
      }
      else {
        viewHolder.option.setVisibility(View.VISIBLE);
        viewHolder.deleteBtn.setOnClickListener(null);
        viewHolder.moveBtn.setOnClickListener(null);
      }

      if (groupPosition == 0) {
        viewHolder.option.setVisibility(View.VISIBLE);

        // The row id is the child position, which m_OnLongClickListener reads back as the index
        // into m_video_list.
        convertView.setId(childPosition);
        convertView.setOnLongClickListener(VideoListActivity.this.m_OnLongClickListener);

        convertView.setOnClickListener(this.m_OnVideoClickListener);
      }
      else if (groupPosition == 1) {
        viewHolder.option.setVisibility(View.GONE);

        convertView.setOnLongClickListener(null);

        convertView.setOnClickListener(this.m_OnMoreClickListener);

        // The Boolean tag is the add button's clickable state, reset to true on every bind. It
        // turns false while a request is in flight, so repeated taps send one request, and goes
        // back to true on failure.
        viewHolder.addButton.setTag(Boolean.valueOf(true));
        viewHolder.addButton.setVisibility(View.VISIBLE);
        viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(final View v) {
            Debug.d("VideoListActivity", "addItem: " + data.toString());

            // A result that is already in the bookmark is just removed from the more list, with no
            // request.
            for (ListItem item : VideoListActivity.MyListAdapter.this.m_bookmark_items) {
              if (data.uid.equals(item.uid)) {
                VideoListActivity.MyListAdapter.this.m_more_items.remove(data);
                VideoListActivity.MyListAdapter.this.notifyDataSetChanged();
                return;
              }
            }

            boolean clickable = ((Boolean)v.getTag()).booleanValue();
            if (clickable) {
              v.setTag(Boolean.valueOf(false));

              // Adds the video to the lead bookmark with the bookmark's filter string. On success
              // the item moves from the more list to the bookmark list and the new count is
              // posted.
              ShareMuchClient.add_to_bookmark(data.uid, ListItem.ITEM_TYPE_VIDEO_YOUTUBE, VideoListActivity.this.m_leadListItem.uid, VideoListActivity.this.m_bookmarkInfo.filter.toString(), 0, new IHttpPostListener()
              {
                public void onResponse(String response) {
                  Debug.d("VideoListActivity", "onResponse: " + response);
                  final Add2BookmarkResponse res = ResponseParser.parseAdd2Bookmark(response);

                  VideoListActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                      if (res.isSuccess()) {
                        VideoListActivity.MyListAdapter.this.m_more_items.remove(data);
                        VideoListActivity.MyListAdapter.this.m_bookmark_items.add(data);
                        VideoListActivity.MyListAdapter.this.notifyDataSetChanged();
                        VideoListActivity.this.updateBookmarkVideoCount(res.bookmarkId, res.videoCount);

                        ActivityCommon.showAutoDismissMessage(VideoListActivity.this, VideoListActivity.this.getString(R.string.mybookmark_search_more_add_success));
                      }
                      else
                      {
                        v.setTag(Boolean.valueOf(true));
                        if (res.result != BaseResponse.ERR_SUCCESS)
                          VideoListActivity.this.showToast(res);
                      }
                    }
                  });
                }
              });
            }
          } } );

        // Endless scroll: binding the last search row while a next page exists starts the next
        // search; m_bWaitForResponse stops repeat binds from sending more requests.
        if ((childPosition == this.m_more_items.size() - 1) && (getNextPage() != null) && (!getNextPage().isEmpty()))
        {
          VideoListActivity.this.getDataFromServer();
        }
      }

      // The progress bar is kept only when the video has been played (point above 0). A video with
      // no position and zero duration hides its time text but keeps its space.
      if (data.point > 0) {
        viewHolder.progressBar.setVisibility(View.VISIBLE);
        viewHolder.progressBar.setProgress(Converter.convertPlayProgressPercent(data.point, data.duration));
      }
      else {
        viewHolder.progressBar.setVisibility(View.GONE);

        if (data.duration == 0) {
          viewHolder.timeText.setVisibility(View.INVISIBLE);
        }

      }

      // The listeners read this as the position within this row's group list.
      viewHolder.index = childPosition;

      // showMenu treats this id as an index into m_video_list.
      viewHolder.option.setId(childPosition);
      viewHolder.option.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          VideoListActivity.this.showMenu(v.getId());
        }
      });
      return convertView;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
      return true;
    }

    public void setNextPage(String nextPage) {
      this.m_nextPage = nextPage;
    }

    public String getNextPage() {
      return this.m_nextPage;
    }

    /**
     * True only for a non-null, non-empty cursor.
     */
    public boolean isHaveNextPage() {
      return (this.m_nextPage != null) && (!this.m_nextPage.isEmpty());
    }

    /**
     * Redraws only when the mode actually changes.
     */
    public void displayEditButtons(boolean display) {
      if (this.m_displayEditButtons != display) {
        this.m_displayEditButtons = display;
        notifyDataSetChanged();
      }
    }

    /**
     * Updates the first row with this uid in each group, since the video may appear in either,
     * then redraws even if no row matched.
     */
    public void updatePointByVID(String vid, int point, int duration) {
      for (ListItem item : this.m_bookmark_items) {
        if (item.uid.equals(vid)) {
          item.point = point;
          item.duration = duration;
          break;
        }
      }
      for (ListItem item : this.m_more_items) {
        if (item.uid.equals(vid)) {
          item.point = point;
          item.duration = duration;
          break;
        }
      }

      notifyDataSetChanged();
    }

    public boolean isDataChanged() {
      return this.m_DataChange;
    }

    /**
     * View cache for one row; index is the child position from the last bind.
     */
    class ChildHolder
    {
      ProgressBar progressBar;
      TextView titleText;
      TextView timeText;
      NetworkImageView coverImage;
      ImageView option;
      RelativeLayout editLayout;
      Button deleteBtn;
      Button moveBtn;
      Button addButton;
      int index;

      ChildHolder()
      {
      }
    }
  }
}
