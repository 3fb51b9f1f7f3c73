/*
 * Binds a list of ListItem to rows that show a title and an optional icon, and in drag mode lets
 * rows be reordered by dragging a handle or tapped. A touch on a row's move handle starts a drag
 * and stores that row's index in fromIndex. A drop on a row stores its index in toIndex and, if
 * the two differ, posts an update-category-config message with type 1 and both indices. A tap
 * posts the same message id with type 0 and the row's index. The listeners are single shared
 * instances, so the drop depends on the touch that began the drag having set fromIndex.
 */
package com.fenrotix.ufiselect;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;

import java.util.ArrayList;

public class CategoryListViewAdapter extends ArrayAdapter<ListItem>{
	public Context m_Context;
	
	/**
	 * The same list handed to the superclass; getView reads the item for each position from it.
	 */
	private ArrayList<ListItem> m_Objects = null;
	private LayoutInflater m_Inflater;
	private boolean m_ShowDisplayIcon = false;
	private boolean m_ShowCategoryIcon = false;
	private boolean m_EnableDropDrag = false;
	private int	m_Resource;
	/**
	 * Shared by every row: written when a drag starts and read by whichever row receives the drop.
	 */
	private int fromIndex;
	private int toIndex;
	public CategoryListViewAdapter(Context context, int resource, ArrayList<ListItem> objects) {
		super(context, resource, objects);
		m_Context = context;
		m_Objects = objects;
		m_Resource = resource;
		m_Inflater = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	
    /**
     * Built once per inflated row and stored as the tag of both the row and its move handle, so a
     * listener on either view can find the row's current position.
     */
    public class ViewHolder{
    	TextView title;
    	ImageView img;
    	ImageView move;
    	String uid;
    	int index;
    	View convertView;
    }
    
	
	/**
	 * Attached to the move handle, whose tag is the holder; the shadow is drawn from the whole
	 * row, and the handle view is passed as the drag's local state. Returning false leaves the
	 * touch to the handle's own handling.
	 */
	View.OnTouchListener touchListen = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ViewHolder holder = (ViewHolder)v.getTag();
			if (holder != null){
				DragShadow dragShadow = new DragShadow(holder.convertView);
				dragShadow.setScale(DragShadow.DEFAULT_CATEGORY_SCALE);
				v.startDrag(null,  dragShadow, v, 0);
				fromIndex = holder.index;
			}
			return false;
		}
	};
	
	/**
	 * A tap on a row posts type 0 with that row's index.
	 */
	View.OnClickListener clickListen = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder)v.getTag();
			if (holder != null){

				MessageEvent msg = new MessageEvent(MessageEvent.MSG_ID_UPDATE_CATEGORY_CONFIG);
				Bundle data = new Bundle();
				data.putInt("type", 0);
				data.putInt("index", holder.index);
				msg.setData(data);
				EventManager.postMsgEvent(msg);
			}
		}
	};
	
	View.OnLongClickListener longListen = new View.OnLongClickListener(){

		@Override
		public boolean onLongClick(View v) {
			ViewHolder holder = (ViewHolder)v.getTag();
			DragShadow dragShadow = new DragShadow(holder.convertView);
			v.startDrag(null, dragShadow, v, 0);
			fromIndex = holder.index;
			
			return true;
		}
	};

	/**
	 * Each row's drop handler highlights the row while a drag hovers over it; the end of the drag
	 * clears it, as a row dropped onto gets no exit. Returning true for every action, including
	 * the drag start, keeps the row receiving the later drag events.
	 */
	View.OnDragListener DropListener = new View.OnDragListener(){
		@Override
		public boolean onDrag(View v, DragEvent event) {
			// The row's tag is the holder set in getView, so holder.index is the row's position at
			// its last bind.
			ViewHolder holder = (ViewHolder)v.getTag();
			int dragEvent = event.getAction();
			switch(dragEvent){
				case DragEvent.ACTION_DRAG_ENTERED:
					v.setBackgroundColor(m_Context.getResources().getColor(R.color.rgb_204_204_204));
					break;
				case DragEvent.ACTION_DRAG_EXITED:
				case DragEvent.ACTION_DRAG_ENDED:
					v.setBackgroundColor(Color.TRANSPARENT);
					break;
				case DragEvent.ACTION_DROP:
					// Example: dragging row 2 onto row 5 posts from=2, to=5; dropping a row onto
					// itself posts nothing.
					toIndex = holder.index;
					if (toIndex != fromIndex){
						MessageEvent msg = new MessageEvent(MessageEvent.MSG_ID_UPDATE_CATEGORY_CONFIG);
						Bundle data = new Bundle();
						data.putInt("type", 1);
						data.putInt("from", fromIndex);
						data.putInt("to", toIndex);
						msg.setData(data);
						EventManager.postMsgEvent(msg);
					}
					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					break;
			}
			return true;
		}
	};
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		ListItem item = m_Objects.get(position);

		// Views are inflated and looked up only for a new row; a recycled row reuses the holder
		// kept in its tag.
		if (convertView == null){
			convertView = m_Inflater.inflate(m_Resource, parent, false);
			
			holder = new ViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.category_name);
			holder.img = (ImageView)convertView.findViewById(R.id.category_img);
			holder.move = (ImageView)convertView.findViewById(R.id.category_move);
			holder.index = position;
			holder.convertView = convertView;
			holder.uid = item.uid;
			// Tagging the handle lets touchListen find the holder from the handle view it
			// receives.
			if (holder != null && holder.move != null){
				holder.move.setTag(holder);
			}
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// A recycled row may now show a different position, so its index and uid are refreshed on
		// every bind.
		holder.index = position;
		holder.uid = item.uid;
		holder.title.setText(item.title);
		// The category icon wins when both flags are set; with neither set, the image is left as
		// it was, so a recycled row keeps its previous picture.
		if (m_ShowCategoryIcon){
			showCategoryIcon(holder.img, item.uid);
		}else if (m_ShowDisplayIcon){
			holder.img.setImageResource(R.drawable.btn_display);
		}
	
		// Listeners are set only while drag mode is on; turning the mode off hides the handle but
		// leaves listeners already set on a recycled row in place.
		if (m_EnableDropDrag){
			holder.index = position;
			holder.move.setVisibility(View.VISIBLE);
			holder.move.setOnTouchListener(touchListen);
			convertView.setOnDragListener(DropListener);
			convertView.setOnClickListener(clickListen);
		}else{
			holder.move.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	public void setDropDragMode(boolean enable){
		m_EnableDropDrag = enable;
	}
	
	public void setShowDisplayIcon(boolean show){
		m_ShowDisplayIcon = show;
	}
	
	public void setShowCategoryIcon(boolean show){
		m_ShowCategoryIcon = show;
	}
	
	/**
	 * Parses uid as a decimal integer, so a non-numeric uid throws NumberFormatException, while a
	 * null or empty uid leaves the image unchanged. The ids match the Categorys constants, with -4
	 * added; for example "5" sets the fashion icon. Ids with no case, such as 0, 7 or 10, leave
	 * the image unchanged.
	 */
	public void showCategoryIcon(ImageView view, String uid){
		if (uid != null && uid.length() > 0){
			int id = Integer.parseInt(uid);
			
			switch(id){
				case 1:
					view.setImageResource(R.drawable.ico_category_music);
					break;
				case 2:
					view.setImageResource(R.drawable.ico_category_comedy);
					break;
				case 3:
					view.setImageResource(R.drawable.ico_category_film);
					break;
				case 4:
					view.setImageResource(R.drawable.ico_category_game);
					break;
				case 5:
					view.setImageResource(R.drawable.ico_category_fashion);
					break;
				case 6:
					view.setImageResource(R.drawable.ico_category_television);
					break;
				case 8:
					view.setImageResource(R.drawable.ico_category_animation);
					break;
				case 9:
					view.setImageResource(R.drawable.ico_category_sports);
					break;
				case 11:
					view.setImageResource(R.drawable.ico_category_technology);
					break;
				case 12:
					view.setImageResource(R.drawable.ico_category_education);
					break;
				case 13:
					view.setImageResource(R.drawable.ico_category_cooking);
					break;
				case 15:
					view.setImageResource(R.drawable.ico_category_news);
					break;
				case 16:
					view.setImageResource(R.drawable.ico_category_lifestyle);
					break;
				case -1:
					view.setImageResource(R.drawable.ico_category_favorites);
					break;
				case -3:
					view.setImageResource(R.drawable.ico_category_follow);
					break;
				case -2:
					view.setImageResource(R.drawable.ico_category_friends);
					break;
				case -4:
					view.setImageResource(R.drawable.ico_category_watchlater);
					break;
				default:
					break;
			}
		}
	}
}
