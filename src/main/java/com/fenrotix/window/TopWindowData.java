/*
 * Mutable record of one overlay window: its context, drag flag, view and layout parameters. The
 * constructor calls clear, so layoutParams is never null.
 */
package com.fenrotix.window;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

public class TopWindowData {
	
	public Context context;
	public boolean drag;
	public boolean isAdded;
	public View view;
	public WindowManager.LayoutParams layoutParams;
	
	public TopWindowData() {
		clear();
	}
	
	public void clear() {
		context = null;
		drag = false;
		isAdded = false;
		view = null;
		layoutParams = new WindowManager.LayoutParams();
	}
	
}
