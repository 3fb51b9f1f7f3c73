/*
 * Wraps a SQLite file with a key/value setting table and a behavior table, and exposes static
 * helpers that all act on one shared static SQLiteDatabase handle. getDatabase must run first to
 * open that handle, insert, bulkInsert, query, update and delete then use it, and db_close
 * releases it. Table ids map to table names, with TABLE_ID_BEHAVIOR writing to behavior2, and an
 * unknown id makes insert, update and delete do nothing. A schema version change drops every table
 * and recreates it empty.
 */
package com.fenrotix.ufiselect.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper {

	static final public String TABLE_NAME_SETTING	= "setting";
	/**
	 * Never created by onCreate, and it appears only in onUpgrade so an older table of this name
	 * is dropped.
	 */
	static final private String TABLE_NAME_BEHAVIOR = "behavior";
	static final public String TABLE_NAME_BEHAVIOR2 = "behavior2";
	static final public int TABLE_ID_SETTING 	= 1;
	static final public int TABLE_ID_BEHAVIOR	= 2;

	public static final String _DB_NAME	= "Sharemuch_data.db";
	public static final int _DB_VERSION	= 2;

	/**
	 * Shared by every static method. getDatabase and onCreate set it, and db_close clears it.
	 */
	private static SQLiteDatabase m_db = null;

	public DBHelper(Context context) {
		super(context, _DB_NAME, null, _DB_VERSION);
	}

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public static SQLiteDatabase getDatabase(Context context) {

		// A handle left closed elsewhere is replaced with a newly opened writable one.
		if(m_db == null || !m_db.isOpen()) {
			m_db = new DBHelper(context, _DB_NAME, null, _DB_VERSION)
			.getWritableDatabase();

		}
		return m_db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(	"CREATE TABLE " + TABLE_NAME_SETTING + " (" +
					"id INTEGER PRIMARY KEY," +
					"key TEXT," +
					"value TEXT" +
				")");
		db.execSQL(	"CREATE TABLE " + TABLE_NAME_BEHAVIOR2 + " (" +
					"id INTEGER PRIMARY KEY," +
					"type INTEGER," +
					"categoryId INTEGER," +
					"uid TEXT," +
					"timestamp TEXT," +
					"bid INTEGER" +
				")");
		// onCreate runs inside getWritableDatabase, so the handle is stored here as well.
		m_db = db;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// An upgrade keeps no rows: setting and behavior data are discarded and the tables are
		// rebuilt by onCreate.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_SETTING);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_BEHAVIOR);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_BEHAVIOR2);
		onCreate(db);
	}

	public static void insert(int table_id, ContentValues cv) {

		String insert_tbl = null;
		switch(table_id) {
		case TABLE_ID_SETTING:		insert_tbl = TABLE_NAME_SETTING; 		break;
		case TABLE_ID_BEHAVIOR: 	insert_tbl = TABLE_NAME_BEHAVIOR2; 		break;
		}

		// An unknown table id inserts nothing and reports nothing.
		if(insert_tbl != null) {
			m_db.insert(insert_tbl, null, cv);
		}
	}

	/**
	 * All inserts run in one transaction. The method counts rows whose insert returned a positive
	 * row id, so with three values where the second insert returns -1, it returns 2.
	 */
	public static int bulkInsert(int table_id, ContentValues[] values) {

		int rowsAdded = 0;

		try {

			m_db.beginTransaction();
			long _id = 0;
			String insert_tbl = null;
			switch(table_id) {
			case TABLE_ID_SETTING:		insert_tbl = TABLE_NAME_SETTING; 		break;
			case TABLE_ID_BEHAVIOR: 	insert_tbl = TABLE_NAME_BEHAVIOR2; 		break;
			}

			for (ContentValues cv : values) {

				if(insert_tbl != null) {
					_id = m_db.insert(insert_tbl, null, cv);
				}
				if(_id > 0) {
					++rowsAdded;
				}
			}

			// Only reached when the loop finishes; endTransaction in finally commits if this ran
			// and rolls back otherwise.
			m_db.setTransactionSuccessful();

		} catch(SQLException e) {

			return rowsAdded;

		} finally {
			m_db.endTransaction();
		}
		return rowsAdded;
	}

	/**
	 * Both maps stay null, so the query builder passes requested column names through unchanged.
	 */
	private static HashMap<String, String> m_hashSetting = null;
	private static HashMap<String, String> m_hashBehavior = null;
	public static Cursor query(int table_id, String[] columns, String selection, String[] selection_args, String sortOrder) {

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		switch(table_id) {
		case TABLE_ID_SETTING: 		builder.setTables(TABLE_NAME_SETTING);		builder.setProjectionMap(m_hashSetting); 	break;
		case TABLE_ID_BEHAVIOR: 	builder.setTables(TABLE_NAME_BEHAVIOR2); 	builder.setProjectionMap(m_hashBehavior);	break;
		}

		Cursor cursor = builder.query(m_db, columns, selection, selection_args, null, null, sortOrder);
		// The cursor is returned already on its first row, so a caller looping with moveToNext
		// must rewind it first.
		cursor.moveToFirst();

		return cursor;
	}

	public static int update(int table_id, ContentValues values, String selection, String[] selection_args) {

		int rowsUpdated = 0;
		switch(table_id) {

		// Returns the number of changed rows, which is 0 when no row matches or the id is unknown.
		case TABLE_ID_SETTING: 		rowsUpdated = m_db.update(TABLE_NAME_SETTING, values, selection, selection_args);	break;
		case TABLE_ID_BEHAVIOR: 	rowsUpdated = m_db.update(TABLE_NAME_BEHAVIOR2, values, selection, selection_args); 	break;
		}
		return rowsUpdated;
	}

	public static int delete(int table_id, String where, String[] whereArgs) {

		int rowsDeleted = 0;
		switch(table_id) {

		case TABLE_ID_SETTING:	rowsDeleted = m_db.delete(TABLE_NAME_SETTING, where, whereArgs);	break;
		case TABLE_ID_BEHAVIOR: rowsDeleted = m_db.delete(TABLE_NAME_BEHAVIOR2, where, whereArgs);	break;
		}
		return rowsDeleted;
	}


	public static void db_close() {
		if(m_db != null) {
			m_db.close();
		}
		// Set to null even after closing so the next getDatabase opens a fresh handle.
		m_db = null;
	}
}
