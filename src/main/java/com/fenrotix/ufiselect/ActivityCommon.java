/*
 * Static helpers shared by the app's screens. They recolour toggle buttons, dim or restore the
 * window's opacity, and attach the loading row as a ListView header or footer. They also show a
 * short custom-layout toast at the bottom of the screen and report connectivity, server and HTTP
 * errors through that toast. Finally they run the app-update check after clearing the old download
 * folder. Every message path ends in showAutoDismissMessage, and none of the helpers keep state
 * between calls.
 */
package com.fenrotix.ufiselect;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.snowdream.android.app.updater.UpdateFormat;
import com.github.snowdream.android.app.updater.UpdateManager;
import com.github.snowdream.android.app.updater.UpdateOptions;
import com.github.snowdream.android.app.updater.UpdatePeriod;
import com.fenrotix.common.Debug;
import com.fenrotix.common.NetworkUtil;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.api.response.BaseResponse;

import java.io.File;

public class ActivityCommon
{
	/**
	 * Opacity used by enableWindowAlpha; disableWindowAlpha puts it back to 1.0, so callers pair
	 * the two.
	 */
	private static final float ALPHA = 0.2f;

	/**
	 * Selected look is a grey background with dark text; setButtonUnSelectedColor swaps the two
	 * colours, so one button of a group stands out when callers apply both.
	 */
	public static void setButtonSelectedColor(Activity activity, Button b)
	{
		b.setBackgroundResource(R.color.rgb_204_204_204);
		b.setTextColor(activity.getResources().getColor(R.color.rgb_43_43_43)); 
	}
	
	public static void setButtonUnSelectedColor(Activity activity, Button b)
	{
		b.setTextColor(activity.getResources().getColor(R.color.rgb_255_255_255)); 
		b.setBackgroundResource(R.color.rgb_43_43_43);
	}
	
	public static void enableWindowAlpha(Activity activity)
	{
		// The attributes are read, changed and written back, because a change to the returned
		// object takes effect only through setAttributes.
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = ALPHA;
		activity.getWindow().setAttributes(lp);
	}
	
	public static void disableWindowAlpha(Activity activity)
	{
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = 1.0f;
		activity.getWindow().setAttributes(lp);
	}
	
	public static View addListViewHeaderLoading(Activity activity, ListView view)
	{
		 LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
				                   Context.LAYOUT_INFLATER_SERVICE);
		 // Inflated without a parent so the list supplies its own item layout params; the view is
		 // returned so callers can hide or remove the loading row later.
		 View HeaderView = inflater.inflate(R.layout.item_listview_loading, null);
		 view.addHeaderView(HeaderView);
		 return HeaderView;
	}
	
	public static View addListViewFooterLoading(Activity activity, ListView view)
	{
		 LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                 Context.LAYOUT_INFLATER_SERVICE);
		 View FooterView = inflater.inflate(R.layout.item_listview_loading, null);
		 view.addFooterView(FooterView);
		 return FooterView;
	}
	
	public static void showAutoDismissMessage(final Activity activity, final String text) 
	{
	    // Posted to the UI thread because callers include HTTP response callbacks; the inflation
	    // and the Toast must run on the main thread.
	    activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View contentView = inflater.inflate(R.layout.dialog_autodismisstext, null);
				
				TextView textview = (TextView) contentView.findViewById(R.id.dialog_autodismisstext_text);
				textview.setText(text);
				
				Toast toast = new Toast(activity);
				toast.setView(contentView);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	public static void ShowActionBarUserIcon(Activity activity)
	{
		// Uses the action bar's custom view, so a custom view must already be set; the lookup is
		// null-checked for layouts that lack btn_message.
		View message = activity.getActionBar().getCustomView().findViewById(R.id.btn_message);
		if (message != null)
		{
			// The message button shows only for a non-empty Facebook id on a bound device;
			// otherwise it is hidden and the unread mail count is reset to 0.
			if (!SmartDeviceEx.getFbId().isEmpty() && SmartDeviceEx.getBindStatus() == SmartDeviceEx.IS_BIND)
			{
				message.setVisibility(View.VISIBLE);
			}
			else
			{
				message.setVisibility(View.GONE);
				ShareMuchData.updateUnreadMailCount(0);
			}
				
		}
	}
	
	public static void ShowErrorToast(Activity activity, String error)
	{
		showAutoDismissMessage(activity, error);
	}
	
	public static void ShowErrorToast(Activity activity, BaseResponse res)
	{
		// A missing connection wins over the response contents; when connected, a successful
		// result shows nothing and any other result shows the server's message.
		if (NetworkUtil.getConnectivityStatus(activity) == NetworkUtil.TYPE_NOT_CONNECTED)
			showAutoDismissMessage(activity, activity.getString(R.string.error_code_no_connect));
		else if (res.result != BaseResponse.ERR_SUCCESS)
		{
			showAutoDismissMessage(activity, res.message);			
		}
	}
	
	public static void ShowHttpErrorToast(Activity activity, int error_code)
	{
		if (NetworkUtil.getConnectivityStatus(activity) == NetworkUtil.TYPE_NOT_CONNECTED)
		{
			showAutoDismissMessage(activity, activity.getString(R.string.error_code_no_connect));
		}
		else
		{
			// The code is appended to the text, e.g. code 404 gives the connect-error string
			// followed by "404".
			String error_string = activity.getString(R.string.error_code_connect) + error_code;
			showAutoDismissMessage(activity, error_string);
		}
	}
	
	/**
	 * Deletes a tree depth first and returns only whether the top path itself was deleted; the
	 * results of deleting children are ignored.
	 */
	public static boolean deleteDirectory(File path) 
	{  
		if( path.exists() ) 
		{  
			File[] files = path.listFiles();  
			// listFiles gives null for a plain file or an unreadable directory; the method then
			// returns true without calling delete on path.
			if(files == null)
			{  
				return true; 
			}  
			
			for(int i=0; i<files.length; i++)
			{  
				if(files[i].isDirectory()) 
				{  
					deleteDirectory(files[i]);  
				}
				else 
				{  
					files[i].delete();  
				}  
			}  
		}  
		// For a path that does not exist this returns the result of delete, which is false.
		return( path.delete() ); 
	}
	
	public static void checkUpdate(Activity activity, boolean showToast)
	{
		// Previous update downloads are removed before every check.
		File f = new File("/mnt/sdcard/fenrotix/android/downloader/");
		deleteDirectory(f);
		
		// The host can be overridden with the sharemuch.host system property; the query carries
		// the owner id and the package name.
		String url = System.getProperty("sharemuch.host", "http://updates.example") + "/app_android/update.php" + "?id=" + SmartDeviceEx.getOwnerId() + "&package=" + activity.getPackageName();
		Debug.d("checkUpdate", url);
		UpdateManager manager = new UpdateManager(activity);
		// Asks for an XML update description, with an update period of 0 and the package name
		// checked against the check url.
		final UpdateOptions options = new UpdateOptions.Builder(activity)
		.checkUrl(url)
		.updateFormat(UpdateFormat.XML)
		.updatePeriod(new UpdatePeriod(0))
		.checkPackageName(true) //check the PackageName or not for the check url
		.build();
		DefaultUpdateListener UpdateListener = new DefaultUpdateListener(activity);
		// showToast only switches whether the listener reports its outcome by toast; the check
		// itself runs either way.
		if (showToast)
		{
			UpdateListener.enableToast();
		}
		else
		{
			UpdateListener.disableToast();
		}		
		manager.check(activity,options,UpdateListener);
	}
}
