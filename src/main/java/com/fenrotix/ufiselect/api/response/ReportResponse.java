/*
 * Adds one Report, named reportList, created empty at construction.
 */
package com.fenrotix.ufiselect.api.response;

import com.fenrotix.ufiselect.api.data.Report;

public class ReportResponse extends BaseResponse
{
	public Report reportList = new Report();
}
