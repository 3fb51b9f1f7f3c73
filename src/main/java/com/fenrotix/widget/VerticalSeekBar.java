/*
 * Turns the platform SeekBar upright. Measuring and size changes hand the superclass width and
 * height swapped, so it lays out a horizontal bar as long as the view is tall. onDraw rotates the
 * canvas to stand that bar up. onTouchEvent replaces the superclass touch handling: it maps the
 * finger's y position to progress and reports drag start and stop to the listener kept here.
 */
package com.fenrotix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned upright: progress 0 is at the top and the maximum at the bottom. The bar is
 * laid out and drawn with width and height swapped, and drags are mapped from the y axis.
 */
public class VerticalSeekBar extends SeekBar
{
    private OnSeekBarChangeListener m_listener;

    public VerticalSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener)
    {
        // Kept here too, because the touch handling below reports the start and end of a drag.
        m_listener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Measures as a horizontal bar, with the parent's height limit used as the width limit,
        // then swaps the result so the bar's length runs down the view.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Passes the swapped size on, so the superclass places its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        // The horizontal bar's left end lands at the top.
        canvas.rotate(90);
        // After the clockwise rotation the bar would lie left of the view. Moving by the view's
        // width puts drawing y from 0 to getWidth onto screen x from the right edge to the left.
        canvas.translate(0, -getWidth());
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress)
    {
        super.setProgress(progress);
        // Places the thumb again, which the swapped size would otherwise leave where it was.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled())
        {
            // A disabled bar consumes nothing, so the touch goes on to the parent.
            return false;
        }

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the vertical drag as its own scroll.
                getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                if (m_listener != null)
                {
                    m_listener.onStartTrackingTouch(this);
                }
                // fall through: the touch point also sets the progress
            case MotionEvent.ACTION_MOVE:
                // The drawn bar's left and right padding run along the screen's y axis.
                int track = getHeight() - getPaddingLeft() - getPaddingRight();
                // Guards against dividing by zero before the first layout, or when the padding
                // fills the view.
                if (track > 0)
                {
                    // Example: getMax 100, height 220 and 10 px padding at each end give a track
                    // of 200. A touch at y 110 gives 100*(110-10)/200 = 50. A touch above the
                    // track gives a negative value, which setProgress clamps to 0.
                    setProgress((int) (getMax() * (event.getY() - getPaddingLeft()) / track));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (m_listener != null)
                {
                    m_listener.onStopTrackingTouch(this);
                }
                break;
        }
        // While the bar is enabled, every event is consumed, including actions the switch does not
        // handle.
        return true;
    }
}
