/*
 * Keeps a SQLite table that maps a remote thumbnail URL to the local file it was saved to, so
 * cached images can be found again. Each public method opens the database, runs its statement and
 * closes it, so no connection is held between calls. getLocalPath is the lookup and also prunes: a
 * row whose path is empty or no longer names an existing regular file is deleted and reported as
 * absent. add relies on that lookup to choose between insert and update.
 */
package com.cyvolio.fastpass.thumbnail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvolio.fastpass.utils.UtilAndroid;

import java.io.File;

public class ThumbnailDbHelper extends SQLiteOpenHelper {

	public static final String COLUMN_ID = "_ID";
	public static final String COLUMN_URL = "URL";
	public static final String COLUMN_PATH = "PATH";
	private static final String TAG = "ThumbnailDB";
	private static final String DB_NAME = "thumb.db";
	private static final String TABLE_NAME = "STAT";
	private static final int VERSION = 1;

	public ThumbnailDbHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	/**
	 * Close errors are printed and swallowed, so the callers' finally blocks never throw from
	 * here.
	 */
	private void closeDB(SQLiteDatabase mStatDb) {
		try {
			if (null != mStatDb) {
				mStatDb.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void update(String url, String path){
		
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_URL, url);
		values.put(COLUMN_PATH, path);
		try {
			// Rewrites every row with this URL; only the path changes.
			db.update(TABLE_NAME, values, COLUMN_URL + " = ?", new String[] { url });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDB(db);
		}
	}

	public void add(String url, String path){
		// A stale row makes getLocalPath delete it and return null, so such URLs take the insert
		// branch and get a fresh row.
		if(getLocalPath(url) == null){
			UtilAndroid.log(TAG, "add insert");
			insert(url, path);
		} else {
			UtilAndroid.log(TAG, "add update");
			update(url, path);
		}
	}
	
	public int clear() {
		UtilAndroid.log(TAG, "[clear]");
		int result = 0;
		SQLiteDatabase db = getWritableDatabase();
		try {
			// Passing "1" as the where clause deletes all rows and makes delete return how many
			// were removed.
			result = db.delete(TABLE_NAME, "1", null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDB(db);
		}
		return result;
	}

	public int delete(String url) {
		int result = 0;
		SQLiteDatabase db = getWritableDatabase();
		try {
			result = db.delete(TABLE_NAME, COLUMN_URL + " = ?",
					new String[] { url });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDB(db);
		}
		return result;
	}
	
	public String getLocalPath(String url){
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		String path = null;
		boolean delete = false;
		try {
			cursor = db.query(TABLE_NAME,
					new String[] { COLUMN_PATH },
					COLUMN_URL + "=?",
					new String[] { url }, null, null, null);
			// Even on this early return the finally block closes the database.
			if (cursor == null) {
				return null;
			}
			// Only the first matching row is read.
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndex(COLUMN_PATH));
				if("".equals(path)){
					delete = true;
				} else {
					File file = new File(path);
					if(!file.exists() || !file.isFile()){
						delete = true;
					}
				}
			} 
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDB(db);
		}
		
		// a stale entry is removed and treated as missing
		if(delete){
			delete(url);
			return null;
		} else {
			return path;
		}
	}

	public long insert(String url, String path) {
		long ret = -1;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_URL, url);
		values.put(COLUMN_PATH, path);
		// Returns the new row ID, or -1 if the insert failed.
		ret = db.insert(TABLE_NAME, null, values);
		db.close();
		return ret;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		UtilAndroid.log(TAG, "Create uac.db...");
		String sql = "CREATE TABLE " + TABLE_NAME + "(" + COLUMN_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_URL
				+ " TEXT, " + COLUMN_PATH + " TEXT);";
		db.execSQL(sql);
		UtilAndroid.log(TAG, "Create db complete...");
	}

	/**
	 * A version bump drops and recreates the table, discarding every cached mapping; the
	 * transaction makes the drop and the create apply together.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		UtilAndroid.log(TAG, "Upgrade Stat.db");
		db.beginTransaction();
		try {
			String sql = " DROP TABLE IF EXISTS " + TABLE_NAME;
			db.execSQL(sql);
			UtilAndroid.log(TAG, "drop old table...");
			onCreate(db);
			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
			UtilAndroid.log(TAG, "Upgrade complete...");

		}
	}
}
