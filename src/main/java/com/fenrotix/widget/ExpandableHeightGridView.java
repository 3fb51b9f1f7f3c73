/*
 * Lets a grid be shown whole inside a scrolling parent. setExpanded stores a flag and asks for a
 * new layout. While the flag is set, onMeasure swaps the parent's height limit for a very large
 * AT_MOST one.
 */
package com.fenrotix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, once expanded, measures to the full height of all its rows, so it can sit
 * inside a ScrollView.
 */
public class ExpandableHeightGridView extends GridView
{
    private boolean m_expanded = false;

    public ExpandableHeightGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded)
    {
        m_expanded = expanded;
        // The flag is read only in onMeasure, so without this call the new mode would wait for
        // some unrelated layout.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (m_expanded)
        {
            // The largest size a MeasureSpec holds; AT_MOST makes GridView add up every row.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        // Width always passes through unchanged, and when not expanded the parent's height spec is
        // used as given.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
