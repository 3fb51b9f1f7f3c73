/*
 * WebView whose input connection tells the soft keyboard there is no editable text: no content
 * type, no action and no action label. Each deleteSurroundingText request from the keyboard is
 * turned into one DEL key press, so a keyboard backspace reaches the page as a key event. The
 * three constructors only forward to WebView.
 */
package com.fenrotix.webkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

/**
 * @Purpose:在WebView中加入监听，保证V键盘输入的时候可以相应WEB界面</br></br>
 */
public class VKBWebView extends WebView
{
    public VKBWebView(Context context,AttributeSet attributeSet,int defStyle)
    {
        super(context,attributeSet,defStyle);
    }

    public VKBWebView(Context context,AttributeSet attrs)
    {
        super(context,attrs);
    }

    public VKBWebView(Context context)
    {
        super(context);
    }

    /**
     * 对其onCreateInputConnection监听<br>
     */
    @Override
    @SuppressLint("NewApi")
    public InputConnection onCreateInputConnection (EditorInfo outAttrs)
    {
        outAttrs.actionLabel = null;
        // TYPE_NULL asks the input method to send raw key events rather than edit text through the
        // connection.
        outAttrs.inputType = InputType.TYPE_NULL;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE;

        // fullEditor false makes BaseInputConnection treat the view as a plain key-event target,
        // not a full text editor.
        return new MyInputConnection(this,false);
    }

    public class MyInputConnection extends BaseInputConnection
    {
        public MyInputConnection(View targetView,boolean fullEditor)
        {
            super(targetView,fullEditor);
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public boolean deleteSurroundingText (int leftLength,int rightLength)
        {
            // The requested lengths are ignored: every call sends exactly one DEL down/up pair, so
            // a request to delete 3 characters still sends one press, and the method always
            // returns true.
            this.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL));
            this.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_DEL));
            return true;
        }

    }
}
