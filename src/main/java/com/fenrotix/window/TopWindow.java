/*
 * Shows views as overlay windows added directly through the WindowManager, through one
 * process-wide instance from getInstance. CreateWindow ignores null arguments and views already
 * registered. It stores each view with its layout parameters in a list and adds it at the top-left
 * at wrap-content size. Draggable views get a touch listener that moves the window with the
 * finger. Windows can then be repositioned by view or by their place in that list. The
 * WindowManager is stored on each CreateWindow call and reused by the move methods.
 */
package com.fenrotix.window;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;

public class TopWindow {

	private final String TAG = TopWindow.class.getSimpleName();

	/**
	 * Created lazily by the first getInstance call.
	 */
	private static TopWindow m_instance = null;

	private ArrayList<TopWindowData> m_list;
	private WindowManager m_wm;

	// Singleton Pattern
	private TopWindow(SingletonEnforcer enforcer) {
		m_list = new ArrayList<TopWindowData>();
	}

	// Singleton Pattern
	public static TopWindow getInstance() {
		if (null == m_instance) {
			m_instance = new TopWindow(new SingletonEnforcer());
		}
		return m_instance;
	}

	public void CreateWindow(Context context, boolean drag, View view) {

		// A null context or view is ignored, and a view already registered is not added twice.
		if (null != context && null != view) {
			if (null == getDataByView(view)) {
				TopWindowData data = new TopWindowData();
				data.context = context;
				data.drag = drag;
				data.view = view;
				data.layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				// Top-left gravity makes layoutParams.x and y offsets from the screen's top-left
				// corner.
				data.layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
				data.layoutParams.format = PixelFormat.RGBA_8888;
				// not focusable and not touch modal; non-draggable windows are also not touchable
				data.layoutParams.flags = data.drag
						? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						: WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
				data.layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
				data.layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

				// Taken from the application context and kept in a field, so the positioning
				// methods depend on an earlier CreateWindow.
				m_wm = (WindowManager) data.context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

				if (data.drag) {

					data.view.setOnTouchListener(new View.OnTouchListener() {
						// Touch point and window position captured at ACTION_DOWN; moves are
						// applied relative to them. For example, down at (100,200) with the window
						// at (10,20), then a move to (130,180), puts the window at (40,0).
						int lastX, lastY;
						int paramX, paramY;

						@Override
						public boolean onTouch(View v, MotionEvent event) {

							TopWindowData twData = getDataByView(v);

							if (null == twData) {
								return false;
							}

							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								lastX = (int) event.getRawX();
								lastY = (int) event.getRawY();
								paramX = twData.layoutParams.x;
								paramY = twData.layoutParams.y;
								break;
							case MotionEvent.ACTION_MOVE:
								int dx = (int) event.getRawX() - lastX;
								int dy = (int) event.getRawY() - lastY;
								twData.layoutParams.x = paramX + dx;
								twData.layoutParams.y = paramY + dy;

								// updateViewLayout
								m_wm.updateViewLayout(twData.view, twData.layoutParams);
								break;
							}
							// Consuming every event keeps the following MOVE events coming to this
							// listener.
							return true;
						}
					});
				}

				// Registering before addView makes the view findable by the touch listener and by
				// the position setters.
				m_list.add(data);

				m_wm.addView(data.view, data.layoutParams);
			}
		}
	}

	/**
	 * Does nothing for a view that was not registered through CreateWindow.
	 */
	public void setPositionByView(View view, int x, int y) {

		TopWindowData data = getDataByView(view);
		if (null != data) {
			if (null != data.view) {
				data.layoutParams.x = x;
				data.layoutParams.y = y;
				m_wm.updateViewLayout(data.view, data.layoutParams);
			}
		}
	}

	/**
	 * Index is the order in which windows were created.
	 */
	public void setPositionByIndex(int index, int x, int y) {
		
		TopWindowData data = getDataByIndex(index);
		if (null != data) {
			if (null != data.view) {
				data.layoutParams.x = x;
				data.layoutParams.y = y;
				m_wm.updateViewLayout(data.view, data.layoutParams);
			}
		}
	}

	private TopWindowData getDataByView(View view) {

		TopWindowData result = null;
		if (null != view && (m_list.size() > 0)) {
			Iterator<TopWindowData> iterator = m_list.iterator();
			while (iterator.hasNext()) {
				TopWindowData data = iterator.next();
				// Linear search compared with equals; returns the first match or null.
				if (data.view.equals(view)) {
					result = data;
					break;
				}
			}
		}
		return result;
	}

	private TopWindowData getDataByIndex(int index) {

		TopWindowData result = null;
		// Out-of-range indexes, including negatives, yield null.
		if (index > -1 && index < m_list.size()) {
			result = m_list.get(index);
		}
		return result;
	}
}
