/*
 * Shows a dialog with one line of text and up to two image buttons, and sends their clicks to a
 * listener given by the caller. The constructor only stores references. Each show call builds a
 * new view and dialog, and dismiss and changeAlignLeft act on the ones from the latest show.
 */
package com.fenrotix.ufiselect.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenrotix.ufiselect.R;

@SuppressLint("InflateParams")
public class SelectWindow 
{
	private LayoutInflater m_LayoutInflater;
	private Activity m_Activity;
    private AlertDialog	m_AlertDialog;
    private View contentView;
    private OnClickListener m_OnClickListener;
    private TextView m_text;
	
	public SelectWindow(Activity activity, OnClickListener listener)
	{
		m_Activity = activity;
		m_LayoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_OnClickListener = listener;
	}
	
	/**
	 * Does nothing before show. Each show inflates a new text view, so call this again after every
	 * show.
	 */
	public void changeAlignLeft()
	{
		if (m_text != null)
			m_text.setGravity(Gravity.LEFT);
	}
	
	/**
	 * A btn_left of 0 hides the left button. The right button is always shown, with btn_right as
	 * its image, and both buttons report to the same listener.
	 */
	public void show(String text, int btn_left, int btn_right)
	{
		contentView = m_LayoutInflater.inflate(R.layout.dialog_select, null);
		
		ImageButton btn = (ImageButton) contentView.findViewById(R.id.dialog_select_left);
		if (0 != btn_left)
		{
			btn.setOnClickListener(m_OnClickListener);
			btn.setImageResource(btn_left);
			btn.setVisibility(View.VISIBLE);
		}
		else
		{
			btn.setVisibility(View.GONE);
		}
		btn = (ImageButton) contentView.findViewById(R.id.dialog_select_right);
		btn.setOnClickListener(m_OnClickListener);
		btn.setImageResource(btn_right);
		
		m_text = (TextView) contentView.findViewById(R.id.dialog_select_text);
		m_text.setText(text);
		
		
        // The builder gets the application context wrapped in AppTheme instead of the activity
        // itself, and the window is then given the TYPE_PHONE type.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(m_Activity.getApplicationContext(), R.style.AppTheme));
        alertDialogBuilder.setView(contentView);
        alertDialogBuilder.setCancelable(true);
        m_AlertDialog = alertDialogBuilder.create();
        m_AlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        m_AlertDialog.show();
	}
	
	/**
	 * Call only after show. Before the first show the dialog field is null.
	 */
	public void dismiss()
	{
		m_AlertDialog.dismiss();
	}
}
