/*
 * Image details inside a picture object: URL, height, width and the silhouette flag, read through
 * the SDK's property mapping.
 */
package com.fenrotix.ufiselect.facebook;

import com.facebook.model.GraphObject;

public interface GraphPictureData extends GraphObject
{
	  public boolean getIsSilhouette();
	  public void setIsSilhouette(int isSilhouette);
	  public void setIsSilhouette(boolean isSilhouette);
	  
	  public String getUrl();
	  public void setId(String id);	
	  
	  public int getHeight();
	  public void setWidth(int width);	
	  
	  public int getWidth();
}
