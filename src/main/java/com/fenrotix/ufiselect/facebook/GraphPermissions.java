/*
 * One permission entry with its status, as listed by FbUtil.getPermissions.
 */
package com.fenrotix.ufiselect.facebook;

import com.facebook.model.GraphObject;

public interface GraphPermissions extends GraphObject
{
	  public String getPermission();
	  public void setPermission(String permission);
	  
	  public String getStatus();
	  public void setStatus(String status);
}
