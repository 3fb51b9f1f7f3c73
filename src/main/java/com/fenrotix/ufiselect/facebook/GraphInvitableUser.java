/*
 * Typed entry in the list that getFriendListWithoutInstallApp returns. PropertyName ties the
 * differently named setter to picture.
 */
package com.fenrotix.ufiselect.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.PropertyName;

public interface GraphInvitableUser extends GraphObject
{
	  public String getId();
	  public void setId(String id);
	  
	  public GraphPichture getPicture();
	  @PropertyName("picture")
	  public void setGraphPichture(GraphPichture graphPichture);
	  
	  public String getName();
	  public void setName(String name);
}
