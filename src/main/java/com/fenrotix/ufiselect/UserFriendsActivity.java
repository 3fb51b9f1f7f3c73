/*
 * Shows three grids of users: those the viewed user follows, those who follow them and, only when
 * the page belongs to the device owner, the owner's Facebook friends matched to service user ids.
 * onCreate sets titles and mode from the intent, and onStart fetches the follow lists through
 * showFriends and checks the Facebook friends permission. Facebook friends load once a Facebook
 * session opens, through showFbFriends and then getIds. All three grids share one click listener,
 * which either opens a user's profile or, when opened for a recommendation, asks for a message and
 * sends the recommendation. Network callbacks post their view changes with runOnUiThread.
 */
package com.fenrotix.ufiselect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.IdMap;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.response.BaseResponse;
import com.fenrotix.ufiselect.api.response.IdMapResponse;
import com.fenrotix.ufiselect.api.response.UserFriendsResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.facebook.FbUtil;
import com.fenrotix.ufiselect.facebook.GraphPermissions;
import com.fenrotix.ufiselect.popup.InputTextWindow;
import com.fenrotix.ufiselect.volley.UfiVolley;
import com.fenrotix.widget.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserFriendsActivity extends BaseActivity {
  
  private static final String TAG = "UserFriendsActivity";
  
  private CustomActionBar m_ActionBar;
  /**
   * Stays null in recommend mode, and isSelf() treats null or empty as the device owner.
   */
  private String m_userid = null;
  /**
   * Built to sit between a prefix and a postfix string, so a name from the intent is padded with
   * spaces, and the owner gets the user_self string instead.
   */
  private String m_username = "";
  /**
   * mFollows, mFollowed and mFacebook are the same list objects handed to the grid adapters, so
   * they are cleared and refilled in place rather than replaced.
   */
  private ArrayList<UserItem> mFollows = new ArrayList<UserItem>();
  private ArrayList<UserItem> mFollowed = new ArrayList<UserItem>();
  private ArrayList<UserItem> mFacebook = new ArrayList<UserItem>();
  private TextView mFollowedText;
  private TextView mFollowsText;
  private TextView mFriendsText;
  /**
   * Warning panel with the authorize button, shown when no Facebook id is linked or "user_friends"
   * is declined.
   */
  private View m_user_friends_warn;
  
  private Button authorize;
  private TextView m_WarnText;

  /**
   * Set from the "fromRecommend" extra, and switches a user click from opening the profile to
   * sending m_recommend_item to that user.
   */
  private boolean isFromRecommend = false;
  private ListItem m_recommend_item;
  /**
   * Kept in a field so the window's confirm listener can read the typed text back.
   */
  private InputTextWindow m_msg;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_friends);

    isFromRecommend = getIntent().getBooleanExtra("fromRecommend", false);
    
    // Recommend mode reads no user id, so isSelf() is true here and the Facebook group stays
    // visible.
    if ( isFromRecommend ) {
        m_ActionBar = new CustomActionBar(this,
                                          getActionBar(),
                                          R.layout.actionbar_logo);
        m_ActionBar.show(m_ActionBarClickListener);
        m_username = getString(R.string.user_self);
        m_recommend_item = getIntent().getParcelableExtra("item");
        TextView tv = (TextView)findViewById(R.id.user_friends_title);
        if(tv!=null){
            tv.setText(R.string.select_recommend_user);
        }
    } else {
        m_ActionBar = new CustomActionBar(this,
                                          getActionBar(),
                                          R.layout.actionbar_default_back);
        m_ActionBar.show(m_ActionBarClickListener);
        m_userid = getIntent().getStringExtra("user_id");
        // For example, user_name "Ann" gives " Ann ", so the title reads " Ann " followed by the
        // postfix; a missing extra yields " null ".
        m_username = " " + getIntent().getStringExtra("user_name") + " ";
        
        // Checked after m_userid is read, so viewing one's own id by a link also shows the
        // user_self wording.
        if ( isSelf() ) {
            m_username = getString(R.string.user_self);
        }

        TextView tv = (TextView)findViewById(R.id.user_friends_title);
        if(tv!=null){
            tv.setText(m_username + getString(R.string.user_friends_title_postfix_text));
        }
    }
    
    mFollowedText = (TextView)findViewById(R.id.user_friends_followed_text);
    if ( mFollowedText!=null ) {
        mFollowedText.setText(getString(R.string.user_friends_followed_text_prefix) + m_username);
    }
    
    mFollowsText = (TextView)findViewById(R.id.user_friends_follows_text);
    if ( mFollowsText!=null ) {
        mFollowsText.setText( m_username + getString(R.string.user_friends_follows_text));
    }
    
    mFriendsText = (TextView)findViewById(R.id.user_friends_facebook_text);
    if ( mFriendsText!=null ) {
        mFriendsText.setText(getString(R.string.user_friends_facebook_text));
    }
    
    // Facebook friends exist only for the owner, so their whole group is hidden for anyone else.
    if ( !isSelf() ) {
        ViewGroup g = (ViewGroup)findViewById(R.id.user_friends_facebook);
        g.setVisibility(View.GONE);
    }
    
    // Registered here and unregistered in onDestroy; the two calls must stay paired.
    EventManager.register(m_ActionBar);
    
    m_user_friends_warn =findViewById(R.id.user_friends_facebook_warn);
    authorize = (Button)findViewById(R.id.user_friends_warn_button);
    m_WarnText = (TextView)findViewById(R.id.user_friends_warn_text);
    authorize.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An unbound device is sent to account settings first; otherwise "user_friends" is
            // requested only when the active session lacks it, and the containsAll check avoids a
            // repeat request when it is already granted.
            if(SmartDeviceEx.getBindStatus()==SmartDeviceEx.IS_UNBIND){
                gotoAccountPage();
            }else{
                Session session = Session.getActiveSession();
                List<String> permissions = session.getPermissions();
                List<String> needpermissions = Arrays.asList( new String[]{"user_friends"});
                if(permissions.containsAll(needpermissions)==false){
                    Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(UserFriendsActivity.this, needpermissions);
                    
                    session.requestNewPublishPermissions(newPermissionsRequest);
                }
            }
        }
    });
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    
    ActivityCommon.ShowActionBarUserIcon(this);
    
    // onStart runs on every return to this page, for example back from a profile, so both lists
    // are fetched again each time.
    showFriends(m_userid);
    
    showGetNewPermissions();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    EventManager.unregister(m_ActionBar);
  }
  
  @Override
  public void onBackPressed(){
      // The caller receives RESULT_OK both on a back press and after a successful recommendation,
      // which also calls this method.
      setResult(RESULT_OK);
      finish();
  }

  @Override
  protected int getPageID() {
    return Pages.PAGE_USER_FRIENDS;
  }
  
  private View.OnClickListener m_ActionBarClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
      case R.id.btn_back:
          onBackPressed();
          break;
      default:
          break;
      }
    }
  };
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * True for a missing or empty id as well as for the owner's own id.
   */
  private boolean isSelf() {
    return m_userid == null || m_userid.isEmpty()
        || SmartDeviceEx.getOwnerId().equals(m_userid);
  }
  
  /**
   * The icon shows the action the next tap performs: expand while the grid is hidden, collapse
   * while it is shown.
   */
  private void toggleGroup(ImageView btn, GridView grid) {
    if(grid.getVisibility() == View.VISIBLE){
        btn.setImageResource(R.drawable.btn_expand);
        grid.setVisibility(View.GONE);
    } else {
        btn.setImageResource(R.drawable.btn_collapse);
        grid.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Each header handler looks up its own toggle icon and grid, so the three groups open and close
   * independently.
   */
  public void onFacebookClick(View v) {
    ImageView iv = (ImageView)findViewById(R.id.user_friends_facebook_toggle);
    GridView gv = (GridView)findViewById(R.id.user_friends_facebook_grid);
    toggleGroup(iv, gv);
  }
  
  public void onFollowedClick(View v) {
    ImageView iv = (ImageView)findViewById(R.id.user_friends_followed_toggle);
    GridView gv = (GridView)findViewById(R.id.user_friends_followed_grid);
    toggleGroup(iv, gv);
  }
  
  public void onFollowsClick(View v) {
    ImageView iv = (ImageView)findViewById(R.id.user_friends_follows_toggle);
    GridView gv = (GridView)findViewById(R.id.user_friends_follows_grid);
    toggleGroup(iv, gv);    
  }
  
  private void showFriends(String userid) {
    ShareMuchClient.get_user_friend_list(userid, new IHttpPostListener() {
      @Override
      public void onResponse(String response) {
        // Parsing and the success check happen on the callback's thread; only the list and view
        // changes are posted to the UI thread.
        final UserFriendsResponse res = ResponseParser.parseUserFriendsResponse(response);
        if (res.isSuccess()) {
          runOnUiThread(new Runnable() {
            public void run() {
              // Clearing first keeps repeated onStart fetches from duplicating entries.
              mFollows.clear();
              mFollowed.clear();
              
              for(ListItem i : res.followsItem) {
                UserItem user = new UserItem();
                // Avatars come from each entry's Facebook id, while m_id holds the service uid
                // used to open profiles.
                user.m_imgUrl = FbUtil.getUserThumbnail(i.fbId);
                user.m_name = i.title;
                user.m_id = i.uid;
                mFollows.add(user);
                Debug.d(TAG, "follows:" + i.uid);
              }
               
              for(ListItem i : res.followedItem) {
                UserItem user = new UserItem();
                user.m_imgUrl = FbUtil.getUserThumbnail(i.fbId);
                user.m_name = i.title;
                user.m_id = i.uid;
                mFollowed.add(user);
                Debug.d(TAG, "followed:" + i.uid);
              }
              
              if ( mFollowedText!=null ) {
                  // Counts are appended after the lists fill, for example three followers gives
                  // "... (3)".
                  mFollowedText.setText(getString(R.string.user_friends_followed_text_prefix) + m_username+" ("+mFollowed.size()+")");
              }
              
              if ( mFollowsText!=null ) {
                  mFollowsText.setText( m_username + getString(R.string.user_friends_follows_text)+" ("+mFollows.size()+")");
              }
              
              // Fresh adapters are built on every response, so the grids always show the lists
              // just filled.
              GridViewAdapter followsadapter = new GridViewAdapter(UserFriendsActivity.this, R.layout.item_user_friend, mFollows);
              GridViewAdapter followedadapter = new GridViewAdapter(UserFriendsActivity.this, R.layout.item_user_friend, mFollowed);
              
              ExpandableHeightGridView gv = (ExpandableHeightGridView)findViewById(R.id.user_friends_follows_grid);
              gv.setAdapter(followsadapter);
              gv.setExpanded(true);
              gv.setOnItemClickListener(m_userOnItemClickListener);
              
              ExpandableHeightGridView gv1 = (ExpandableHeightGridView)findViewById(R.id.user_friends_followed_grid);
              gv1.setAdapter(followedadapter);
              gv1.setExpanded(true);
              gv1.setOnItemClickListener(m_userOnItemClickListener);
              //end loading, remove loading screen
              findViewById(R.id.user_friend_loading).setVisibility(View.GONE);
            }
          });
        } else {
            // On failure the loading screen is left in place and only a toast reports the error.
            showToast(res);
        }
      }
    });
  }
  
  private void showFbFriends() {
    FbUtil.getFriendList(0, new Request.GraphUserListCallback() {
      @Override
      public void onCompleted(List<GraphUser> users, Response response) {
        // One IdMap of type "fb" per friend is sent to the server; until getIds answers, each
        // UserItem's m_id holds the Facebook id, not a service id.
        ArrayList<IdMap> maps = new ArrayList<IdMap>(); 
        mFacebook.clear();
        
        // A null user list still calls getIds, with an empty map list.
        if (users != null) {
          for(GraphUser i : users) {
            Debug.d(TAG, "name:" + i.getName());
            Debug.d(TAG, "id:" + i.getId());
            String url = FbUtil.getUserThumbnail(i.getId());
            UserItem user = new UserItem();
            user.m_imgUrl = url;
            user.m_name = i.getName();
            user.m_id  = i.getId();
            mFacebook.add(user);
            
            IdMap map = new IdMap();
            map.id = i.getId();
            map.type = "fb";
            maps.add(map);
          }
        }
        
        getIds(maps);
      }
    });
  }
  
  private void showGetNewPermissions()
  {
    // Without a linked Facebook id the warning always shows with an account page button; otherwise
    // visibility depends on the reported permission statuses.
    if(SmartDeviceEx.getFbId().isEmpty()){
        authorize.setText(getString(R.string.goto_account_page));
        m_WarnText.setText(getString(R.string.please_login_facebook));
        m_user_friends_warn.setVisibility(View.VISIBLE);
    }else{
        FbUtil.getPermissions(new FbUtil.GraphPermissionsCallback() {
          
          @Override
          public void onCompleted(List<GraphPermissions> permissions, Response response) {
              // A null permission list leaves the warning's visibility as it was.
              if(permissions!=null){
                  for(GraphPermissions list:permissions){
                      Debug.d(TAG, "permission:"+list.getPermission());
                      Debug.d(TAG, "status:"+ list.getStatus());
                      // The warning view is shown when "user_friends" is reported as declined, and
                      // the entries after it are not read, so none of them hides it again.
                      if(list.getPermission().equals("user_friends") && list.getStatus().equals("declined")){
                          m_user_friends_warn.setVisibility(View.VISIBLE);
                          break;
                      }else{
                          m_user_friends_warn.setVisibility(View.GONE);
                      }
                  }
              }
          }
      });
    }
  }
  
  /**
   * One grid cell's data: display name, avatar URL and the id used when the cell is clicked.
   */
  private class UserItem {
    String m_id;
    String m_imgUrl;
    String m_name;
  }
  
  /**
   * Inflates rows with the layout given to the constructor; the context must be an Activity, since
   * getView casts it to get the inflater.
   */
  private class GridViewAdapter extends ArrayAdapter<UserItem> {
    private Context mContext;
    private int mLayoutResourceId;
    
    public GridViewAdapter(Context context, int layoutResourceId,  
            ArrayList<UserItem> data) {
      
      super(context, layoutResourceId, data);
      mLayoutResourceId = layoutResourceId;
      mContext = context;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View row = convertView;
      UserItem item = getItem(position);
      
      if (row == null) {
        LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
        row = inflater.inflate(mLayoutResourceId, parent, false);
      }
      
      // bind on every call so recycled rows show the current item
      TextView title = (TextView)row.findViewById(R.id.user_friend_title);
      title.setText(item.m_name);
      NetworkImageView image = (NetworkImageView)row.findViewById(R.id.user_friend_image);
      // The loading image shows until the Volley request completes, and the error image replaces
      // it if the request fails.
      image.setImageUrl(item.m_imgUrl, UfiVolley.getImageLoader());
      image.setErrorImageResId(R.drawable.avatar_nobody);
      image.setDefaultImageResId(R.drawable.now_loading);
      
      return row;
    }
  }
  
  /**
   * Shared by all three grids, so it reads the item from whichever grid's adapter was clicked.
   */
  private AdapterView.OnItemClickListener m_userOnItemClickListener = new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            GridViewAdapter adapter = (GridViewAdapter)parent.getAdapter();
            final UserItem item = adapter.getItem(position);
            
            // Facebook friends with no matching service account get an empty id from getUserID, so
            // tapping them does nothing.
            if(item.m_id != null &&!item.m_id.isEmpty() ) {
                if ( isFromRecommend ) {
                    // The recommendation is sent only when the confirm listener finds a non-empty
                    // message; an empty one leaves the window with no request.
                    m_msg = new InputTextWindow(UserFriendsActivity.this, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String msg = m_msg.getText();
                            Debug.d(TAG, "msg:" + m_msg.getText());
                            if ( msg!=null && !msg.isEmpty() ) {
                                recommend2Friend(item.m_id, msg);
                            }
                        }
                    });
                    m_msg.show(getString(R.string.recommend_input_msg));
                    m_msg.setText(getString(R.string.bookmark_select_default_text));
                } else {
                    // goto user page
                    Intent intent = new Intent(UserFriendsActivity.this, UserInfoActivity.class);
                    intent.putExtra("user_id", item.m_id);
                    // Opens the profile of the clicked user by service id.
                    startActivityForResult(intent, REQUEST_NEXT_PAGE);
                }
            }
            
      }

  };
  
  /**
   * Scans the server's map for an "fb" entry whose id equals the Facebook id and returns its
   * userId, or "" when none matches; for example, fbid "123" with an entry {id "123", type "fb",
   * userId "u9"} returns "u9".
   */
  private String getUserID(ArrayList<IdMap> maps, String fbid) {
    for(IdMap i : maps) {
      if(i.id.equals(fbid) && i.type.equals("fb")) {
        return i.userId;
      }
    }
    
    return "";
  }
  
  private void getIds(ArrayList<IdMap> maps) {
    // The server response maps Facebook ids to service user ids; the UI-thread step rewrites
    // mFacebook ids in place and then binds the grid.
    ShareMuchClient.get_user_id(maps, new IHttpPostListener() {
      @Override
      public void onResponse(String response) {
        Debug.d(TAG, "get_user_id:" + response);
        final IdMapResponse res = ResponseParser.parseIdMapResponse(response);     
        if (res.isSuccess()) {
          runOnUiThread(new Runnable() {
              public void run() {
                for(UserItem i : mFacebook) {
                  // Each Facebook id is replaced by its service id, or by "" when the friend has
                  // no account here.
                  i.m_id = getUserID(res.listItem, i.m_id);
                }
                if ( mFriendsText!=null ) {
                    mFriendsText.setText(getString(R.string.user_friends_facebook_text)+" ("+mFacebook.size()+")");
                }
                GridViewAdapter adapter = new GridViewAdapter(UserFriendsActivity.this, R.layout.item_user_friend, mFacebook);
                ExpandableHeightGridView gv = (ExpandableHeightGridView)findViewById(R.id.user_friends_facebook_grid);
                gv.setAdapter(adapter);
                gv.setExpanded(true);
                gv.setOnItemClickListener(m_userOnItemClickListener);
              }
          });
        } else {
            // On failure the ids stay Facebook ids and no Facebook grid is bound, so only the
            // toast appears.
            showToast(res);
        }
      }
    });
  }
  
  private void recommend2Friend(String userid, String message) {
      // Needs m_recommend_item, which is only set in recommend mode; the click listener calls this
      // only in that mode.
      ShareMuchClient.add_recommended2(userid, m_recommend_item.uid, message, new IHttpPostListener() {
          @Override
          public void onResponse(String response) {
              Debug.d(TAG, "response:" + response);
              BaseResponse res = ResponseParser.parseResult(response);        
                                      
              // Success shows a message and leaves the page through onBackPressed; an ERR_UNKNOWN
              // result gets a toast, and any other error shows its own error string.
              if (res.isSuccess()) {
                  ActivityCommon.showAutoDismissMessage(UserFriendsActivity.this, getString(R.string.recommend_success));
                  onBackPressed();
              } else{
                  if(res.result==BaseResponse.ERR_UNKNOWN){
                      showToast(res);
                  }else{
                      ActivityCommon.showAutoDismissMessage(UserFriendsActivity.this, res.getErrorString());
                  }
              }
          }
      });
  }
    @Override
    protected boolean isFacebookEnabled() {
        return true;
    }
    
    @Override
    protected void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // Loads Facebook friends only for the owner, only while mFacebook is empty, and only when
        // a Facebook id is linked; the empty check keeps later session changes from reloading,
        // though an empty friend list lets the next state change fetch again.
        if (session != null && session.isOpened()) {
                if ( isSelf() && mFacebook.size() == 0 ) {
                    if(!SmartDeviceEx.getFbId().isEmpty())
                    {
                        showFbFriends();
                    }
                }
        }
    }
    
    /**
     * Opens account settings for linking, started for a result with the same request code as
     * profile pages.
     */
    private void gotoAccountPage(){
        Intent intent = new Intent();
        intent.setClass(UserFriendsActivity.this, SettingAccountActivity.class);
        startActivityForResult(intent, REQUEST_NEXT_PAGE);
    }
}
