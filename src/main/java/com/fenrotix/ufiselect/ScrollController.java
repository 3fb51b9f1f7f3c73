/*
 * Ties a vertical seek bar beside a list to the list's scroll position, and shows an icon for the
 * current query sort order. init chooses the left or right scroll panel from the "scrollbar"
 * preference, wires the seek bar and sort-setup button, and sets the sort icon.
 * setControlledListView supplies the list that both listeners read. List scrolling moves the bar,
 * and dragging the bar scrolls the list, with isStartTracking keeping each from feeding back into
 * the other.
 */
package com.fenrotix.ufiselect;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.fenrotix.common.Debug;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.widget.VerticalSeekBar;

public class ScrollController
{
	private static final String TAG = "ScrollController";
	private Activity m_activity;
	private View m_parent_view;
	private ListView m_listview;
	private View m_scroll_view;
	private VerticalSeekBar m_scroll;
	private ImageView m_sort_type;
	private ImageView m_sort_setup;
	private String m_order;
	/**
	 * True from the start of a drag until the list is idle again, which stops onScroll from
	 * overwriting the bar the user is moving.
	 */
	private boolean isStartTracking = false;
	/**
	 * Set when a drag ends while the list is still moving, so onScrollStateChanged clears
	 * isStartTracking once the list reports idle.
	 */
	private boolean isRequestStopTracking = false;
	private int m_scroll_state = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	private AbsListView.OnScrollListener m_OnScrollListener = new AbsListView.OnScrollListener()
	{

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			Debug.d(TAG, "onScrollStateChanged:" + scrollState);
			m_scroll_state = scrollState;
			if (isRequestStopTracking)
			{
				if (m_scroll_state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					isStartTracking = false;
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// Example: max 100, 50 items, 10 visible, first visible 20 gives 100*20/40 = 50. When
			// every item fits (total not above visible), progress stays 0, which also avoids
			// dividing by zero.
			if (totalItemCount != 0 && !isStartTracking)
			{
				int progress = 0;
				if ((totalItemCount - visibleItemCount) > 0)
				{
					progress = (m_scroll.getMax() * firstVisibleItem) / (totalItemCount - visibleItemCount);
				}
				m_scroll.setProgress(progress);
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener m_OnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (isStartTracking)
			{
				// Example: 50 items, progress 50 of max 100 gives position 25, which is scrolled
				// to sit half the list's height below its top.
				int position = (m_listview.getCount() * progress / seekBar.getMax());
				Debug.d(TAG, "position:" + position);
				m_listview.smoothScrollToPositionFromTop(position, m_listview.getHeight() / 2);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			isStartTracking = true;
			isRequestStopTracking = false;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// If the list is already idle, tracking ends now; otherwise it ends later in
			// onScrollStateChanged.
			if (m_scroll_state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			{
				isStartTracking = false;
				isRequestStopTracking = false;
			}
			else
			{
				// 列表仍在捲動，待停止後再結束追蹤
				isRequestStopTracking = true;
			}
		}
	};

	public ScrollController(Activity activity, View parent)
	{
		m_activity = activity;
		m_parent_view = parent;
		init();
	}

	private void init()
	{
		View left_scroll = m_parent_view.findViewById(R.id.scroll_left);
		View right_scroll = m_parent_view.findViewById(R.id.scroll_right);
		SharedPreferences share = m_activity.getSharedPreferences("setting", m_activity.MODE_PRIVATE);
		// Any stored value other than "left" selects the right panel.
		String align = share.getString("scrollbar", "left");
		m_order = SmartDeviceEx.getApiQueryOrder();

		// With both panels present, the preference picks one and hides the other. With only one
		// present, it is used whatever the preference says. With neither present, m_scroll_view
		// stays unset and nothing is wired.
		if (!(left_scroll == null || right_scroll == null))
		{
			if (align.equals("left"))
			{
				right_scroll.setVisibility(View.GONE);
				m_scroll_view = left_scroll;
			} else
			{
				left_scroll.setVisibility(View.GONE);
				m_scroll_view = right_scroll;
			}
		} else if (left_scroll != null)
		{
			m_scroll_view = left_scroll;
		} else if (right_scroll != null)
		{
			m_scroll_view = right_scroll;
		}

		if (m_scroll_view != null)
		{
			// Set visible explicitly because a rerun through updateSetting may pick a panel that
			// an earlier run hid.
			m_scroll_view.setVisibility(View.VISIBLE);

			m_scroll = (VerticalSeekBar) m_scroll_view.findViewById(R.id.scroll_scroll);
			m_sort_type = (ImageView) m_scroll_view.findViewById(R.id.scroll_view);
			m_sort_setup = (ImageView) m_scroll_view.findViewById(R.id.scroll_setup);

			if (m_scroll != null)
			{
				m_scroll.setOnSeekBarChangeListener(m_OnSeekBarChangeListener);
			}

			if (m_sort_setup != null)
			{
				m_sort_setup.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Intent intent = new Intent(m_activity, SettingSortActivity.class);
						m_activity.startActivityForResult(intent, BaseActivity.REQUEST_NEXT_PAGE);
					}
				});
			}

			if (m_sort_type != null)
			{
				// "hotList" maps to the popular icon, update-time orders to the time icon and
				// video-count orders to the amount icon; any other order string shows the name
				// icon.
				if (m_order.equals("hotList"))
				{
					m_sort_type.setImageResource(R.drawable.ico_seq_popular);
				} else if (m_order.equals("updateTimeAsc") || m_order.equals("updateTimeDesc"))
				{
					m_sort_type.setImageResource(R.drawable.ico_seq_time);
				} else if (m_order.equals("videoCountAsc") || m_order.equals("videoCountDesc"))
				{
					m_sort_type.setImageResource(R.drawable.ico_seq_amount);
				} else
				{
					m_sort_type.setImageResource(R.drawable.ico_seq_name);
				}
			}
		}
	}

	/**
	 * Rereads the scrollbar side and query order by running init again, which re-registers
	 * listeners on the chosen views.
	 */
	public void updateSetting()
	{
		init();
	}

	public String getOrder()
	{
		return m_order;
	}
	
	public boolean isSortHot()
	{
		return m_order.equals("hotList");
	}	

	/**
	 * Replaces the list's scroll listener and turns off its built-in scrollbar, since the seek bar
	 * stands in for it.
	 */
	public void setControlledListView(ListView listview)
	{
		m_listview = listview;
		m_listview.setOnScrollListener(m_OnScrollListener);
		m_listview.setVerticalScrollBarEnabled(false);
	}

}
