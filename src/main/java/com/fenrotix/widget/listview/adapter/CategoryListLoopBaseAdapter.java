/*
 * Adapter for a horizontal category strip. With more than four items, it reports 90 times the real
 * count and maps each position back with modulo, so scrolling appears to wrap around;
 * getMiddleCount gives a start index in the middle third. With four or fewer items, positions are
 * real and the screen width is split evenly between them. The selected position and the holders,
 * in creation order, are kept for highlighting and width queries.
 */
package com.fenrotix.widget.listview.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenrotix.ufiselect.R;
import com.fenrotix.ufiselect.api.data.ListItem;

import java.util.ArrayList;
import java.util.List;

public class CategoryListLoopBaseAdapter extends ArrayAdapter<ListItem>
{
    private LayoutInflater m_inflater;
    /**
     * A holder is appended each time a view is inflated and is never removed, so indexes follow
     * creation order.
     */
    private List<CategoryListLoopHolder> m_viewHolderList;
    /**
     * A value of 0 or less disables the even width split.
     */
    private int m_halfOfScreenWidth;
    /**
     * In Java, -1 % n is -1, so no row is highlighted until setSelectedPosition is called.
     */
    private int m_selectedPosition;

    public CategoryListLoopBaseAdapter(Context context, List<ListItem> listData, int halfOfScreenWidth)
    {
        super(context, 0, listData);
        m_inflater = LayoutInflater.from(context);
        m_halfOfScreenWidth = halfOfScreenWidth;
        m_selectedPosition = -1;
        m_viewHolderList = new ArrayList<>();
    }

    @Override
    public int getCount()
    {
        // For example, 6 items report 6*3*30 = 540 positions, while 4 items report just 4.
        return super.getCount() > 4 ? super.getCount() * 3 * 30 : super.getCount();
    }

    public int getMiddleCount()
    {
        // For 6 items this is 540/3 = 180, a multiple of 6, so it maps to real item 0 at the start
        // of the middle third.
        return super.getCount() > 4 ? getCount()/3 : getCount();
    }

    @Override
    public ListItem getItem(int position)
    {
        return super.getItem(position % super.getCount());
    }

    @Override
    public long getItemId(int position)
    {
        return position % super.getCount();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CategoryListLoopHolder viewHolder;
        if(convertView == null)
        {
            viewHolder = new CategoryListLoopHolder();
            convertView = m_inflater.inflate(R.layout.item_fragment_category_loop_h_list, null);
            viewHolder.tvText = (TextView) convertView.findViewById(R.id.category_loop_h_list_item_title_txt);
            convertView.setTag(viewHolder);
            m_viewHolderList.add(viewHolder);
        }
        else
        {
            viewHolder = (CategoryListLoopHolder) convertView.getTag();
        }

        int realPosition = position % super.getCount();
        // The comparison uses modulo, so with 6 items, selecting 181 highlights every row showing
        // real item 1.
        if(m_selectedPosition % super.getCount() == realPosition) {
            convertView.setBackgroundResource(R.color.rgb_58_58_58);
        }else{
            convertView.setBackgroundResource(R.color.rgb_102_102_102);
        }

        viewHolder.tvText.setText(getItem(position).title);

        if(super.getCount() <= 4 && m_halfOfScreenWidth > 0){
            ViewGroup.LayoutParams params = viewHolder.tvText.getLayoutParams();
            // The layout params are changed in place; for example, half width 540 and 3 items make
            // each text 360 px wide.
            params.width = m_halfOfScreenWidth * 2 / super.getCount();
        }

        return convertView;
    }

    /**
     * position indexes holders in inflation order, not adapter position. It returns 0 when out of
     * range, and a measured width is 0 before layout.
     */
    public int getViewWidthByPosition(int position){
        int width = 0;

        if(position >= 0 && position < m_viewHolderList.size()){
            CategoryListLoopHolder viewHolder = m_viewHolderList.get(position);
            if(viewHolder != null){
                width = viewHolder.tvText.getMeasuredWidth();
            }
        }

        return width;
    }

    /**
     * Returns the real index from 0 to n-1, or -99 when the uid is empty or not found; a null uid
     * throws.
     */
    public int getPositionByItemUID(String uid){

        if(!uid.isEmpty()){
            for(int i = 0; i < super.getCount(); ++i){
                if(super.getItem(i).uid.equals(uid)){
                    return i;
                }
            }
        }

        return -99;
    }

    public void setSelectedPosition(int position){

        m_selectedPosition = position;
    }

    class CategoryListLoopHolder
    {
        TextView tvText;
    }
}
