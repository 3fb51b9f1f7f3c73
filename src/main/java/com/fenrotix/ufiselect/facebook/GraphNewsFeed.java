/*
 * Typed feed entry produced by getNewsFeedVideoList, whose fields parameter asks for these
 * properties. The SDK maps getters and setters to JSON keys by converting camel case to
 * underscores.
 */
package com.fenrotix.ufiselect.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.PropertyName;

public interface GraphNewsFeed extends GraphObject
{
	  public String getId();
	  public void setId(String id);	
	  
	  public String getName();
	  public void setName(String name);
	  
	  public String getPicture();
	  public void setPicture(String picture);
	  
	  public String getFullPicture();
	  public void setFullPicture(String fullPicture);	  
	  
	  public String getType();
	  public void setType(String type);
	  
	  public String getMessage();
	  public void setMessage(String message);
	  
	  public String getLink();
	  public void setLink(String link);
	  
	  /**
	   * The name is given explicitly because getCreateTime would map to create_time, not
	   * created_time. getFullPicture needs no annotation, since it maps to full_picture.
	   */
	  @PropertyName("created_time")
	  public String getCreateTime();
	  @PropertyName("created_time")
	  public void setCreateTime(String createTime);
}
