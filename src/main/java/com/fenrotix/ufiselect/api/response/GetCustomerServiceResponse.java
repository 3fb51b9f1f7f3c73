/*
 * Adds a QaComment list to BaseResponse; commentList starts null, not empty.
 */
package com.fenrotix.ufiselect.api.response;

import com.fenrotix.ufiselect.api.data.QaComment;

import java.util.List;

public class GetCustomerServiceResponse extends BaseResponse
{
	public List<QaComment> commentList;
}
