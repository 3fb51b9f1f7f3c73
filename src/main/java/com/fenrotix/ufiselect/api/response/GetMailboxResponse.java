/*
 * Adds a MailItem list, a nextPage string and a has-next flag. The flag starts false, unlike
 * ListItemResponse, where it starts true.
 */
package com.fenrotix.ufiselect.api.response;

import com.fenrotix.ufiselect.api.data.MailItem;

import java.util.ArrayList;

public class GetMailboxResponse  extends BaseResponse
{
	public ArrayList<MailItem> mailItem = new ArrayList<MailItem>();
	
	public String nextPage = "";
	public boolean m_bHasNextPage = false;
}
