/*
 * Shows adapter items in a row that scrolls sideways, with only the visible items as children. The
 * GestureDetector's scroll and fling handlers only move m_nextX or start the Scroller, then
 * request a layout. onLayout clamps the offset, removes items that have left the screen, adds
 * items on both sides and places them. While the Scroller runs, each layout posts the next, so an
 * animation is a chain of layouts. Views taken off are kept in m_recycled and passed to the
 * adapter's getView as convert views.
 */
package com.fenrotix.widget.listview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.fenrotix.common.Debug;

import java.util.LinkedList;

/**
 * An adapter view whose items sit side by side and scroll horizontally. Only the items on screen
 * are children; items that scroll off are handed back to the adapter as convert views.
 * Positions are in pixels from the left edge of item 0.
 */
public class HorizontalListView extends AdapterView<ListAdapter>
{
    private static final String TAG = "HorizontalListView";

    public interface OnFinalXFinishedListener
    {
        void onFinalOffsetXFinished();
    }

    private ListAdapter m_adapter;
    private OnFinalXFinishedListener m_finalXFinishedListener;
    private Scroller m_scroller;
    private GestureDetector m_gesture;
    /**
     * poll gives null when this list is empty, so the adapter then makes a new view.
     */
    private LinkedList<View> m_recycled = new LinkedList<View>();
    /** Offset shown now, and the one the next layout moves to. */
    private int m_currentX;
    private int m_nextX;
    /** Largest offset; unknown until the last item has been laid out. */
    private int m_maxX = Integer.MAX_VALUE;
    /** Adapter position of the first child and its left edge as an offset. */
    private int m_firstPosition;
    /**
     * m_firstLeft is the sum of the measured widths of the items before m_firstPosition, as they
     * were seen while scrolling.
     */
    private int m_firstLeft;
    /**
     * Set by setFinalX and cleared in the layout where the scroll ends, so the listener fires once
     * for each call.
     */
    private boolean m_finalXPending = false;

    private DataSetObserver m_dataObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            // Rebinds the items on screen at the same offset.
            recycleAllChildren();
            m_maxX = Integer.MAX_VALUE;
            // If the data shrank below the first shown item, filling starts again from item 0
            // while m_nextX is kept. fillRight then skips forward and pulls the offset back once
            // it finds the end.
            if (m_firstPosition >= m_adapter.getCount())
            {
                m_firstPosition = 0;
                m_firstLeft = 0;
            }
            requestLayout();
        }

        @Override
        public void onInvalidated()
        {
            // Invalidated data starts over at offset 0 with nothing to reuse.
            reset();
            requestLayout();
        }
    };

    private Runnable m_requestLayout = new Runnable()
    {
        @Override
        public void run()
        {
            requestLayout();
        }
    };

    private Runnable m_notifyFinalX = new Runnable()
    {
        @Override
        public void run()
        {
            if (m_finalXFinishedListener != null)
            {
                m_finalXFinishedListener.onFinalOffsetXFinished();
            }
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_scroller = new Scroller(context);
        m_gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // A touch stops any fling, so the finger holds the list where it is.
                m_scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                getParent().requestDisallowInterceptTouchEvent(true);
                // distanceX is positive when the finger moves left, so the offset grows and the
                // items move left.
                m_nextX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                // Velocity is negated because a leftward fling has negative speed but must raise
                // the offset. The end is bounded to 0..m_maxX, which is still Integer.MAX_VALUE
                // until the last item has been seen.
                m_scroller.fling(m_nextX, 0, (int) -velocityX, 0, 0, m_maxX, 0, 0);
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                // Finds the child under the tap by its laid-out edges. Child i holds adapter
                // position m_firstPosition + i.
                for (int i = 0; i < getChildCount(); i++)
                {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight())
                    {
                        int position = m_firstPosition + i;
                        performItemClick(child, position, m_adapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter()
    {
        return m_adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        if (m_adapter != null)
        {
            // The old adapter's changes must no longer reach this view.
            m_adapter.unregisterDataSetObserver(m_dataObserver);
        }
        m_adapter = adapter;
        if (m_adapter != null)
        {
            m_adapter.registerDataSetObserver(m_dataObserver);
        }
        // Offsets and positions from the old adapter mean nothing for the new one.
        reset();
        requestLayout();
    }

    @Override
    public View getSelectedView()
    {
        // This view keeps no selection; the adapter marks the chosen item itself.
        return null;
    }

    @Override
    public void setSelection(int position)
    {
    }

    public void setOnFinalXFinishedListener(OnFinalXFinishedListener listener)
    {
        m_finalXFinishedListener = listener;
    }

    /**
     * Scrolls smoothly to offset x (clamped to the list's length), then calls the
     * OnFinalXFinishedListener.
     */
    public void setFinalX(int x)
    {
        Debug.d(TAG, "setFinalX:" + x);
        m_scroller.forceFinished(true);
        // The scroll runs from the offset the next layout would use; clamping happens in onLayout.
        // For example, from 300 to 1000 starts a scroll of +700.
        m_scroller.startScroll(m_nextX, 0, x - m_nextX, 0);
        m_finalXPending = true;
        requestLayout();
    }

    private void reset()
    {
        recycleAllChildren();
        // Clearing right after recycling also drops the old children, so no view bound by another
        // adapter is reused.
        m_recycled.clear();
        m_scroller.forceFinished(true);
        m_currentX = 0;
        m_nextX = 0;
        m_maxX = Integer.MAX_VALUE;
        m_firstPosition = 0;
        m_firstLeft = 0;
    }

    private void recycleAllChildren()
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            m_recycled.add(getChildAt(i));
        }
        // The in-layout removal requests no layout itself, so callers request one afterwards.
        removeAllViewsInLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return m_gesture.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The superclass sets both sizes from the specs; only the height may be replaced below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Without a fixed height, the list is as tall as its first item.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && m_adapter != null && m_adapter.getCount() > 0)
        {
            // Item 0 is bound, using a recycled view if there is one, and measured without limits.
            // Since it is not a child, the view goes back to the recycle list.
            View child = m_adapter.getView(0, m_recycled.poll(), this);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            m_recycled.add(child);
            int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
            {
                // Example: an item 48 px tall with padding of 8 and 8 under an AT_MOST limit of 50
                // gives min(64, 50) = 50.
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if (m_adapter == null)
        {
            return;
        }

        if (m_scroller.computeScrollOffset())
        {
            // While the Scroller runs, it decides the offset for this frame over any drag.
            m_nextX = m_scroller.getCurrX();
        }
        if (m_nextX < 0)
        {
            // Past either end the offset stops there, and any animation ends with it.
            m_nextX = 0;
            m_scroller.forceFinished(true);
        }
        if (m_nextX > m_maxX)
        {
            m_nextX = m_maxX;
            m_scroller.forceFinished(true);
        }
        m_currentX = m_nextX;

        // The order matters. Removal first keeps m_firstLeft matching the first child. fillLeft
        // inserts at index 0 and fillRight appends. positionItems then places children from
        // m_firstLeft.
        removeNonVisibleItems();
        fillLeft();
        fillRight();
        positionItems();

        if (!m_scroller.isFinished())
        {
            // The next animation step is posted, so it runs as a later layout and not inside this
            // one.
            post(m_requestLayout);
        }
        else if (m_finalXPending)
        {
            m_finalXPending = false;
            // Posted, so a listener that changes the adapter's data does not do it mid-layout.
            post(m_notifyFinalX);
        }
    }

    private void removeNonVisibleItems()
    {
        View child = getChildAt(0);
        // Drops items whose right edge is at or before the offset. Example: m_firstLeft 0, widths
        // of 100 and m_currentX 250 remove items 0 and 1, leaving m_firstLeft 200 and
        // m_firstPosition 2.
        while (child != null && m_firstLeft + child.getMeasuredWidth() <= m_currentX)
        {
            m_firstLeft += child.getMeasuredWidth();
            m_firstPosition++;
            m_recycled.add(child);
            removeViewInLayout(child);
            child = getChildAt(0);
        }

        child = getChildAt(getChildCount() - 1);
        // Drops trailing items whose left edge is at or past the right end of the visible range.
        while (child != null && getLastRight() - child.getMeasuredWidth() >= m_currentX + getWidth())
        {
            m_recycled.add(child);
            removeViewInLayout(child);
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void fillLeft()
    {
        // Adds earlier items at the front while the first item's left edge is still right of the
        // offset.
        while (m_firstLeft > m_currentX && m_firstPosition > 0)
        {
            View child = obtainItem(m_firstPosition - 1, 0);
            m_firstPosition--;
            m_firstLeft -= child.getMeasuredWidth();
            // After a long jump back, drop items that end up past the right edge.
            View last = getChildAt(getChildCount() - 1);
            if (getLastRight() - last.getMeasuredWidth() >= m_currentX + getWidth())
            {
                m_recycled.add(last);
                removeViewInLayout(last);
            }
        }
    }

    private void fillRight()
    {
        // The next item to add follows the last child, and its left edge is the last child's right
        // edge.
        int position = m_firstPosition + getChildCount();
        int right = getLastRight();
        while (right < m_currentX + getWidth() && position < m_adapter.getCount())
        {
            View child = obtainItem(position, -1);
            // A lone child that still ends before the offset is recycled at once. A long jump
            // forward therefore walks through the items reusing one view, instead of keeping them
            // all.
            if (getChildCount() == 1 && right + child.getMeasuredWidth() <= m_currentX)
            {
                // After a long jump forward, items before the offset are skipped.
                m_firstPosition++;
                m_firstLeft += child.getMeasuredWidth();
                m_recycled.add(child);
                removeViewInLayout(child);
            }
            right += child.getMeasuredWidth();
            position++;
        }

        if (position == m_adapter.getCount())
        {
            // Reaching the end fixes the largest offset as the total width less the view width.
            // Example: 10 items of 100 px in a 400 px view give 600, and a row narrower than the
            // view gives 0.
            m_maxX = Math.max(0, right - getWidth());
            if (m_currentX > m_maxX)
            {
                // The end of the list was found past the offset: move back to it.
                m_nextX = m_maxX;
                post(m_requestLayout);
            }
        }
    }

    private int getLastRight()
    {
        // Returns the offset of the last child's right edge, or m_firstLeft when there are no
        // children.
        int right = m_firstLeft;
        for (int i = 0; i < getChildCount(); i++)
        {
            right += getChildAt(i).getMeasuredWidth();
        }
        return right;
    }

    private View obtainItem(int position, int index)
    {
        // index is where the view goes among the children: 0 for the front, -1 to append.
        View child = m_adapter.getView(position, m_recycled.poll(), this);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null)
        {
            // Views without layout params take the full height and their own width.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, index, params, true);
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // A fixed width is used exactly, while WRAP_CONTENT and MATCH_PARENT (negative values) let
        // the item pick its width. The height is always the view's inner height.
        child.measure(params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return child;
    }

    private void positionItems()
    {
        // Turns the first item's offset into view coordinates. For example, m_firstLeft 200,
        // m_currentX 250 and padding 10 put it at x -40.
        int left = m_firstLeft - m_currentX + getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            child.layout(left, getPaddingTop(), left + width, getPaddingTop() + child.getMeasuredHeight());
            left += width;
        }
    }
}
