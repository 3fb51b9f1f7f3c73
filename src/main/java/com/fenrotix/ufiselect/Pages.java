/*
 * Holds integer identifiers for the app's pages, numbered 1 to 20 with no repeats.
 */
package com.fenrotix.ufiselect;

public class Pages
{
	/**
	 * Each constant has its own value, so any two pages can be told apart by comparing ids; a new
	 * page keeps that only if it takes an unused number such as 21.
	 */
	final public static int PAGE_HOME = 1;
	final public static int PAGE_VIDEO_LIST = 2;
	final public static int PAGE_USERINFO = 3;
	final public static int PAGE_USER_FRIENDS = 4;
	final public static int PAGE_SETTINGCATEGORY = 5;
	final public static int PAGE_CATEGORYITEMLIST = 6;
	final public static int PAGE_SETTING = 7;
	final public static int PAGE_SETTING_ACCOUNT = 8;
	final public static int PAGE_SEARCH_HISTORY = 9;
	final public static int PAGE_USER_FOLLOW = 10;
	final public static int PAGE_USER_BOOKMARK = 11;
	final public static int PAGE_INBOX = 12;
	final public static int PAGE_HOT_USER = 13;
	final public static int PAGE_HOT_BOOKMARK = 14;
	final public static int PAGE_WATCH_HISTORY = 15;
	final public static int PAGE_SETTING_SORT = 16;
	final public static int PAGE_SEARCH = 17;
	final public static int PAGE_BOOKMARK_SELECT = 18;
	final public static int PAGE_ADD_BOOKMARK = 19;
	final public static int PAGE_INTRO = 20;
}
