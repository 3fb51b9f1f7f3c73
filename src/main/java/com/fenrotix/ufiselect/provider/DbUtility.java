/*
 * Stores and reads settings and behavior records through DBHelper's static methods. Each method
 * follows the same order: open the shared handle with getDatabase, make one or more DBHelper
 * calls, then close. saveSetting works as an upsert keyed on the key column, and getSetting
 * returns an empty string whenever no single matching value can be read. Behavior records are
 * appended with the current timestamp, read back in bulk as Behavior objects, and cleared all at
 * once.
 */
package com.fenrotix.ufiselect.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrotix.ufiselect.api.data.Behavior;

import java.util.ArrayList;

/**
 * Each method opens the shared database and calls db_close before returning, so no connection
 * stays open between calls.
 * They are synchronized: the app calls them from the main thread and from HTTP callbacks, and a
 * call on one thread must not close the shared connection under a call on another.
 */
public class DbUtility {

	
	public static synchronized void saveSetting(final Context context, final String key, final String pValue) {
		
		// Without a context the database cannot be opened, so the call is a no-op.
		if(context == null) {
			return;
		}
		
		String strSelection = null;
		ContentValues cv	= null;
		
		cv = new ContentValues();
		cv.put("value", pValue);
		strSelection = "key=?";
		
		SQLiteDatabase mDB = DBHelper.getDatabase(context);
		if(mDB != null) {
			
			int nUpdateRows = DBHelper.update(DBHelper.TABLE_ID_SETTING, cv, strSelection, new String[] { key });
			// If the update touched no row, the key is not stored yet, so a new row is inserted.
			// The first save of a key inserts, and later saves overwrite its value.
			if(nUpdateRows <= 0) {
				
				ContentValues cvContent = new ContentValues();
				cvContent.put("key", key);
				cvContent.put("value", pValue);
				DBHelper.insert(DBHelper.TABLE_ID_SETTING, cvContent);
			}
			// Closing is inside the null check, because when getDatabase yields null nothing was
			// opened.
			DBHelper.db_close();
		}
	}
	
	public static synchronized String getSetting(final Context context, final String key) {
		
		if(context == null) {
			return "";
		}
		
		String[] projection = null;
		String strSelection = null;
		String strValue		= "";
		projection = new String[] {"value"};
		strSelection = "key=?";
		
		SQLiteDatabase mDB = DBHelper.getDatabase(context);
		if(mDB == null) {
			return "";
		}

		// query (table_id, projection, selection, selection_arg, sort_order)
		Cursor cursor = DBHelper.query(DBHelper.TABLE_ID_SETTING, projection, strSelection, new String[] { key }, null);
		if(cursor != null) {
			// Exactly one matching row is required. A missing key or duplicate rows for the key
			// both leave the empty-string default.
			if(cursor.getCount() == 1) {
				
				cursor.moveToFirst();
				int index = cursor.getColumnIndex("value");
				if(index >= 0) {
					// A value stored as SQL NULL comes back from getString as null rather than an
					// empty string.
					strValue = cursor.getString(index);
				}
			}
		}
			
		if(cursor != null) {
			cursor.close();
		}
		
		DBHelper.db_close();
		
		return strValue;
	}
	
	public static synchronized void addBehavior(final Context context, final int nListItemType, final int categoryId, final String ListItemUid, final int nBehaviorId) {
		
		ContentValues cv = new ContentValues();
		cv.put("type",		nListItemType);
		cv.put("categoryId",categoryId);
		cv.put("uid",		ListItemUid);
		// The timestamp is taken when the record is added, not when it is later read.
		cv.put("timestamp",	Behavior.getCurrentTimeStamp());
		cv.put("bid",		nBehaviorId);
		
		SQLiteDatabase mDB = DBHelper.getDatabase(context);
		if(mDB != null) {
			
			DBHelper.insert(DBHelper.TABLE_ID_BEHAVIOR, cv);
			DBHelper.db_close();
		}
	}
	
	
	/**
	 * Returns an empty list when the table has no rows, and null only when the database handle
	 * could not be obtained.
	 */
	public static synchronized ArrayList<Behavior> getBehaviors(final Context context) {
	
		ArrayList<Behavior> arrayBehavior = new ArrayList<Behavior>();
		
		String[] projection = null;
		projection = new String[] { "type", "categoryId", "uid", "timestamp", "bid" };
		
		SQLiteDatabase mDB = DBHelper.getDatabase(context);
		if(mDB == null) {
			return null;
		}
		
		// query (table_id, projection, selection, selection_arg, sort_order)
		Cursor cursor = DBHelper.query(DBHelper.TABLE_ID_BEHAVIOR, projection, null, null, null);
		if(cursor != null) {
			// position before the first row so the loop below reads every row
			cursor.moveToPosition(-1);
		}
		while(cursor != null && cursor.moveToNext()) {
		
			int type = 0, categoryId = 0, bid = -1;
			String ListItemUid = "", timestamp = "";
			
			int index = cursor.getColumnIndex("type");
			if(index >= 0) {
				type = cursor.getInt(index);
			}
			else {
				// A missing column ends the loop, and rows already read are still returned.
				break;
			}
			
			index = cursor.getColumnIndex("categoryId");
			if(index >= 0) {
				categoryId = cursor.getInt(index);
			}
			else {
				break;
			}
			
			index = cursor.getColumnIndex("uid");
			if(index >= 0) {
				ListItemUid = cursor.getString(index);
			}
			else {
				break;
			}
			
			index = cursor.getColumnIndex("timestamp");
			if(index >= 0) {
				timestamp = cursor.getString(index);
			}
			else {
				break;
			}
			
			index = cursor.getColumnIndex("bid");
			if(index >= 0) {
				bid = cursor.getInt(index);
			}
			else {
				break;
			}
			
			// The fifth constructor argument is not read from the table, so every returned
			// Behavior gets -1 there.
			Behavior behavior = new Behavior(type, categoryId, ListItemUid, timestamp, -1, bid);
			arrayBehavior.add(behavior);
		}
			
		if(cursor != null) {
			cursor.close();
		}
		
		DBHelper.db_close();
		
		return arrayBehavior;
	}
	
	public static synchronized void deleteBehaviors(final Context context) {
		
		SQLiteDatabase mDB = DBHelper.getDatabase(context);
		if(mDB != null) {
			
			// A null where clause deletes every behavior row, and the deleted count is ignored.
			DBHelper.delete(DBHelper.TABLE_ID_BEHAVIOR, null, null);
			DBHelper.db_close();
		}
	}
}
