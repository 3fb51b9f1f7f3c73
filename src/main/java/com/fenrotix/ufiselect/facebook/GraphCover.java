/*
 * Typed view of a Graph API cover object. The SDK maps each getter and setter to the matching JSON
 * property.
 */
package com.fenrotix.ufiselect.facebook;

import com.facebook.model.GraphObject;

public interface GraphCover extends GraphObject
{
	public int getOffsetY();
	public void setOffsetY(int offsetY);
	
	public String getId();
	public void setId(String id);	
	
	public String getSource();
	public void setSource(String source);
}
