/*
 * Shows a configurable full-screen popup with an optional image, an optional description and up to
 * two buttons, each given by a resource id. The constructor only stores the ids and a click
 * listener. show() builds and shows the layout, hiding or skipping any element whose id is zero or
 * negative. Before showing, it tries to raise the popup to the system-alert window layer through
 * reflection, then shows it at the top of the activity's root view. The visible buttons go to
 * onClick, which forwards the click and dismisses; close() dismisses from outside.
 */
package com.fenrotix.ufiselect.popup;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenrotix.ufiselect.R;

import java.lang.reflect.Method;

/**
 * Both buttons report to the same caller listener, which tells them apart by the clicked view's
 * id.
 */
public class FullScreenWindow implements View.OnClickListener
{
	/***********************************************************************************
	**	Data members
	***********************************************************************************/
	private Activity  		m_Activity;					// hosting activity
	private LayoutInflater 	m_LayoutInflater;			// inflate layout xml file
	private PopupWindow 	m_PopupWindow;				// popup window
	private View 			contentView;

    /**
     * The id fields below count as set only when greater than zero; show() checks each one the
     * same way.
     */
    private int m_ConfirmBtnStrId;
	private int m_CancelBtnStrId;
	private int m_DescriptionStrId;
	private int m_ContentImageResId;
    private View.OnClickListener m_ClickListener;
		
	/***********************************************************************************
	**	Constructor
	***********************************************************************************/
	public FullScreenWindow(Activity activity, int mContentImageResId, int descriptionStrId, int confirmBtnStrId, int cancelBtnStrId, View.OnClickListener listener)
	{
		m_Activity       = activity;
		m_ContentImageResId = mContentImageResId;
		m_DescriptionStrId = descriptionStrId;
		m_ConfirmBtnStrId = confirmBtnStrId;
        m_CancelBtnStrId = cancelBtnStrId;
        m_ClickListener = listener;

		m_LayoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Forwards the clicked button to the caller's listener first, then dismisses. With a null
	 * listener, a click does nothing and the popup stays open.
	 */
	@Override public void onClick(View view){
        if( m_ClickListener != null ) {
            m_ClickListener.onClick(view);

            m_PopupWindow.dismiss();
        }
    }

	/***********************************************************************************
	**	Show popup window over the activity's root view
	***********************************************************************************/
	public void show()
	{   
		// inflate layout and create full screen popup window
		contentView = m_LayoutInflater.inflate(R.layout.dialog_fullscreen, null);
		
		// Add image/description here
		if(m_ContentImageResId>0){
			// With no image id, the image view keeps whatever the layout declares.
			ImageView contentImage = (ImageView)contentView.findViewById(R.id.dialog_fullscreen_content_img);
			contentImage.setImageResource(m_ContentImageResId);
		}

		TextView descriptionTxt = (TextView)contentView.findViewById(R.id.dialog_fullscreen_description_txt);
		if(m_DescriptionStrId>0) {
			descriptionTxt.setText(m_DescriptionStrId);
			descriptionTxt.setVisibility(View.VISIBLE);
		}else{
			descriptionTxt.setVisibility(View.GONE);
		}

		// Replace confirm/cancel button text here
		Button confirmBtn = (Button)contentView.findViewById(R.id.dialog_fullscreen_button_confirm);
		Button cancelBtn = (Button)contentView.findViewById(R.id.dialog_fullscreen_button_cancel);
		if(m_ConfirmBtnStrId>0){
			confirmBtn.setText(m_ConfirmBtnStrId);
			confirmBtn.setVisibility(View.VISIBLE);
			confirmBtn.setOnClickListener(this);
		}else{
			confirmBtn.setVisibility(View.GONE);
		}

		if(m_CancelBtnStrId>0){
			cancelBtn.setText(m_CancelBtnStrId);
			cancelBtn.setVisibility(View.VISIBLE);
			cancelBtn.setOnClickListener(this);

			// Runs after the confirm button's visibility is decided above. When only cancel shows,
			// its left margin is zeroed so it is not offset from a hidden neighbour; this assumes
			// its parent is a LinearLayout.
			if( View.GONE == confirmBtn.getVisibility() ){
				// Adjust the margin of cancel button
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cancelBtn.getLayoutParams();
				layoutParams.leftMargin = 0;
			}
		}else{
			cancelBtn.setVisibility(View.GONE);
		}

	    m_PopupWindow = new PopupWindow(contentView, 
	    								 ViewGroup.LayoutParams.MATCH_PARENT,
	    								 ViewGroup.LayoutParams.MATCH_PARENT);

	    // put into top window
    	Method[] methods = PopupWindow.class.getMethods();
        // Searches PopupWindow's public methods by name. If none is named setWindowLayoutType, the
        // popup keeps its default window type.
        for (Method m : methods)
        {
            if (m.getName().equals("setWindowLayoutType"))
            {
                try
                {
                    // A failed invoke only prints the exception, and showing goes on with the
                    // default type.
                    m.invoke(m_PopupWindow, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Stops at the first method with that name.
                break;
            }
        }

	    m_PopupWindow.setFocusable(true);
	    m_PopupWindow.setOutsideTouchable(true);
	    m_PopupWindow.setBackgroundDrawable(new BitmapDrawable()); 		// empty background
	    // Anchors on the root of the activity's decor view at the top, with zero offsets, so the
	    // full-size popup covers the window.
	    m_PopupWindow.showAtLocation(m_Activity.getWindow ().getDecorView ().getRootView () , Gravity.TOP, 0, 0);
	}

	/*************************************************
	**	Purpose:			Dismiss full screen popup
	*************************************************/
	public void close(){
		// Null until show() has run; otherwise dismisses the popup from the latest show().
		if( m_PopupWindow != null ){
			m_PopupWindow.dismiss();
		}
	}
}
