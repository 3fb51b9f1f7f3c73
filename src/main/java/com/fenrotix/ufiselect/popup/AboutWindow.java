/*
 * Shows a full-screen about popup that displays the app's version name, with a suffix chosen by
 * comparing package names, and a button that opens a fixed web page in a browser. The constructor
 * stores the activity and its inflater. show() inflates the layout, fills the version through
 * getAppVersion(), wires the buttons and anchors the popup on the given view's parent. A click on
 * the root content view reaches onClick and dismisses the popup, so show() has to run first
 * because m_PopupWindow is only created there.
 */
package com.fenrotix.ufiselect.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenrotix.common.Debug;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.R;

/*
*  About popup window
*/
@SuppressLint({ "InflateParams", "NewApi" }) public class AboutWindow implements View.OnClickListener
{
	/***********************************************************************************
	**	Data members
	***********************************************************************************/
	private Activity  		m_Activity;					// hosting activity
	private LayoutInflater 	m_LayoutInflater;			// inflate layout xml file
	// Replaced by a new popup on every call to show(); onClick dismisses only the latest one.
	private PopupWindow 	m_PopupWindow;				// popup window
		
	/***********************************************************************************
	**	Constructor
	***********************************************************************************/
	public AboutWindow(Activity activity)
	{
		m_Activity       = activity;
		m_LayoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}
	
	/***********************************************************************************
	**	Show popup window
	**
	**  Parameters:			
	**		view			View	view whose parent anchors the popup
	***********************************************************************************/
	public void show(View view)
	{   
		// inflate layout and create popup window for the about dialog
		View contentView = m_LayoutInflater.inflate(R.layout.dialog_about, null);
		// A tap on the popup's background goes to onClick below, which dismisses the popup.
		contentView.setOnClickListener(this);
		
		// fill data
		TextView ver = (TextView)contentView.findViewById(R.id.app_version);
		// getAppVersion() returns an empty string when the package lookup fails, so this label can
		// end up blank.
		ver.setText(getAppVersion());
		
		// open the duty-free page in a browser
		Button duty_free = (Button) contentView.findViewById(R.id.duty_free);
		duty_free.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A VIEW intent with an http URI is resolved by whatever app handles web links,
				// normally a browser.
				Intent it = new Intent("android.intent.action.VIEW", Uri.parse("http://app.vendor.example/app/duty_free.htm"));
				m_Activity.startActivity(it);
			}
		});;					
		
	    m_PopupWindow = new PopupWindow(contentView, 
	    								 ViewGroup.LayoutParams.MATCH_PARENT,
	    								 ViewGroup.LayoutParams.MATCH_PARENT);
	    // Being focusable lets the popup receive the back key. A non-null background, even an
	    // empty one, lets back and outside touches dismiss it.
	    m_PopupWindow.setFocusable(true);
	    m_PopupWindow.setOutsideTouchable(true);
	    m_PopupWindow.setBackgroundDrawable(new BitmapDrawable()); 		// empty background
	    // The passed view must already be attached to a parent, because its parent is used as the
	    // anchor.
	    m_PopupWindow.showAtLocation((View)view.getParent(), Gravity.CENTER_VERTICAL, 0, 0);
	}

	/*************************************************
	**	Purpose:			Get app version
	*************************************************/
	private String getAppVersion(){
		
		String appVer = "";
		
		try {
			// Only logs the package name; the same lookup is repeated for the comparison below.
			Debug.d("getAppVersion", "SmartDeviceEx.getGooglePlayForStandardPackageName=" + SmartDeviceEx.getGooglePlayForStandardPackageName(m_Activity));

			// Throws NameNotFoundException only if the lookup fails, in which case appVer stays ""
			// and gets no suffix.
			appVer = m_Activity.getPackageManager().getPackageInfo(m_Activity.getPackageName(), 0).versionName;
			// For example, versionName "2.1" becomes "2.1 (GS)" when this app's package name
			// equals the returned one, and "2.1 (S)" otherwise.
			if (m_Activity.getPackageName().equals(SmartDeviceEx.getGooglePlayForStandardPackageName(m_Activity)) ) {
				appVer += " (GS)";
			}else {
				appVer += " (S)";
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return appVer;
	}

	/***********************************************************************************
	**	Handle button event
	***********************************************************************************/
	@Override 
	public void onClick(View view){ m_PopupWindow.dismiss(); }
}
