/*
 * Holds the views of one content list row as public fields, so they are looked up once and reused
 * when the row is redrawn.
 */
package com.fenrotix.ufiselect;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

public class CategoryContentListHolder {
    public NetworkImageView m_NetworkTypeImage;
    public ImageView m_LocalTypeImage;
    public TextView titleText;
    public TextView likeText;
    public TextView countText;
    public View m_user_bookmark_like;
    public View hot;
    public ImageView m_HotImage;
    public ImageView m_OptionImage;
}
