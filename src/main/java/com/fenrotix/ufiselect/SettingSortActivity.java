/*
 * Reads the saved order from SmartDeviceEx and the side from the "setting" preferences, marks the
 * matching radio buttons, and writes each change back to the same store. onBackPressed rereads
 * both stores and compares them with the values captured in onCreate. A btn_back click and the
 * system back key both end there.
 */
package com.fenrotix.ufiselect;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.facebook.Session;
import com.facebook.SessionState;
import com.fenrotix.common.Debug;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.api.data.Order;

/**
 * Lets the user choose the list order and the side of the scroll bar. Each choice is saved as soon
 * as it is made. On leaving, the result tells the list screen what to refresh:
 * RESULT_UPDATE_SCROLL_WITH_DATA when the order changed, RESULT_UPDATE_SCROLL when only the side
 * did, RESULT_CANCELED when nothing changed.
 */
public class SettingSortActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	private static final String TAG = "SettingSortActivity";
	/**
	 * The order buttons and the order each one saves, in the same sequence.
	 */
	private static final int[] ORDER_BUTTON_IDS = { R.id.setting_sort_hot_list, R.id.setting_sort_update_time_desc,
			R.id.setting_sort_update_time_asc, R.id.setting_sort_title_desc, R.id.setting_sort_title_asc,
			R.id.setting_sort_video_count_desc, R.id.setting_sort_video_count_asc };
	/**
	 * ORDERS[i] is the order of ORDER_BUTTON_IDS[i], so a new order must go into both arrays at
	 * the same index.
	 */
	private static final String[] ORDERS = { Order.ORDER_HOT_LIST, Order.ORDER_UPDATE_TIME_DESC,
			Order.ORDER_UPDATE_TIME_ASC, Order.ORDER_TITLE_DESC, Order.ORDER_TITLE_ASC,
			Order.ORDER_VIDEO_COUNT_DESC, Order.ORDER_VIDEO_COUNT_ASC };
	private RadioGroup m_OrderGroup, m_ScrollbarGroup;
	/**
	 * The order and side in force when the screen opened, compared on leaving.
	 */
	private String m_OldOrder, m_OldScrollbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_sort);
		CustomActionBar ABar = new CustomActionBar(this, getActionBar(), R.layout.actionbar_only_back_title);
		ABar.setTitle(getString(R.string.setting_sort_title));
		ABar.show(this);

		m_OldOrder = SmartDeviceEx.getApiQueryOrder();
		// A missing preference reads as "left", the same default onBackPressed uses, so a first
		// visit without changes still returns RESULT_CANCELED.
		m_OldScrollbar = getSharedPreferences("setting", MODE_PRIVATE).getString("scrollbar", "left");
		Debug.d(TAG, "order:" + m_OldOrder + " scrollbar:" + m_OldScrollbar);

		m_OrderGroup = (RadioGroup) findViewById(R.id.setting_sort_order_group);
		// A saved order that is not in ORDERS, or is null, checks no button, and the group opens
		// with nothing selected.
		for (int i = 0; i < ORDERS.length; i++) {
			if (ORDERS[i].equals(m_OldOrder)) {
				m_OrderGroup.check(ORDER_BUTTON_IDS[i]);
			}
		}
		m_ScrollbarGroup = (RadioGroup) findViewById(R.id.setting_sort_scrollbar_group);
		// ScrollController treats every value but "left" as the right side.
		m_ScrollbarGroup.check(m_OldScrollbar.equals("left") ? R.id.setting_sort_scrollbar_left : R.id.setting_sort_scrollbar_right);

		// Set after the initial checks, so only the user's choices are saved.
		m_OrderGroup.setOnCheckedChangeListener(this);
		m_ScrollbarGroup.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == m_OrderGroup) {
			// Maps the checked id back to its order by index; an id not in the table saves
			// nothing.
			for (int i = 0; i < ORDER_BUTTON_IDS.length; i++) {
				if (ORDER_BUTTON_IDS[i] == checkedId) {
					Debug.d(TAG, "order:" + ORDERS[i]);
					SmartDeviceEx.updateClientApiQueryOrderConfig(this, ORDERS[i]);
				}
			}
		} else if (group == m_ScrollbarGroup) {
			// Any id other than the right button saves "left".
			String scrollbar = (checkedId == R.id.setting_sort_scrollbar_right) ? "right" : "left";
			Debug.d(TAG, "scrollbar:" + scrollbar);
			SharedPreferences.Editor editor = getSharedPreferences("setting", MODE_PRIVATE).edit();
			editor.putString("scrollbar", scrollbar);
			// commit writes before returning, so onBackPressed reads the new value.
			editor.commit();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Goes through onBackPressed so the result is set the same way as for the system back key.
		case R.id.btn_back:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Compares stored values, not the number of changes: switching left to right and back to
		// left ends equal to m_OldScrollbar and gives RESULT_CANCELED. When both the order and the
		// side changed, the order result wins.
		int result = RESULT_CANCELED;
		if (!SmartDeviceEx.getApiQueryOrder().equals(m_OldOrder)) {
			result = RESULT_UPDATE_SCROLL_WITH_DATA;
		} else if (!getSharedPreferences("setting", MODE_PRIVATE).getString("scrollbar", "left").equals(m_OldScrollbar)) {
			result = RESULT_UPDATE_SCROLL;
		}
		Debug.d(TAG, "result:" + result);
		// setResult comes before finish so the result reaches the caller.
		setResult(result);
		finish();
	}

	@Override
	protected void onSessionStateChange(Session session, SessionState state, Exception exception) {

	}

	@Override
	protected int getPageID() {
		return Pages.PAGE_SETTING_SORT;
	}

	@Override
	protected boolean isFacebookEnabled() {
		return false;
	}
}
