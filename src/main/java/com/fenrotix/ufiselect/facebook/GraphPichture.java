/*
 * Picture wrapper whose data object holds the image details.
 */
package com.fenrotix.ufiselect.facebook;

import com.facebook.model.GraphObject;

public interface GraphPichture extends GraphObject
{
	public GraphPictureData getData();
	public void setData(GraphPictureData data);
}
