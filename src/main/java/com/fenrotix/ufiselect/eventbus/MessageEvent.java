package com.fenrotix.ufiselect.eventbus;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * A numeric message id plus a Bundle of extras, posted through EventManager. Ids are grouped per
 * screen as a base plus an offset. A new id must not reuse a value already taken, or subscribers
 * cannot tell the two messages apart.
 */
public class MessageEvent 
{
	////////////////////////////////////////////////////////////////////// static 
	//	common msg id
	public static final int COMMON_MSG_BASE = 0;
	
	public static final int MSG_ID_SD_REGISTER_COMPLETE = COMMON_MSG_BASE + 2;
	public static final int MSG_ID_UPDATE_VIDEO_POINT_INFO = COMMON_MSG_BASE + 3;
	public static final int MSG_ID_CLOSE_POPUP_WINDOW = COMMON_MSG_BASE + 4;
	

	/**
	 * Value 1 is declared after 2 to 4 but still belongs to the common block.
	 */
	public static final int MSG_ID_NETWORK_NOT_AVAILABLE = COMMON_MSG_BASE + 1;
	
	//	main activity
	public static final int MAIN_ACTIVITY_BASE = 1000;
	public static final int MSG_ID_GET_GCM_COMPLETE = MAIN_ACTIVITY_BASE + 1;
	public static final int MSG_ID_FB_LOGIN_REQUEST = MAIN_ACTIVITY_BASE + 2;
	public static final int MSG_ID_FB_LOGIN_COMPLETE = MAIN_ACTIVITY_BASE + 3;
	public static final int MSG_ID_FB_LOGOUT_REQUEST = MAIN_ACTIVITY_BASE + 4;
	public static final int MSG_ID_FB_LOGOUT_COMPLETE = MAIN_ACTIVITY_BASE + 5;
	public static final int MSG_ID_REFRESH_MY_FOLLOW = MAIN_ACTIVITY_BASE + 6;
	public static final int MSG_ID_REFRESH_MY_BOOKMARK = MAIN_ACTIVITY_BASE + 7;
	public static final int MSG_ID_REFRESH_HOMEPAGE = MAIN_ACTIVITY_BASE + 8;
	
	public static final int MSG_ID_BOOKMARK_DELETED = MAIN_ACTIVITY_BASE + 9;
	public static final int MSG_ID_TITLE_BAR_GRID_ITEM_CLICK = MAIN_ACTIVITY_BASE + 10;
	public static final int MSG_ID_UPDATE_BLINKFEED_CONFIG = MAIN_ACTIVITY_BASE + 11;
	public static final int MSG_ID_UPDATE_CATEGORY_CONFIG = MAIN_ACTIVITY_BASE + 12;
	public static final int MSG_ID_MAIN_LAYOUT_ENABLE_ALPHA = MAIN_ACTIVITY_BASE + 13;
	
	public static final int MSG_ID_MAIN_LAYOUT_DISABLE_ALPHA = MAIN_ACTIVITY_BASE + 14;
	public static final int MSG_ID_GET_CATEGORY_TYPE_LIST_COMPLETE = MAIN_ACTIVITY_BASE + 15;
	public static final int MSG_ID_SEARCH_CONFIG_CHANGED = MAIN_ACTIVITY_BASE + 16;
	public static final int MSG_ID_UPDATE_BOOKMARK_CONTENT_COUNT = MAIN_ACTIVITY_BASE + 17;
	public static final int MSG_ID_UPDATE_LISTITEM_LIKE_COUNT = MAIN_ACTIVITY_BASE + 18;
	
	public static final int MSG_ID_CHECK_APP_VERSION = MAIN_ACTIVITY_BASE + 19;
	public static final int MSG_ID_SHOW_CUSTOMER_SERVICE_DLG = MAIN_ACTIVITY_BASE + 20;
	/**
	 * Offset 21 is skipped, so this is 1022.
	 */
	public static final int MSG_ID_UPDATE_BIND_LIST = MAIN_ACTIVITY_BASE + 22;
	public static final int MSG_ID_UPDATE_REGISTER = MAIN_ACTIVITY_BASE + 23;
	public static final int MSG_ID_DRAGDROP_DELETE_VIDEO = MAIN_ACTIVITY_BASE + 24;
	
	
	//	ListItemActivity
	public static final int LISTITEM_ACTIVITY_BASE = 2000;
	public static final int MSG_ID_CANNOT_PLAY = LISTITEM_ACTIVITY_BASE + 1;
	public static final int MSG_ID_START_PLAY_VIDEO = LISTITEM_ACTIVITY_BASE + 2;
	/**
	 * Offset 3 is skipped in this block, so this is 2004.
	 */
	public static final int MSG_ID_UPDATE_VIDEO_INFO = LISTITEM_ACTIVITY_BASE + 4;	
	public static final int MSG_ID_START_GET_MY_FB_FRIEND_IDS = LISTITEM_ACTIVITY_BASE + 5;
	public static final int MSG_ID_GET_MY_FB_FRIEND_IDS_COMPLETE = LISTITEM_ACTIVITY_BASE + 6;
	public static final int MSG_ID_UPDATE_HEAD_IMAGE = LISTITEM_ACTIVITY_BASE + 7;
	public static final int MSG_ID_UPDATE_SCROLL_WITH_DATA = LISTITEM_ACTIVITY_BASE + 8;
	public static final int MSG_ID_UPDATE_SCROLL = LISTITEM_ACTIVITY_BASE + 9;
	public static final int MSG_ID_ENABLE_ALPHA_MENU_WINDOW = LISTITEM_ACTIVITY_BASE + 10;
	public static final int MSG_ID_DISABLE_ALPHA_MENU_WINDOW = LISTITEM_ACTIVITY_BASE + 11;
	public static final int MSG_ID_CHECK_TOP_ACTIVITY = LISTITEM_ACTIVITY_BASE + 12;
	
	
	//	MyBookmarkVideoListItemActivity
	public static final int MY_BOOKMARK_VIDEO_LISTITEM_ACTIVITY_BASE = 2500;
	public static final int MSG_ID_MY_BOOKMARK_MORE_ITEM_CLICK = MY_BOOKMARK_VIDEO_LISTITEM_ACTIVITY_BASE + 1;
	public static final int MSG_ID_MY_BOOKMARK_MORE_ITEM_ADD = MY_BOOKMARK_VIDEO_LISTITEM_ACTIVITY_BASE + 2;
	public static final int MSG_ID_MY_BOOKMARK_ITEM_DELETE = MY_BOOKMARK_VIDEO_LISTITEM_ACTIVITY_BASE + 3;
	public static final int MSG_ID_MY_BOOKMARK_ITEM_MOVE = MY_BOOKMARK_VIDEO_LISTITEM_ACTIVITY_BASE + 4;
	
	//	listView update
	public static final int MSG_ID_LISTVIEW_UPDATE_BASE= 3000;
	/**
	 * Lies below its base: 3000 - 1 = 2999. That falls in the gap between the bookmark ids (2501
	 * to 2504) and 3000, so it does not collide.
	 */
	public static final int MSG_ID_NO_LISTITEM = MSG_ID_LISTVIEW_UPDATE_BASE - 1;
	public static final int MSG_ID_LISTVIEW_UPDATE_NEXT_PAGE = MSG_ID_LISTVIEW_UPDATE_BASE + 1;
	
	
	//	Inbox
	public static final int INBOX_BASE = 4000;
	public static final int MSG_ID_UPDATE_COUNT = INBOX_BASE + 1;
	
	
	//	search activity
	public static final int SEARCH_ACTIVITY_BASE = 5000;
	
	/**
	 * Literal values, not derived from any base. This block defines no ids under
	 * SEARCH_ACTIVITY_BASE, so 5000 to 5999 are unused.
	 */
	public static final int SHOW_GOOGLE_CAST_DEVICES = 6000;
	
	public static final int CURRENT_PLAYING_URL = 6001;
	
	//	toast
	public static final int ERROR_TOAST = 9000;
	/**
	 * 9000 + 1 = 9001.
	 */
	public static final int ERROR_PLAY_TOAST = ERROR_TOAST + 1;

	/**
	 * Fixed at construction. Subscribers switch on it to interpret the extras.
	 */
	private final int m_message;
	private Bundle m_data;
	
	public MessageEvent(int msg)
	{
		m_message = msg;
		// Starts with an empty Bundle, so the put methods work without a prior setData().
		m_data = new Bundle();
	}
	
	public int getMessage()
	{
		return m_message;
	}
	
	public void putStringExtra(String name, String value)
	{
		// Like every put method here, this writes into whatever Bundle m_data currently refers to,
		// including one supplied through setData().
		m_data.putString(name, value);
	}
	
	public void putIntExtra(String name, int value)
	{
		m_data.putInt(name, value);
	}
	
    /**
     * Inserts a long value into the mapping of this Bundle, replacing
     * any existing value for the given key.
     *
     * @param name a String, or null
     * @param value a long
     *
     * @see android.os.Bundle#putLong(String, long)
     */
    public void putLongExtra(String name, long value)
    {
    	m_data.putLong(name, value);
    }

    /**
     * Inserts a long[] value into the mapping of this Bundle, replacing
     * any existing value for the given key.
     *
     * @param name a String, or null
     * @param value a long[] object, or null
     *
     * @see android.os.Bundle#putLongArray(String, long[])
     */
    public void putLongArrayExtra(String name, long[] value)
    {
    	m_data.putLongArray(name, value);
    }
    
    /**
     * Inserts a boolean value into the mapping of this Bundle, replacing
     * any existing value for the given key.
     *
     * @param name a String, or null
     * @param value a boolean
     *
     * @see android.os.Bundle#putBoolean(String, boolean)
     */
    public void putBooleanExtra(String name, boolean value)
    {
        m_data.putBoolean(name, value);
    }

    /**
     * Inserts a boolean array value into the mapping of this Bundle, replacing
     * any existing value for the given key.
     *
     * @param name a String, or null
     * @param value a boolean array object, or null
     *
     * @see android.os.Bundle#putBooleanArray(String, boolean[])
     */
    public void putBooleanArrayExtra(String name, boolean[] value)
    {
    	m_data.putBooleanArray(name, value);
    }
    
    /**
     * Inserts a byte value into the mapping of this Bundle, replacing
     * any existing value for the given key.
     *
     * @param name a String, or null
     * @param value a byte
     *
     * @see android.os.Bundle#putByte(String, byte)
     */
    public void putByteExtra(String name, byte value)
    {
    	m_data.putByte(name, value);
    }


    /**
     * Inserts a byte array value into the mapping of this Bundle, replacing
     * any existing value for the given key.
     *
     * @param name a String, or null
     * @param value a byte array object, or null
     *
     * @see android.os.Bundle#putByteArray(String, byte[])
     */
    public void putByteArrayExtra(String name, byte[] value)
    {
    	m_data.putByteArray(name, value);
    }
    
    /**
     * Inserts a char value into the mapping of this Bundle, replacing
     * any existing value for the given key.
     *
     * @param name a String, or null
     * @param value a char
     *
     * @see android.os.Bundle#putChar(String, char)
     */
    public void putCharExtra(String name, char value)
    {
    	m_data.putChar(name, value);
    }


    /**
     * Inserts a char array value into the mapping of this Bundle, replacing
     * any existing value for the given key.
     *
     * @param name a String, or null
     * @param value a char array object, or null
     *
     * @see android.os.Bundle#putCharArray(String, char[])
     */
    public void putCharArrayExtra(String name, char[] value)
    {
    	m_data.putCharArray(name, value);
    }
    
    /**
     * Inserts a CharSequence value into the mapping of this Bundle, replacing
     * any existing value for the given key. Either key or value may be null.
     *
     * @param name a String, or null
     * @param value a CharSequence, or null
     *
     * @see android.os.Bundle#putCharSequence(String, CharSequence)
     */
    public void putCharSequenceExtra(String name, CharSequence value)
    {
    	m_data.putCharSequence(name, value);
    }
    
    
    /**
     * Inserts a CharSequence array value into the mapping of this Bundle, replacing
     * any existing value for the given key. Either key or value may be null.
     *
     * @param name a String, or null
     * @param value an array of CharSequence objects, or null
     *
     * @see android.os.Bundle#putCharSequenceArray(String, CharSequence[])
     */
    public void putCharSequenceArrayExtra(String name, CharSequence[] value)
    {
    	m_data.putCharSequenceArray(name, value);
    }
    
    /**
     * Inserts a CharSequence array value into the mapping of this Bundle, replacing
     * any existing value for the given key. Either key or value may be null.
     *
     * @param name a String, or null
     * @param value an ArrayList of CharSequence objects, or null
     *
     * @see android.os.Bundle#putCharSequenceArrayList(String, ArrayList)
     */
    public void putCharSequenceArrayListExtra(String name, ArrayList<CharSequence> value)
    {
    	m_data.putCharSequenceArrayList(name, value);
    }

	
    /**
     * Inserts a double value into the mapping of this Bundle, replacing
     * any existing value for the given key.
     *
     * @param name a String, or null
     * @param value a double
     *
     * @see android.os.Bundle#putDouble(String, double)
     */
    public void putDoubleExtra(String name, double value)
    {
    	m_data.putDouble(name, value);
    }


    /**
     * Inserts a double array value into the mapping of this Bundle, replacing
     * any existing value for the given key.
     *
     * @param name a String, or null
     * @param value a double array object, or null
     *
     * @see android.os.Bundle#putDoubleArray(String, double[])
     */
    public void putDoubleArrayExtra(String name, double[] value)
    {
    	m_data.putDoubleArray(name, value);
    }
    
    
    /**
     * Inserts a float value into the mapping of this Bundle, replacing
     * any existing value for the given key.
     *
     * @param name a String, or null
     * @param value a float
     *
     * @see android.os.Bundle#putFloat(String, float)
     */
    public void putFloatExtra(String name, float value)
    {
    	m_data.putFloat(name, value);
    }
    
    /**
     * Inserts a float array value into the mapping of this Bundle, replacing
     * any existing value for the given key.
     *
     * @param name a String, or null
     * @param value a float array object, or null
     *
     * @see android.os.Bundle#putFloatArray(String, float[])
     */
    public void putFloatArrayExtra(String name, float[] value)
    {
    	m_data.putFloatArray(name, value);
    }
    
	/**
	 * Swaps the whole Bundle. Extras put earlier are discarded, and the passed Bundle is stored by
	 * reference, so later changes to it show up in the event.
	 */
	public void setData(Bundle data)
	{
		m_data = data;
	}
	
	/**
	 * Returns the live Bundle, not a copy. All subscribers of one posted event share it, so a
	 * change made by one is seen by the others.
	 */
	public Bundle getData()
	{
		return m_data;
	}
}
