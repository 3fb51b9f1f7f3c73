/*
 * Extends the SDK's user type with the cover property that getMeUserInfo requests.
 */
package com.fenrotix.ufiselect.facebook;

import com.facebook.model.GraphUser;

public interface GraphUser2 extends GraphUser
{
	public GraphCover getCover();
	public void setCover(GraphPichture graphPichture);
}
