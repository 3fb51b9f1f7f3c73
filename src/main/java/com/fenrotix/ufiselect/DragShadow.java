/*
 * Builds a drag shadow that fills with dark grey, then draws the dragged view scaled by m_Scale,
 * with the shadow size scaled to match.
 */
package com.fenrotix.ufiselect;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;

public class DragShadow extends View.DragShadowBuilder{
	View view;
	public static final float DEFAULT_SCALE = 0.6f;
	public static final float DEFAULT_CATEGORY_SCALE = 0.9f;
	float m_Scale = DEFAULT_CATEGORY_SCALE;
	
	public DragShadow(View view){
		super(view);
		this.view = view;
	}
	
	@Override
	public void onDrawShadow(Canvas canvas) {
		super.onDrawShadow(canvas);
		canvas.drawColor(Color.DKGRAY);
		// Scaling before draw shrinks the view's drawing to fit the scaled shadow size.
		canvas.scale(m_Scale, m_Scale);
		view.draw(canvas);
	}
	
	public void setScale(float scale){
		m_Scale = scale;
	}
	
	@Override
	public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
		// getView returns the view given to the constructor, the same one held in the view field.
		View v = getView();

		int finalHeight = (int)(v.getHeight()*m_Scale);  
        int finalWidth = (int)(v.getWidth()*m_Scale);  
        shadowSize.set(finalWidth, finalHeight);  
        // Example: a 200x100 view at scale 0.6 gives a 120x60 shadow touched at (84, 48); at the
        // default category scale 0.9 it gives 180x90, touched at the bottom-right corner (180,
        // 90).
        if (m_Scale != DEFAULT_CATEGORY_SCALE){
        	shadowTouchPoint.set(finalWidth*7/10, finalHeight*8/10);
        }else{
        	shadowTouchPoint.set(finalWidth, finalHeight);
        }
	}
};
