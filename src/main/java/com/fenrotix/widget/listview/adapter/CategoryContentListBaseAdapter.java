/*
 * Adapter that renders content rows for bookmark, playlist and tag ListItems using a recycled view
 * holder. Each bind shows the title, a count chosen by the current API sort order (capped at 999)
 * and the like count. Avatar and option-button visibility vary with the item type. When the last
 * row is bound, it posts an event so a listener can load more. The next-page token is stored here
 * by the caller and reset by clear().
 */
package com.fenrotix.widget.listview.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.BaseActivity;
import com.fenrotix.ufiselect.CategoryContentListHolder;
import com.fenrotix.ufiselect.R;
import com.fenrotix.ufiselect.UserInfoActivity;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;
import com.fenrotix.ufiselect.facebook.FbUtil;
import com.fenrotix.ufiselect.volley.UfiVolley;

import java.util.ArrayList;
import java.util.List;

public class CategoryContentListBaseAdapter extends ArrayAdapter<ListItem> {

    private LayoutInflater m_inflater;
    /**
     * The same list is passed to the ArrayAdapter superclass, so getDataList exposes the list that
     * add/clear change.
     */
    private ArrayList<ListItem> m_listData;
    public Context m_context;
    private View.OnClickListener m_listener;
    /**
     * A null or empty token means there are no more pages.
     */
    private String m_nextPage;

    public CategoryContentListBaseAdapter(Context context, ArrayList<ListItem> data) {
        super(context, 0, data);
        m_inflater = LayoutInflater.from(context);
        m_context = context;
        m_listData = data;
    }

    public void clear() {
        super.clear();
        // The token is dropped together with the data so an old token is not used for a new list.
        m_nextPage = null;
    }

    public void setOnClickListener(View.OnClickListener listener){
        m_listener = listener;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CategoryContentListHolder viewHolder;
        final ListItem data = getItem(position);

        if(convertView == null)
        {
            viewHolder = new CategoryContentListHolder();
            convertView = m_inflater.inflate(R.layout.item_fragment_category_content_list, null);
            viewHolder.titleText = (TextView) convertView.findViewById(R.id.category_content_list_item_title_txt);
            viewHolder.countText = (TextView) convertView.findViewById(R.id.category_content_list_item_count_txt);
            viewHolder.likeText = (TextView) convertView.findViewById(R.id.category_content_list_item_like_txt);
            viewHolder.hot = convertView.findViewById(R.id.category_content_list_item_hot);
            viewHolder.m_HotImage = (ImageView)convertView.findViewById(R.id.first_viewpage_image);
            viewHolder.m_user_bookmark_like = convertView.findViewById(R.id.user_bookmark_like);
            viewHolder.m_NetworkTypeImage = (NetworkImageView)convertView.findViewById(R.id.item_user_type_head_img);
            viewHolder.m_LocalTypeImage = (ImageView)convertView.findViewById(R.id.item_user_type_local_head_img);
            viewHolder.m_OptionImage = (ImageView)convertView.findViewById(R.id.item_category_option);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (CategoryContentListHolder)convertView.getTag();
        }

        // the option button's id carries the item position for the click listener
        viewHolder.m_OptionImage.setId(position);
        viewHolder.titleText.setText(data.title);

        int count = getCountOfTheSortOrder(data);
        // Above 999, a fixed string resource is shown instead of the number; for example, 999
        // shows "999" and 1000 shows the resource text.
        if(count>999) {
            viewHolder.countText.setText(R.string.count_more_than_999);
        } else {
            viewHolder.countText.setText(String.valueOf(count));
        }

        // The icon follows the same sort order used to pick the count, so the two stay consistent.
        changeCountIcon(viewHolder.m_HotImage);

        int likeCount = data.likeCount;
        if(likeCount>999) {
            viewHolder.likeText.setText(R.string.count_more_than_999);
        } else {
            viewHolder.likeText.setText(String.valueOf(likeCount));
        }

        viewHolder.hot.setVisibility(data.hot == 1 ? View.VISIBLE : View.GONE);

        // This fires on every bind of the last row, including rebinding while scrolling, so the
        // receiver can get the same position more than once.
        if(position == getCount() - 1){
            MessageEvent msgEvent = new MessageEvent(MessageEvent.MSG_ID_LISTVIEW_UPDATE_NEXT_PAGE);
            msgEvent.putIntExtra("position", position);
            EventManager.postMsgEvent(msgEvent);
        }

        // Only these three types set the avatar and option views; a row of any other type keeps
        // whatever visibility and images its recycled view last had.
        if(data.type == ListItem.ITEM_TYPE_BOOKMARK){

            viewHolder.m_user_bookmark_like.setVisibility(View.VISIBLE);
            // Each bookmark bind calls getImageLoader, which also clears the Volley response
            // cache.
            viewHolder.m_NetworkTypeImage.setImageUrl(FbUtil.getUserThumbnail(data.fbId), UfiVolley.getImageLoader());
            viewHolder.m_NetworkTypeImage.setDefaultImageResId(R.drawable.avatar_nobody);
            viewHolder.m_NetworkTypeImage.setVisibility(View.VISIBLE);
            viewHolder.m_LocalTypeImage.setVisibility(View.INVISIBLE);
            viewHolder.m_OptionImage.setVisibility(View.VISIBLE);
            // A new listener is attached on each bind; m_context must be an Activity because of
            // the cast in onClick.
            viewHolder.m_NetworkTypeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(m_context, UserInfoActivity.class);
                    intent.putExtra("user_id", data.owner);
                    ((Activity)m_context).startActivityForResult(intent, BaseActivity.REQUEST_NEXT_PAGE);
                }
            });
        }else if(data.type == ListItem.ITEM_TYPE_PLAYLIST){

            // The NetworkImageView keeps its previous URL and listener, only hidden.
            viewHolder.m_NetworkTypeImage.setVisibility(View.INVISIBLE);
            viewHolder.m_LocalTypeImage.setImageResource(R.drawable.avatar_youtube);
            viewHolder.m_LocalTypeImage.setVisibility(View.VISIBLE);
            viewHolder.m_user_bookmark_like.setVisibility(View.VISIBLE);
            viewHolder.m_OptionImage.setVisibility(View.VISIBLE);

        }else if(data.type == ListItem.ITEM_TYPE_TAG){
            viewHolder.m_NetworkTypeImage.setVisibility(View.INVISIBLE);
            viewHolder.m_LocalTypeImage.setImageResource(R.drawable.avatar_tag);
            viewHolder.m_LocalTypeImage.setVisibility(View.VISIBLE);
            viewHolder.m_user_bookmark_like.setVisibility(View.GONE);
            viewHolder.m_OptionImage.setVisibility(View.GONE);

        }

        // A null listener leaves any listener already on a recycled option view in place.
        if(m_listener != null){
            viewHolder.m_OptionImage.setOnClickListener(m_listener);
        }

        return convertView;
    }

    public List<ListItem> getDataList(){
        return m_listData;
    }

    /**
     * The order "hotList" selects hotCount, and any other order selects videoCount; null data
     * gives 0.
     */
    private int getCountOfTheSortOrder(ListItem data){
        int count = 0;

        if(data != null){
            String order = SmartDeviceEx.getApiQueryOrder();
            if("hotList".equals(order)){
                count =  data.hotCount;
            }else{
                count =  data.videoCount;
            }
        }

        return count;
    }

    private void changeCountIcon(ImageView imageView){
        if(imageView != null){
            String order = SmartDeviceEx.getApiQueryOrder();
            if("hotList".equals(order)){
                imageView.setImageResource(R.drawable.ico_popular_s);
            }else{
                imageView.setImageResource(R.drawable.ico_amount_s);
            }
        }
    }


    public void setNextPage(String nextPage){
        m_nextPage = nextPage;
    }

    public String getNextPage(){
        return m_nextPage;
    }

    public boolean isHaveNextPage(){
        // Requires a token that is both non-null and non-empty.
        return m_nextPage != null && !m_nextPage.isEmpty();
    }
}
