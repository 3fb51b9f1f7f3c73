/*
 * Lets a list be shown whole inside a scrolling parent. setExpanded stores a flag and requests a
 * layout. onMeasure then replaces the parent's height limit with a huge AT_MOST one, so the list
 * reports the height of all its rows instead of scrolling.
 */
package com.fenrotix.widget.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that, once expanded, measures to the full height of all its rows (header and footer
 * views included), so it can sit inside a ScrollView.
 */
public class ExpandableHeightListView extends ListView
{
    private boolean m_expanded = false;

    public ExpandableHeightListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded)
    {
        m_expanded = expanded;
        // The flag takes effect only in onMeasure, so a new layout must be requested for the
        // change to show.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (m_expanded)
        {
            // The largest size a MeasureSpec holds; AT_MOST makes ListView add up every row.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        // Width is never changed, and when not expanded the height spec reaches ListView exactly
        // as the parent gave it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
