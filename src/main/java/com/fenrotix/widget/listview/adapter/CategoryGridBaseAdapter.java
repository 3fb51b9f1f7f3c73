/*
 * Shows category ListItems as grid tiles. In onlyWording mode each tile is centred text; otherwise
 * it has a left-aligned title and an icon looked up by the item's uid. The tile whose uid equals
 * the current uid gets a highlight background, and all others get the plain background.
 * setCurrentUID only stores the uid, and tiles change the next time getView binds them.
 */
package com.fenrotix.widget.listview.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrotix.ufiselect.Categorys;
import com.fenrotix.ufiselect.R;
import com.fenrotix.ufiselect.api.data.ListItem;

import java.util.List;

public class CategoryGridBaseAdapter extends ArrayAdapter<ListItem> {

    private LayoutInflater m_inflater;
    private String m_currentUID;
    /**
     * When true, the icon is hidden and the title is centred.
     */
    private boolean m_onlyWording;

    public CategoryGridBaseAdapter(Context context, List<ListItem> gridData, boolean onlyWording) {
        super(context, 0, gridData);
        m_inflater = LayoutInflater.from(context);
        m_onlyWording = onlyWording;
        // The empty string matches no tile unless an item's uid is itself empty.
        m_currentUID = "";
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CategoryGridDataHolder viewHolder;
        if(convertView == null)
        {
            viewHolder = new CategoryGridDataHolder();
            convertView = m_inflater.inflate(R.layout.item_category_gridview, null);
            viewHolder.icon= (ImageView) convertView.findViewById(R.id.category_grid_icon);
            viewHolder.title= (TextView) convertView.findViewById(R.id.category_grid_title);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (CategoryGridDataHolder)convertView.getTag();
        }

        ListItem data = getItem(position);

        if(!m_onlyWording) {
            // The uid is parsed with Integer.valueOf before the lookup, so a non-numeric uid
            // throws NumberFormatException.
            viewHolder.icon.setImageResource(Categorys.ICONS_RES_ID.get(Integer.valueOf(data.uid)));
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        } else {
            viewHolder.icon.setVisibility(View.GONE);
            viewHolder.title.setGravity(Gravity.CENTER);
        }

        viewHolder.title.setText(data.title);

        // data.uid must not be null. The title is white in both cases; only the background
        // differs.
        if(data.uid.equals(m_currentUID)){
            convertView.setBackgroundResource(R.color.rgb_175_30_35);
            viewHolder.title.setTextColor(Color.WHITE);
        }else{
            convertView.setBackgroundResource(R.color.rgb_58_58_58);
            viewHolder.title.setTextColor(Color.WHITE);
        }

        return convertView;
    }

    public void setCurrentUID(String currentUID){
        m_currentUID = currentUID;
    }

    /**
     * Stored as the view tag so recycled tiles skip findViewById.
     */
    class CategoryGridDataHolder {
        TextView title;
        ImageView icon;
    }
}
