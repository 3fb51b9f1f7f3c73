/*
 * Shows a full-screen menu popup whose icons open the history, category, account and settings
 * screens. show() inflates a new layout and builds a new PopupWindow each time. Any click handled
 * by onClick dismisses it. isShowing() and hide() act on the most recently created popup and do
 * nothing before the first show().
 */
package com.fenrotix.ufiselect.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.fenrotix.ufiselect.BaseActivity;
import com.fenrotix.ufiselect.HistoryActivity;
import com.fenrotix.ufiselect.R;
import com.fenrotix.ufiselect.SettingAccountActivity;
import com.fenrotix.ufiselect.SettingActivity;
import com.fenrotix.ufiselect.SettingCategoryActivity;

@SuppressLint("InflateParams")
public class MenuWindow implements View.OnClickListener {
    private PopupWindow  m_PopupWindow;
    private LayoutInflater m_LayoutInflater;
    private View contentView;
    private Activity	   m_Activity = null;

    public MenuWindow(Activity activity) {
        m_Activity = activity;
        // The inflater is fetched once here and used again on each show().
        m_LayoutInflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
    }
    
    public void show(){

        // A new view is inflated on every call, so listeners are set again each time.
        contentView = m_LayoutInflater.inflate(R.layout.dialog_menu, null);
        // The root view gets the listener too. A tap on empty menu space matches no case in
        // onClick and just dismisses the popup.
        contentView.setOnClickListener(this);
        
        ImageView iv = (ImageView)contentView.findViewById(R.id.menu_category);
        iv.setOnClickListener(this);
        iv = (ImageView)contentView.findViewById(R.id.menu_setup);
        iv.setOnClickListener(this);
        iv = (ImageView)contentView.findViewById(R.id.menu_account);
        iv.setOnClickListener(this);
        ImageView vi = (ImageView)contentView.findViewById(R.id.menu_search_history);
        vi.setOnClickListener(this);
        vi = (ImageView)contentView.findViewById(R.id.menu_watch_history);
        vi.setOnClickListener(this);
        
        m_PopupWindow = new PopupWindow(contentView, 
                LayoutParams.MATCH_PARENT, 
                LayoutParams.MATCH_PARENT);
        
        m_PopupWindow.setFocusable(true);
        m_PopupWindow.setOutsideTouchable(true);
        // A non-null background, together with focusable and outside-touchable, lets a touch
        // outside the content or the back key dismiss the popup.
        m_PopupWindow.setBackgroundDrawable(new BitmapDrawable());
        
        // Anchored to the activity's root decor view and placed at top center with no offset.
        m_PopupWindow.showAtLocation(m_Activity.getWindow().getDecorView().getRootView(), 
                Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);  
        
        m_PopupWindow.setOnDismissListener(new OnDismissListener(){  
  
			@Override
			public void onDismiss() {
			}       
        });
    }
    
    /**
     * Returns false if show() has never been called.
     */
    public boolean isShowing(){
    	return (m_PopupWindow != null)?m_PopupWindow.isShowing():false;
    }
    
    public void hide(){
    	if (m_PopupWindow != null){
    		m_PopupWindow.dismiss();
    	}
    }

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		
		// The category screen is started without a result request. The two history screens,
		// account and settings use REQUEST_NEXT_PAGE. The history screens share one activity, told
		// apart by the "type" extra.
		switch(v.getId()){
		case R.id.menu_watch_history:
			intent.setClass(m_Activity, HistoryActivity.class);
			intent.putExtra("type", HistoryActivity.TYPE_WATCH_HISTORY);
			m_Activity.startActivityForResult(intent, BaseActivity.REQUEST_NEXT_PAGE);					
			break;
		case R.id.menu_search_history:
			intent.setClass(m_Activity, HistoryActivity.class);
			intent.putExtra("type", HistoryActivity.TYPE_SEARCH_HISTORY);
			m_Activity.startActivityForResult(intent, BaseActivity.REQUEST_NEXT_PAGE);					
			break;
		case R.id.menu_category:
			intent.setClass(m_Activity, SettingCategoryActivity.class);
			m_Activity.startActivity(intent);					
			break;
		case R.id.menu_account:			
			intent.setClass(m_Activity, SettingAccountActivity.class);
			m_Activity.startActivityForResult(intent, BaseActivity.REQUEST_NEXT_PAGE);					
			break;			
		case R.id.menu_setup:
			intent.setClass(m_Activity, SettingActivity.class);
			m_Activity.startActivityForResult(intent, BaseActivity.REQUEST_NEXT_PAGE);					
			break;
		}

    	// Runs after every click, including ids that match no case, so the menu closes whenever it
    	// is tapped.
    	hide();
	}
}
