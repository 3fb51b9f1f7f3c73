/*
 * Shows a full-screen popup with a title, a text field and OK and cancel image buttons, keeping OK
 * disabled while the text is blank. show() builds and shows the popup, adds a watcher that updates
 * OK after each edit, and focuses the field with the soft keyboard after 500 ms. OK dismisses and
 * then forwards the click to the constructor's listener, which can read the entry with getText().
 * Cancel and any other click only dismiss. getText() and setText() rely on views found in show(),
 * so show() must run before them.
 */
package com.fenrotix.ufiselect.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenrotix.common.Debug;
import com.fenrotix.ufiselect.R;
import com.fenrotix.widget.BackAwareEditText;

/*
 * Text input dialog
 */

@SuppressLint({"InflateParams"})
public class InputTextWindow implements View.OnClickListener, View.OnTouchListener, BackAwareEditText.BackPressedListener{


	/***********************************************************************************
	 **	Data members
	 ***********************************************************************************/
	private Activity  		m_Activity;					// hosting activity
	private LayoutInflater 	m_LayoutInflater;			// inflate layout xml file

	// Log tag for the watcher's debug messages.
	private static final String TAG = "InputTextWindow";

	private PopupWindow 	m_PopupWindow;				// pop up window
	private View contentView;
	private BackAwareEditText m_text;
	private LinearLayout box;
	private ImageButton mOkBtn;
    private View.OnClickListener m_OnClickListener;

	/***********************************************************************************
	 **	Constructor
	 ***********************************************************************************/
	public InputTextWindow(Activity activity, View.OnClickListener onClickListener){
		m_Activity       = activity;
		m_LayoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        m_OnClickListener = onClickListener;
	}

	/***********************************************************************************
	 **	Show pop up window
	 **
	 **  Parameters:
	 **		title			String		dialog title
	 ***********************************************************************************/
	public void show(String title){
		// inflate layout and create popup window for control
		contentView = m_LayoutInflater.inflate(R.layout.dialog_msg, null);
		// A tap on the background reaches onClick's default case and dismisses.
		contentView.setOnClickListener(this);

		mOkBtn = (ImageButton)contentView.findViewById(R.id.dialog_msg_btn_ok);
		mOkBtn.setOnClickListener(this);
		ImageButton btnCancel = (ImageButton)contentView.findViewById(R.id.dialog_msg_btn_cancel);
		btnCancel.setOnClickListener(this);
		// The container whose gravity onImeBack and onTouch switch between centre and top.
		box = (LinearLayout)contentView.findViewById(R.id.dialog_msg_bg);

		TextView tv = (TextView)contentView.findViewById(R.id.dialog_msg_title);
		tv.setText(title);

		m_text = (BackAwareEditText)contentView.findViewById(R.id.dialog_msg_text);
		m_text.setOnTouchListener(this);
		// The custom field reports the back key that closes the keyboard through onImeBack.
		m_text.setBackPressedListener(this);

        m_PopupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        m_PopupWindow.setFocusable(true);
        m_PopupWindow.setOutsideTouchable(true);
        m_PopupWindow.setBackgroundDrawable(new BitmapDrawable()); 		// empty background
		// INPUT_METHOD_NEEDED lets the soft keyboard open over the popup, and ADJUST_RESIZE
		// shrinks the popup so the box stays visible above it.
		m_PopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		m_PopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		m_PopupWindow.showAtLocation(m_Activity.getWindow().getDecorView().getRootView(), Gravity.TOP, 0, 0);

		// OK starts disabled at half opacity because the watcher only reacts to later edits.
		mOkBtn.setEnabled(false);
		mOkBtn.setAlpha((float)0.5);
		// Add watcher to check if empty string is contained
		m_text.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Debug.d(TAG, "beforeTextChanged");
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Debug.d(TAG, "onTextChanged");

			}

			@Override
			public void afterTextChanged(Editable s) {
				Debug.d(TAG, "afterTextChanged");
				String text = s.toString();
				// Trimming treats whitespace-only text as empty: "  " keeps OK disabled, while " a
				// " enables it.
				if(text.trim().isEmpty()){
					mOkBtn.setEnabled(false);
					mOkBtn.setAlpha((float)0.5);
				}else{
					mOkBtn.setEnabled(true);
					mOkBtn.setAlpha(1);
				}
			}
		});

		// focus the text field and open the soft keyboard after a short delay
		m_text.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 500 ms after show() through the field's handler, after the popup has been
				// shown; the field takes focus before the keyboard is requested for it.
				m_text.requestFocus();
				InputMethodManager inputMethodManager = (InputMethodManager) m_Activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(m_text, 0);
			}
		}, 500);

        // Treated as open straight after show(), so the first touch on the field does not move the
        // box.
        m_isKeyboardOpen = true;
    }	
	
	/***********************************************************************************
	 **	Handle button event
	 **
	 **  Parameters:
	 **		view			View		view that was clicked
	 ***********************************************************************************/
	@Override
	public void onClick(View view)
	{
		// note, all buttons in dialog box are handled here
		switch (view.getId())
		{
		case R.id.dialog_msg_btn_ok:
			// Dismissed before the listener runs; the field keeps its text, so getText() still
			// works inside the listener.
			m_PopupWindow.dismiss();

			if( m_OnClickListener != null ) {
				// Trigger the on click listener
				m_OnClickListener.onClick(view);
			}
			break;
			
		case R.id.dialog_msg_btn_cancel:
			m_PopupWindow.dismiss();
			break;
			
		default:
			m_PopupWindow.dismiss();
			break;
		}
	}

	public void hide(){
		// Null until show() has run, in which case nothing happens.
		if( m_PopupWindow != null ){
			m_PopupWindow.dismiss();
        }
	}

	public String getText(){
		// Reads the field's current text as typed, without trimming.
		return m_text.getText().toString();
	}

	public void setText(String text){
		// A non-empty string enables OK and fills the field. Null or "" disables OK and leaves the
		// field's text unchanged. Setting the text fires the watcher, so "  " first enables OK and
		// then the watcher disables it again.
		if(text != null && !text.isEmpty()) {
			mOkBtn.setEnabled(true);
			mOkBtn.setAlpha((float) 1);
			m_text.setText(text);
		}else{
			mOkBtn.setEnabled(false);
			mOkBtn.setAlpha((float)0.5);
		}
	}

	// Shared between onImeBack and onTouch; false only after the back key has closed the keyboard.
	private boolean m_isKeyboardOpen = true;
	@Override
	public void onImeBack( BackAwareEditText editText){
		// With the keyboard gone, the box is centred again.
		box.setGravity(Gravity.CENTER);
		m_isKeyboardOpen = false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The first touch after the keyboard was closed moves the box back to the top, ready for
		// the keyboard to reopen.
		if( !m_isKeyboardOpen ){
			box.setGravity(Gravity.TOP);
		}

		m_isKeyboardOpen = true;

		// Returning false lets the field still handle the touch itself, such as focus, cursor and
		// keyboard.
		return false;
	}
}
