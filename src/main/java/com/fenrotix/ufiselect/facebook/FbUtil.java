/*
 * Wraps the Facebook SDK's Session, Request and WebDialog calls used by the app. login opens a
 * read session and makes it the active one. Every Graph request and dialog below then takes
 * Session.getActiveSession(), so each one depends on a session set earlier. Each request method
 * builds a Bundle of fields and paging parameters and runs the request asynchronously. It then
 * converts the response through typedListFromResponse or getGraphObjectAs into the typed
 * GraphObject interfaces before calling the caller's callback. Profile pictures load through one
 * static LoadManager, whose shared LoaderEvent puts each bitmap into the ImageView carried on its
 * loader.
 */
package com.fenrotix.ufiselect.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.loader.ImageLoader2;
import com.fenrotix.loader.LoadManager;
import com.fenrotix.loader.Loader;
import com.fenrotix.loader.LoaderEvent;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;
import com.fenrotix.ufiselect.provider.DbUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class FbUtil 
{
	/**
	 * Shared by every setBitmap call. Every queued loader reports back through m_LoaderEvent.
	 */
	private static LoadManager m_LoadManager = new LoadManager();
	private static LoaderEvent m_LoaderEvent = new LoaderEvent()
	{
		@Override
		public void onComplete (Loader loader, boolean toCancel, Object data)
		{
			// userDataObject holds the target view that setBitmap attached. A null view or null
			// data leaves everything unchanged.
			final ImageView iv = (ImageView)loader.userDataObject;

			if( iv != null && data != null )
			{
				final Bitmap bm = (Bitmap)data;
				iv.setImageBitmap(bm);
				// The tag is set to Boolean true only after a bitmap has been applied.
				iv.setTag(true);
			}
		}
	};
	

	/**
	 * Delivers a single user object. It is used by getMeUserInfo and getUserInfo.
	 */
	public interface GraphUserCallback2
	{
		/**
		 * Called when the request is complete.
		 *
		 * @param user  the user object, or null if an error occurred fetching data
		 * @param response the Response of this request, which may include error information
		 */
		public void onCompleted(GraphUser2 user, Response response);
	}
	
	/**
	 * The list passed here comes from typedListFromResponse, so it can be null.
	 */
	public interface GraphPermissionsCallback
	{
		public void onCompleted(List<GraphPermissions> permissions, Response response);
	}
	
	public interface GraphNewsFeedVideoListCallback
	{
		public void onCompleted(List<GraphNewsFeed> newsFeedList, Response response);
	}
	
	public interface GraphTaggableUserListCallback
	{
		public void onCompleted(List<GraphInvitableUser> invitableList, Response response);
	}	
	
	/**
	 * Reads the response as a paged result and casts its data array to clazz. It returns null, not
	 * an empty list, when the paged result or its data is null, and every wrapper passes that null
	 * on to its callback.
	 */
	private static <T extends GraphObject> List<T> typedListFromResponse(Response response, Class<T> clazz)
	{
		List<T> list = null;
		GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
		if (multiResult != null) 
		{
			GraphObjectList<GraphObject> data = multiResult.getData();
			if (data != null) 
			{
				list = data.castToListOf(clazz);
			}
		}
		return list;
	}	

	
	public FbUtil()
	{
		
	}
	
	//	param 	uid	user id or username
	public static String getUserThumbnail(String uid)
	{
		// Locale.US keeps the formatted string independent of the device locale.
		return String.format(Locale.US, "https://graph.facebook.com/%1$s/picture?type=large", uid);
	}
	

	//	param 	uid	user id or username
	public static String getUserSquareThumbnail(String uid)
	{
		// Builds the same path as getUserThumbnail but asks for the square variant.
		return String.format(Locale.US, "https://graph.facebook.com/%1$s/picture?type=square", uid);
	}	
	
	
	public static boolean isFacebookLogin()
	{
		Session session = Session.getActiveSession();
		// Returns false when no session is active, otherwise whether the active session is open.
		return (session == null ) ? false : session.isOpened();
	}
	
	public static void setBitmap(ImageView imageView, String url)
	{
		// This prefix is what getUserThumbnail or getUserSquareThumbnail produce for uid "0". Such
		// URLs are not loaded, and the view keeps its current image.
		if( url.startsWith("https://graph.facebook.com/0/") )
			return;
		
		ImageLoader2 loader = new ImageLoader2(url);
		loader.userDataObject = imageView;
		loader.sampleType = 2;
		loader.imageLoaderRebuilder = null;
		loader.loaderEvent = m_LoaderEvent;
		// The completion callback changes the ImageView, so it is asked to run on the UI thread.
		loader.isCallbackOnUIThread = true;
		
		m_LoadManager.add(loader);
	}
	
	
	public static void login(Activity context, Session.StatusCallback callback)
	{
		// The new session is built on the application context and replaces any active session
		// before it opens. The Activity itself is used only for the open request.
		final Session session = new Session(context.getApplicationContext());
		Session.setActiveSession( session );
		
		final Session.OpenRequest request = new Session.OpenRequest(context).setCallback(callback);
		final ArrayList<String> vReadPermission = new ArrayList<String>();
		vReadPermission.add("public_profile");
		vReadPermission.add("user_friends");
		request.setPermissions(vReadPermission);
		
		// Requests only the public_profile and user_friends read permissions. The callback
		// receives the session state changes.
		session.openForRead(request);
	}
	
	public static void logout(Activity context)
	{
		final Session session = Session.getActiveSession();
		if( session != null )
			session.closeAndClearTokenInformation();
		
		// The stored FB_ID and FB_NAME settings and the cached news feed list are cleared even
		// when no session was active.
		DbUtility.saveSetting(context.getApplicationContext(), "FB_ID", "");
		DbUtility.saveSetting(context.getApplicationContext(), "FB_NAME", "");
		SmartDeviceEx.clearFbNewsFeedList(context.getApplicationContext());
	}
	
	
	public static void getFriendList(int offset, final Request.GraphUserListCallback callback)
	{	
		// Subscribers are notified before the request is sent.
		EventManager.postMsgEvent(MessageEvent.MSG_ID_START_GET_MY_FB_FRIEND_IDS);
		
		final Bundle params = new Bundle();
		params.putString("fields","installed,id,name");
		// Up to 1000 friends per page. offset defaults to "0" and is overwritten only for a
		// positive value. For example, offset 1000 asks for the second page, while 0 or a negative
		// value asks for the first.
		params.putString("limit", "1000");
		params.putString("offset", "0");
		
		if( offset > 0 )
			params.putString("offset", String.valueOf(offset));
		
		Request.Callback wrapper = new Request.Callback()
		{
	        @Override
	        public void onCompleted(Response response)
	        {
	        	if( callback != null)
	        	{
	        		List<GraphUser> list = typedListFromResponse(response, GraphUser.class);
	        		callback.onCompleted(list, response);
	        	}
	        }
	    };

		final Request requset = new Request(Session.getActiveSession(), "me/friends", params, null, wrapper);
		requset.executeAsync();
	}
	
	
	/**
	 * Uses the same offset rule as getFriendList, but sends no limit and posts no start message.
	 */
	public static void getFriendListWithoutInstallApp(int offset, final GraphTaggableUserListCallback callback)
	{	
		final Bundle params = new Bundle();
		params.putString("fields","picture,id,name");
		
		if( offset > 0 )
			params.putString("offset", String.valueOf(offset));
		
		Request.Callback wrapper = new Request.Callback()
		{
	        @Override
	        public void onCompleted(Response response)
	        {
	        	if( callback != null)
	        	{
	        		List<GraphInvitableUser> list = typedListFromResponse(response, GraphInvitableUser.class);
	        		callback.onCompleted(list, response);
	        	}
	        }
	    };

		final Request requset = new Request(Session.getActiveSession(), "me/invitable_friends", params, null, wrapper);
		requset.executeAsync();
	}

	
	/**
	 * Fetches the permission and status fields of the current user's permissions, with no paging
	 * parameters.
	 */
	public static void getPermissions(final GraphPermissionsCallback callback)
	{
		final Bundle params = new Bundle();
		params.putString("fields","permission,status");
		
		Request.Callback wrapper = new Request.Callback()
		{
	        @Override
	        public void onCompleted(Response response)
	        {
	        	if( callback != null)
	        	{
	        		List<GraphPermissions> list = typedListFromResponse(response, GraphPermissions.class);
	        		callback.onCompleted(list, response);
	        	}
	        }
	    };

		final Request requset = new Request(Session.getActiveSession(), "me/permissions", params, null, wrapper);
		requset.executeAsync();
	}
	
	//	get news feed video
	//	param	fbId : fb id
	public static void getNewsFeedVideoList(String fbId, int offset, final GraphNewsFeedVideoListCallback callback)
	{
		
		final Bundle params = new Bundle();
		params.putString("fields","name,type,link,description,message,picture,full_picture,created_time");
		
		if( offset > 0 )
			params.putString("offset", String.valueOf(offset));
		
		Request.Callback wrapper = new Request.Callback()
		{
	        @Override
	        public void onCompleted(Response response)
	        {
	        	if( callback != null)
	        	{
	        		List<GraphNewsFeed> list = typedListFromResponse(response, GraphNewsFeed.class);
	        		callback.onCompleted(list, response);
	        	}
	        }
	    };

		String url;
		// The user's own id reads the home feed, and any other id reads that user's feed.
		// getFbId() is dereferenced here, so it must return a non-null value.
		if( SmartDeviceEx.getFbId().equals(fbId) )
			url = "me/home";
		else
			url = fbId + "/feed";
		
		final Request requset = new Request(Session.getActiveSession(), url, params, null, wrapper);
		requset.executeAsync();
	}
	
	//	get fb self info
	//	param	none
	public static void getMeUserInfo(final GraphUserCallback2 callback)
	{
		final Bundle params = new Bundle();
		// Requests cover, which GraphUser2.getCover exposes to the callback.
		params.putString("fields","id,name,cover");

		Request.Callback wrapper = new Request.Callback()
		{
	        @Override
	        public void onCompleted(Response response)
	        {
	        	if( callback != null)
	        	{
	        		GraphUser2 user2 = response.getGraphObjectAs(GraphUser2.class);
	        		callback.onCompleted( user2, response );
	        	}
	        }
	    };

		final Request requset = new Request(Session.getActiveSession(), "me", params, null, wrapper);
		requset.executeAsync();
	}
	
	
	public static void getUserInfo(String uid, final GraphUserCallback2 callback)
	{
		final Bundle params = new Bundle();
		// Requests link in place of cover, so the cover property is not part of this request's
		// result.
		params.putString("fields","id,name,link");
		
		final  Request.Callback wrapper = new Request.Callback()
		{
	        @Override
	        public void onCompleted(Response response)
	        {
	        	if( callback != null)
	        	{
	        		GraphUser2 user2 = response.getGraphObjectAs(GraphUser2.class);
	        		callback.onCompleted( user2, response );
	        	}
	        }
	    };

		final Request requset = new Request(Session.getActiveSession(), uid, params, null, wrapper);
		requset.executeAsync();		
	}
	
	public static void sendAppInviteRequest(final Activity activity, String strMessage, String[] FriendFbIds)
	{
		final Bundle params = new Bundle();
		params.putString("message", strMessage);
		// Joins the ids with commas into one "to" value, so a single apprequests dialog targets
		// every listed friend. For example, ids {"1","2"} become "1,2".
		params.putString("to", StringUtils.join(FriendFbIds, ","));
		
		WebDialog.Builder builder = new WebDialog.Builder(activity, Session.getActiveSession(), "apprequests", params);
		WebDialog dialog = builder.build();
		dialog.show();
	}
	
	public static void sendRequest(final Activity activity, String strMessage)
	{
		final Bundle params = new Bundle();
		params.putString("message", strMessage);
		
		// Unlike sendAppInviteRequest, this presets no recipients.
		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(activity, Session.getActiveSession(), params))
				 .setOnCompleteListener(new WebDialog.OnCompleteListener()
				 {

					@Override
					public void onComplete(Bundle values, FacebookException error)
					{
						//	the result is not reported to the user
						if (error != null)
						{
						  if (error instanceof FacebookOperationCanceledException)
						  {
						  }
						}
						else
						{
						  values.getString("request");
						}						
					}
		  })
		  .build();		
		
		requestsDialog.show();
	}
}
