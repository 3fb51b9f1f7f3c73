/*
 * Presents a fixed list of views as a looping pager by reporting the list size times
 * MAX_LOOP_COUNT pages and mapping each page back into the list by modulo.
 */
package com.fenrotix.ufiselect;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class CategoryPagerAdapter extends PagerAdapter{
	private List<View> items;
	private boolean initial = false;
	public static final int MAX_LOOP_COUNT = 1000;
	public CategoryPagerAdapter(Context context, List<View> item)
	{
		 items = item;
		 initial = false;
	}

	@Override  
    public int getCount()  
    {  
        return items.size()*MAX_LOOP_COUNT;  
    }  
  
    @Override  
    public boolean isViewFromObject(View view, Object obj)  
    {  
        return view == obj;  
    }  
    @Override  
    public Object instantiateItem(ViewGroup container, int position)  
    {  
        // Example: with 3 views, page 7 maps to view 1.
        position = position % items.size();
        View image = items.get(position);  
        try  
        {  
            // One view object serves many pages, and adding a view that is already attached throws
            // IllegalStateException; that exception is ignored, so the attached view is returned.
            container.addView(image, 0);  
        }  
        catch (IllegalStateException e)  
        {  
  
        }  
        return image;  
    }  
  
    @Override  
    public void destroyItem(ViewGroup container, int position, Object object)  
    {  
        // The view for page 0 is never removed from the container.
        if (position > 0)  
        {  
             container.removeView((View) object);  
        }  
    }  

}
