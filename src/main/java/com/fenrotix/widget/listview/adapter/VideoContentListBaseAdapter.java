/*
 * Binds ListItem entries to recycled list rows that show a title, a duration text, a cover image
 * and playback progress. In edit mode each row also shows delete and move buttons. Delete removes
 * that row's item. Pressing move starts a drag from the row and records its position in m_From;
 * each row's drag listener records its own position in m_To, and a drop moves the item from m_From
 * to m_To. Both edits set m_DataChange, which nothing in this class resets. The adapter also holds
 * a next-page token that clear() discards.
 */
package com.fenrotix.widget.listview.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.fenrotix.common.Converter;
import com.fenrotix.ufiselect.DragShadow;
import com.fenrotix.ufiselect.R;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.volley.UfiVolley;

import java.util.ArrayList;
import java.util.List;

public class VideoContentListBaseAdapter extends ArrayAdapter<ListItem> {

	private Context m_Context;
	private LayoutInflater m_inflater;
	/**
	 * The same list object handed to the superclass; contains and updatePointByVID scan it
	 * directly.
	 */
	private List<ListItem> m_dataList;
	/**
	 * Adapter position of the row whose move button started the current drag.
	 */
	private int m_From;
	/**
	 * Adapter position of the row that last received a drag event; on drop this is the target.
	 */
	private int m_To;
	/**
	 * Set by delete and by a drop that moves an item, so callers can tell whether the user edited
	 * the list.
	 */
	private boolean m_DataChange = false;
	/**
	 * Paging token; null or empty means there is no further page.
	 */
	private String m_nextPage;

	/**
	 * Edit mode flag: controls whether the button row is shown and its listeners attached on the
	 * next bind.
	 */
	private boolean m_displayEditButtons;

	public VideoContentListBaseAdapter(Context context, ArrayList<ListItem> dataList) {
		super(context, 0, dataList);
		m_inflater = LayoutInflater.from(context);
		m_Context = context;
		m_dataList = dataList;
		m_displayEditButtons = false;
		m_nextPage = null;
	}

	@Override
	public void clear() {
		super.clear();
		// Resetting the token makes an emptied list start paging from the beginning.
		m_nextPage = null;
	}

	public List<ListItem> getDataList() {
		return m_dataList;
	}

	public boolean isDataChanged() {
		return m_DataChange;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		VideoContentListHolder viewHolder;

		// New rows are inflated once and their child views cached in the tag, so recycled rows
		// skip findViewById.
		if (convertView == null) {
			viewHolder = new VideoContentListHolder();
			convertView = m_inflater.inflate(R.layout.item_video_content, null);
			viewHolder.titleText = (TextView) convertView.findViewById(R.id.video_content_list_item_title_txt);
			viewHolder.timeText = (TextView) convertView.findViewById(R.id.video_content_list_item_time_txt);
			viewHolder.coverImage = (NetworkImageView) convertView.findViewById(R.id.video_content_list_item_network_image);
			viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.video_content_list_item_progress_bar);
			viewHolder.editLayout = (RelativeLayout) convertView.findViewById(R.id.video_content_list_item_edit_layout);
			viewHolder.deleteBtn = (Button) viewHolder.editLayout.findViewById(R.id.video_content_list_item_delete_btn);
			viewHolder.moveBtn = (Button) viewHolder.editLayout.findViewById(R.id.video_content_list_item_move_btn);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (VideoContentListHolder) convertView.getTag();
		}

		final ListItem data = getItem(position);

		viewHolder.titleText.setText(data.title);
		viewHolder.timeText.setText(Converter.convertDurationtoString(data.duration));

		viewHolder.coverImage.setImageUrl(data.imgUrl, UfiVolley.getImageLoader());
		viewHolder.coverImage.setErrorImageResId(R.drawable.broken);

		viewHolder.progressBar.setVisibility(View.VISIBLE);
		viewHolder.progressBar.setProgress(Converter.convertPlayProgressPercent(data.point, data.duration));

		// The button row's visibility follows edit mode, and the branch below keys off that
		// visibility.
		viewHolder.editLayout.setVisibility(m_displayEditButtons ? View.VISIBLE : View.GONE);
		if (viewHolder.editLayout.getVisibility() == View.VISIBLE) {

			// The listener captures this row's item, so a recycled row gets a new listener on
			// every bind; only the delete button's id triggers removal.
			View.OnClickListener clickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.video_content_list_item_delete_btn) {
						VideoContentListBaseAdapter.this.remove(data);
						VideoContentListBaseAdapter.this.m_DataChange = true;
					}
				}

			};

			viewHolder.deleteBtn.setOnClickListener(clickListener);
			// The move button starts drags, and the whole row becomes a drop target.
			viewHolder.moveBtn.setOnTouchListener(touchListen);
			convertView.setOnDragListener(DropListener);
		}
		else {
			viewHolder.deleteBtn.setOnClickListener(null);
			viewHolder.moveBtn.setOnClickListener(null);
		}

		// Progress shows only when both point and duration are positive, overriding the visibility
		// set above; for example point 0 hides the bar.
		if (data.point > 0 && data.duration > 0) {
			viewHolder.progressBar.setVisibility(View.VISIBLE);
			viewHolder.progressBar.setProgress(Converter.convertPlayProgressPercent(data.point, data.duration));
		}
		else {
			viewHolder.progressBar.setVisibility(View.GONE);
		}

		// INVISIBLE rather than GONE keeps the time text's space in the layout when duration is
		// zero or negative.
		if (0 >= data.duration) {
			viewHolder.timeText.setVisibility(View.INVISIBLE);
		}
		else {
			viewHolder.timeText.setVisibility(View.VISIBLE);
		}
		// The bound position lets the touch and drag listeners know which item this row shows.
		viewHolder.index = position;
		return convertView;
	}

	/**
	 * Linear scan by uid, stopping at the first match; a null vid matches nothing.
	 */
	public boolean contains(String vid) {

		boolean isExist = false;
		for (ListItem item : m_dataList) {
			if (item.uid.equals(vid)) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	/**
	 * Updates only the first item with a matching uid and refreshes the views; with no match
	 * nothing changes.
	 */
	public void updatePointByVID(String vid, int point, int duration) {

		for (ListItem item : m_dataList) {
			if (item.uid.equals(vid)) {
				item.point = point;
				item.duration = duration;
				notifyDataSetChanged();
				break;
			}
		}
	}

	public void displayEditButtons(boolean start) {

		// Views are refreshed only when the mode actually changes.
		if (m_displayEditButtons != start) {
			m_displayEditButtons = start;
			notifyDataSetChanged();
		}
	}

	private View.OnTouchListener touchListen = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// The move button sits two levels below the row view, whose tag holds the holder.
			View parentView = (View) v.getParent().getParent();
			VideoContentListHolder holder = (VideoContentListHolder) parentView.getTag();

			if (null != holder) {
				if (m_displayEditButtons) {
					m_From = holder.index;
					// The drag shadow is the whole row drawn at 90% scale, not just the button.
					DragShadow shadow = new DragShadow((View) v.getParent().getParent());

					shadow.setScale((float) 0.9);

					v.startDrag(null, shadow, null, 0);
				}
			}
			// Returning false leaves the touch unconsumed.
			return false;
		}
	};

	private View.OnDragListener DropListener = new View.OnDragListener() {

		public boolean onDrag(View v, DragEvent event) {

			// Returning true only in edit mode lets the row keep receiving the drag events that
			// follow.
			boolean result = false;
			VideoContentListHolder holder = (VideoContentListHolder) v.getTag();
			if (holder.editLayout.getVisibility() == View.VISIBLE) {
				result = true;
				// Updated on every event this row gets, so at drop it holds the receiving row's
				// position.
				m_To = holder.index;
				switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_STARTED:
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					v.setBackgroundColor(Color.TRANSPARENT);
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					// Highlights the row under the drag; exit and end restore a transparent
					// background.
					v.setBackgroundColor(m_Context.getResources().getColor(R.color.rgb_204_204_204));
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					v.setBackgroundColor(Color.TRANSPARENT);
					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					break;
				case DragEvent.ACTION_DROP:
					// Remove then insert; for example moving position 1 to 3 in A,B,C,D,E gives
					// A,C,D,E and then A,C,D,B,E.
					if (m_From != m_To) {
						ListItem item = VideoContentListBaseAdapter.this.getItem(m_From);
						VideoContentListBaseAdapter.this.remove(item);
						VideoContentListBaseAdapter.this.insert(item, m_To);
						m_DataChange = true;
					}
					break;
				default:
					break;
				}
			}
			return result;
		}
	};

	public void setNextPage(String nextPage) {
		m_nextPage = nextPage;
	}

	public String getNextPage() {
		return m_nextPage;
	}

	public boolean isHaveNextPage() {
		// A next page exists only when the token is non-null and non-empty.
		return null != m_nextPage && !m_nextPage.isEmpty();
	}

	/**
	 * Cached child views of one row plus the position it was last bound to.
	 */
	class VideoContentListHolder {
		NetworkImageView coverImage;
		TextView titleText;
		TextView timeText;
		ProgressBar progressBar;
		RelativeLayout editLayout;
		Button deleteBtn;
		Button moveBtn;

		int index;
	}
}
