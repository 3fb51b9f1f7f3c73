/*
 * Tells a screen when the user presses back to close the soft keyboard while this field has focus.
 * onKeyPreIme sees the key before the input method does. It calls the one registered listener and
 * then lets the key go on.
 */
package com.fenrotix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that reports the back key that closes the soft keyboard. The key still reaches the
 * keyboard, so it closes as usual.
 */
public class BackAwareEditText extends EditText
{
    public interface BackPressedListener
    {
        void onImeBack(BackAwareEditText editText);
    }

    /**
     * Holds at most one listener: setting another replaces it, and null stops the calls.
     */
    private BackPressedListener m_backPressedListener;

    public BackAwareEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setBackPressedListener(BackPressedListener listener)
    {
        m_backPressedListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // Called only while this view has focus, before the keyboard sees the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && m_backPressedListener != null)
        {
            // The listener fires only on key-up, so one press gives one call even though both the
            // down and the up event pass through here.
            m_backPressedListener.onImeBack(this);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
