/*
 * Holder for one report: a numeric type and its text content.
 */
package com.fenrotix.ufiselect.api.data;

public class Report {
	public int type;
	public String content;

	/**
	 * Fields start at 0 and empty; ResponseParser.parseReportResponse fills them in.
	 */
	public Report() {
		this.type = 0;
		this.content = "";
	}
}
