/*
 * Keeps a per-user SQLite record of upload tasks in one table, each row tying a local file path to
 * a remote wb path along with sizes, a millisecond timestamp, transaction id, URL, node id and an
 * integer state. Each data method gets its database from the shared UploadDBHelper and builds a
 * parameterised where clause; every lookup, update and delete filters on the user id. Rows in
 * state 5 are listed and counted as failed uploads, and rows in state 7 are handled as capture
 * uploads. Insert first checks for an existing (user, file path, wb path) row, while update and
 * delete address rows by that same triple or by the autoincrement index. close releases the
 * helper's database handle.
 */
package com.cyvolio.fastpass.wb.uploaddb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvolio.fastpass.task.wb.UploadFileInfo;
import com.cyvolio.fastpass.utils.Util;

import java.util.ArrayList;

public class UploadFailDb
{
    /**
     * Single helper created in the constructor; every data method obtains its database from it,
     * and close() releases it.
     */
    private UploadDBHelper mDbHelper = null;

    /**
     * Schema version handed to SQLiteOpenHelper; raising it makes onUpgrade drop and recreate the
     * table, discarding every stored row.
     */
    private static int     DB_VERSION              = 3;

    private static final String UPLOAD_FAIL_DB      = "upload_fail.db";
    private static final String UPLOAD_FAIL_TABLE   = "upload_fail_tbl";
    private static final String UPLOAD_INDEX        = "_index";
    private static final String UPLOAD_FILEPATH     = "_filepath";
    private static final String UPLOAD_FILENAME     = "_filename";
    private static final String UPLOAD_FILESIZE     = "_filesize";
    private static final String UPLOAD_UPLOADSIZE   = "_uploadsize";
    private static final String UPLOAD_TIME         = "_time";
    private static final String UPLOAD_WBPATH     = "_wbpath";
    private static final String UPLOAD_TRANSACTIONID = "_transactionid";
    private static final String UPLOAD_FILEURL       = "_fileurl";
    private static final String UPLOAD_NODEID       = "_nodeid";
    private static final String UPLOAD_STATE        = "_state";
    private static final String UPLOAD_USERID       = "_userid";

    /**
     * _index is the autoincrement key that delete(userId, index) and queryByIndex address. No
     * unique constraint covers file path, wb path and user id, so only insert's checkExists call
     * keeps that triple to one row. _time holds milliseconds from System.currentTimeMillis.
     */
    private static final String CREATE_TABLE        = "create table " 
    		                                        + UPLOAD_FAIL_TABLE + "(" 
    		                                        + UPLOAD_INDEX      + " integer primary key autoincrement, " 
    		                                        + UPLOAD_FILEPATH   + " text, " 
    		                                        + UPLOAD_FILENAME   + " text, " 
    		                                        + UPLOAD_FILESIZE   + " INTEGER, " 
    		                                        + UPLOAD_UPLOADSIZE + " INTEGER, "                                                        
    		                                        + UPLOAD_TIME       + " INTEGER, "
    		                                        + UPLOAD_WBPATH     + " text, "
    		                                        + UPLOAD_TRANSACTIONID+" text, "
    		                                        + UPLOAD_FILEURL+" text, "
    		                                        + UPLOAD_NODEID+" text, "
    		                                        + UPLOAD_STATE      + " integer, "
    		                                        + UPLOAD_USERID     + " text" + ");";

    /**
     * Used only by onUpgrade; "if exists" keeps it from failing when the table is absent.
     */
    private static final String DROP_TABLE          = "drop table if exists " 
    	                                                    + UPLOAD_FAIL_TABLE + ";";

    public UploadFailDb(Context $context)
    {
        mDbHelper = new UploadDBHelper($context);
    }

    /**
     * Non-static inner helper: SQLiteOpenHelper calls onCreate the first time the database file is
     * opened, and onUpgrade when the stored version is lower than DB_VERSION.
     */
    private class UploadDBHelper extends SQLiteOpenHelper
    {
        public UploadDBHelper(Context $context)
        {
            this($context, UPLOAD_FAIL_DB, null, DB_VERSION);
        }

        public UploadDBHelper(Context $context, String $name, SQLiteDatabase.CursorFactory $factory, int $version)
        {
            super($context, $name, $factory, $version);
        }

        public void onCreate(SQLiteDatabase $db)
        {
            $db.execSQL(CREATE_TABLE);
        }

        /**
         * Both version numbers are ignored, so any upgrade, whatever its step, drops the table and
         * rebuilds it empty, and no pending or failed record survives.
         */
        public void onUpgrade(SQLiteDatabase $db, int $oldVersion, int $currentVersion)
        {
            $db.execSQL(DROP_TABLE);
            onCreate($db);
        }
    }
    
    /**
     * Returns true when at least one row matches all three values; any null argument returns false
     * without touching the database. insert relies on this to reject duplicates.
     */
    public boolean checkExists(String $userId, String $filePath, String $wbPath)
    {
        boolean isExists = false;
        if (null == $filePath || null == $wbPath || null == $userId)
        {
            return isExists;
        }

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String whereClauses = UPLOAD_FILEPATH + "=? and " + UPLOAD_WBPATH + "=? and "+UPLOAD_USERID+"=?";
        String[] whereArgs = new String[]
        { $filePath, $wbPath, $userId };
        Cursor c = db.query(UPLOAD_FAIL_TABLE, null, whereClauses, whereArgs, null, null, null);
        if (c != null)
        {
            // moveToFirst succeeds only when the cursor holds a row, which is all this check
            // needs; no column is read.
            if (c.moveToFirst())
            {
                isExists = true;
            }

            c.close();
        }

        return isExists;
    }

    /**
     * close database
     */
    public void close()
    {
        if (mDbHelper != null)
        {
            mDbHelper.close();
        }
    }

    /**
     * delete a upload task
     * 
     * @param index task identifier
     * @return is success
     */
    public boolean delete(String $userId, int $index)
    {
        if ($userId == null)
        {
            return false;
        }
        
        boolean deleteResult = false;
        // Both the row key and the user must match, so an index owned by another user deletes
        // nothing and the method returns false.
        String whereClauses = UPLOAD_INDEX + "=? and "+UPLOAD_USERID+"=?";
        String[] whereArgs = new String[]
        { String.valueOf($index), $userId };
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int affectRow = db.delete(UPLOAD_FAIL_TABLE, whereClauses, whereArgs);
        if (affectRow > 0)
        {
            deleteResult = true;
        }

        return deleteResult;
    }

    /**
     * delete upload tasks
     * 
     * @param $filePath up task file path
     * @return is success
     */
    public boolean delete(String $userId , String $filePath, String $wbPath)
    {
        if ($wbPath == null || $filePath == null || $userId == null)
        {
            return false;
        }
        
        boolean deleteResult = false;
        // Removes every row for this user with the same wb path and file path; false means nothing
        // matched.
        String whereClauses = UPLOAD_WBPATH + "=? and "+ UPLOAD_FILEPATH + "=? and "+UPLOAD_USERID+"=?";
        String[] whereArgs = new String[]
        { $wbPath, $filePath ,$userId};
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int affectRow = db.delete(UPLOAD_FAIL_TABLE, whereClauses, whereArgs);
        if (affectRow > 0)
        {
            deleteResult = true;
        }

        return deleteResult;
    }

    /**
     * delete all upload tasks
     * 
     * @return is success
     */
    public boolean deleteAll(String $userId)
    {
        if ($userId == null)
        {
            return false;
        }
        
        boolean deleteResult = false;
        // Deletes rows of every state for the user, capture rows included; false comes both from a
        // null user and from a user with no rows.
        String whereClauses = UPLOAD_USERID+"=?";
        String[] whereArgs = new String[]{$userId};
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int affectRow = db.delete(UPLOAD_FAIL_TABLE, whereClauses, whereArgs);
        if (affectRow > 0)
        {
            deleteResult = true;
        }

        return deleteResult;
    }
    
    /**
     * delete all capture upload tasks
     * 
     * @return is success
     */
    public boolean deleteAllCapture(String $userId)
    {
        if ($userId == null)
        {
            return false;
        }
        
        boolean deleteResult = false;
        // The state is bound as the text "7"; SQLite's integer affinity on _state lets it match
        // rows stored with the integer 7.
        String whereClauses = UPLOAD_USERID+"=? and "+UPLOAD_STATE+"=?";
        // state 7: capture upload
        String[] whereArgs = new String[]{$userId, String.valueOf(7)};
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int affectRow = db.delete(UPLOAD_FAIL_TABLE, whereClauses, whereArgs);
        if (affectRow > 0)
        {
            deleteResult = true;
        }

        return deleteResult;
    }

    /**
     * Deletes the user's rows of any state whose _time is at or before the given millisecond
     * value. For example, a baseTime of now minus 86,400,000 removes rows inserted or last updated
     * at least a day ago, since update also rewrites _time.
     */
    public boolean deleteByBaseTime(String $userId, long $baseTime)
    {
        if ($userId == null)
        {
            return false;
        }
        
        boolean deleteResult = false;
        String whereClauses = UPLOAD_TIME+"<=? and "+UPLOAD_USERID+"=?";
        String[] whereArgs = new String[]{String.valueOf($baseTime),$userId};
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int affectRow = db.delete(UPLOAD_FAIL_TABLE, whereClauses, whereArgs);
        if (affectRow > 0)
        {
            deleteResult = true;
        }

        return deleteResult;
    }
    
    /**
     * Counts only the user's rows in state 5, the same set that query pages through; a null user
     * gives 0.
     */
    public int getCount(String $userId)
    {
        if ($userId == null)
        {
            return 0;
        }
        
        int itemCount = 0;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String selection = UPLOAD_USERID+"=? and "+UPLOAD_STATE+"=?";
        // state 5: failed upload
        String[] selectionArgs = new String[]{$userId, String.valueOf(5)};
        Cursor c = db.query(UPLOAD_FAIL_TABLE, null, selection, selectionArgs, null, null, null);
        if (c != null)
        {
            // Cursor.getCount gives the number of matching rows, and the cursor is closed straight
            // after.
            itemCount = c.getCount();
            c.close();
        }

        return itemCount;
    }

    /**
     * insert a upload fail task
     * 
     * @param filePath file path
     * @param fileSize file size
     * @param wbPath wb file path
     * @param uploadState upload state
     * @return is success
     */
    public boolean insert(String $userId, String $filePath, String $fileName, 
    		                      long $fileSize, long $uploadSize,
    		                      String $wbPath, String $transactionId, String $fileUrl, String $nodeId,
    		                      int $uploadState)
    {
        // Required fields: a null or empty file path, wb path or user id, or a null URL,
        // transaction id or node id, makes insert return false. The file name may be null or
        // empty.
        if ($filePath == null || $filePath.length() == 0 
        		|| $wbPath == null || $wbPath.length() == 0)
        {
            return false;
        }
        
        if ($userId == null || $userId.length()==0)
        {
            return false;
        }
        
        if ($fileUrl == null || $transactionId == null || $nodeId == null)
        {
            return false;
        }
        
        // Rejects a second row for the same user, file path and wb path. The caller gets false
        // with nothing written, which looks the same as a failed write.
        if (checkExists($userId, $filePath, $wbPath))
        {
            return false;
        }

        // The row's _time is the moment of insertion in milliseconds, not any time supplied by the
        // caller.
        long uploadTime = System.currentTimeMillis();
        if ($fileName == null || $fileName.length() == 0)
        {
          // With no name given, the name is the text after the last '/'. "/sdcard/pics/a.jpg"
          // gives "a.jpg", a path with no slash is used whole, and a path ending in '/' gives an
          // empty name.
          int index = $filePath.lastIndexOf("/");
          if (index != -1)
          {
        	  $fileName = $filePath.substring(index + 1);
          } else {
        	  $fileName = $filePath;
          }
        }
        
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues initialValues = new ContentValues();
        initialValues.put(UPLOAD_FILEPATH, $filePath);
        initialValues.put(UPLOAD_FILENAME, $fileName);
        initialValues.put(UPLOAD_FILESIZE, $fileSize);
        initialValues.put(UPLOAD_UPLOADSIZE, $uploadSize);
        initialValues.put(UPLOAD_TIME, uploadTime);
        initialValues.put(UPLOAD_WBPATH, $wbPath);
        initialValues.put(UPLOAD_FILEURL, $fileUrl);
        initialValues.put(UPLOAD_TRANSACTIONID, $transactionId);
        initialValues.put(UPLOAD_NODEID, $nodeId);
        initialValues.put(UPLOAD_STATE, $uploadState);
        initialValues.put(UPLOAD_USERID, $userId);
        
        // SQLiteDatabase.insert returns the new row id, or -1 on error, which is mapped to false.
        long ret = db.insert(UPLOAD_FAIL_TABLE, null, initialValues);
        if (ret != -1)
        {
            return true;
        }

        return false;
    }

    /**
     * query upload tasks by upload state
     * 
     * @param index base index
     * @param limit query count
     * @return up tasks
     */
    public ArrayList<UploadFailInfo> query(String $userId, int index, int limit)
    {
        // Paged read of the user's failed rows. It returns null for a null user, when the user has
        // no such rows, or when index is at or past the row count; it never returns an empty list.
        if ($userId == null)
        {
            return null;
        }
        
        
        ArrayList<UploadFailInfo> tasks = null;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String selection = UPLOAD_USERID+"=? and "+UPLOAD_STATE+"=?";
        // state 5: failed upload
        String[] selectionArgs = new String[]{$userId, String.valueOf(5)};
        // No ordering is given to the query, so the positions used for paging follow whatever
        // order SQLite returns.
        Cursor c = db.query(UPLOAD_FAIL_TABLE, null, selection, selectionArgs, null, null, null);
        if (c != null)
        {
            int bound = c.getCount();
            if (c.moveToFirst())
            {
                // index is a zero-based position in the result, not the _index key; moveToPosition
                // returns false for a negative value, so that also yields null.
                if (index < bound && c.moveToPosition(index))
                {
                    tasks = new ArrayList<UploadFailInfo>();

                    int indexIndex = c.getColumnIndex(UPLOAD_INDEX);
                    int pathIndex = c.getColumnIndex(UPLOAD_FILEPATH);
                    int nameIndex = c.getColumnIndex(UPLOAD_FILENAME);
                    int uploadSizeIndex = c.getColumnIndex(UPLOAD_UPLOADSIZE);
                    int sizeIndex = c.getColumnIndex(UPLOAD_FILESIZE);
                    int uploadTimeIndex = c.getColumnIndex(UPLOAD_TIME);
                    int wbPathIndex     = c.getColumnIndex(UPLOAD_WBPATH);
                    int fileUrlIndex    = c.getColumnIndex(UPLOAD_FILEURL);
                    int transIndex      = c.getColumnIndex(UPLOAD_TRANSACTIONID);
                    int nodeIndex       = c.getColumnIndex(UPLOAD_NODEID);
                    int stateIndex      = c.getColumnIndex(UPLOAD_STATE);

                    // i counts the rows read from index onward, and the do-while reads the row at
                    // index before it checks limit. With index 2 and limit 3, rows 2, 3 and 4 are
                    // read; after the third, i is 5, which equals index + limit, so the loop
                    // stops. A limit of 0 or less still returns that one row.
                    int i = index;
                    do
                    {
                        ++i;

                        UploadFailInfo task = new UploadFailInfo();
                        task.mIndex = c.getInt(indexIndex);
                        task.mFilePath = c.getString(pathIndex);
                        task.mFileName = c.getString(nameIndex);
                        task.mFileSize = c.getLong(sizeIndex);
                        task.mUploadSize = c.getLong(uploadSizeIndex);
                        // mTime gets a display string that Util.getDateString builds from the
                        // stored milliseconds; the raw value is not kept.
                        task.mTime = Util.getDateString(c.getLong(uploadTimeIndex));
                        task.mWBPath = c.getString(wbPathIndex);
                        task.mFileUrl = c.getString(fileUrlIndex);
                        task.mTransactionId = c.getString(transIndex);
                        task.mNodeId        = c.getString(nodeIndex);
                        task.mState = c.getInt(stateIndex);
                        task.mUserId = $userId;
                        
                        // The query already restricts rows to state 5, so this test passes for
                        // every row read, and each row read is added.
                        if (task.mState == 5)
                        {
                            tasks.add(task);
                        }
                    }
                    while (c.moveToNext() && i < index + limit);
                }
            }

            c.close();
        }

        return tasks;
    }
    
    /**
     * Loads the first row that matches the user, file path and wb path, whatever its state. It
     * returns null when an argument is null or when no row matches.
     */
    public UploadFailInfo queryByFilePath(String $userId, String $filePath, String $wbPath)
    {
        if ($filePath == null || $wbPath == null || $userId == null)
        {
            return null;
        }
        
        UploadFailInfo task = null;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String selection = UPLOAD_FILEPATH + "=? and " + UPLOAD_WBPATH + "=? and "+UPLOAD_USERID+"=?";
        String[] selectionArgs = new String[]{$filePath,$wbPath,$userId};
        Cursor c = db.query(UPLOAD_FAIL_TABLE, null, selection, selectionArgs, null, null, null);
        if (c != null)
        {
            // Only the first match is read; insert's duplicate check normally keeps the triple to
            // one row.
            if (c.moveToFirst())
            {
                task = new UploadFailInfo();

                int indexIndex = c.getColumnIndex(UPLOAD_INDEX);
                int pathIndex = c.getColumnIndex(UPLOAD_FILEPATH);
                int nameIndex = c.getColumnIndex(UPLOAD_FILENAME);
                int uploadSizeIndex = c.getColumnIndex(UPLOAD_UPLOADSIZE);
                int sizeIndex = c.getColumnIndex(UPLOAD_FILESIZE);
                int uploadTimeIndex = c.getColumnIndex(UPLOAD_TIME);
                int wbPathIndex     = c.getColumnIndex(UPLOAD_WBPATH);
                int fileUrlIndex    = c.getColumnIndex(UPLOAD_FILEURL);
                int transIndex      = c.getColumnIndex(UPLOAD_TRANSACTIONID);
                int nodeIndex       = c.getColumnIndex(UPLOAD_NODEID);
                int stateIndex      = c.getColumnIndex(UPLOAD_STATE);


                task.mIndex = c.getInt(indexIndex);
                task.mFilePath = c.getString(pathIndex);
                task.mFileName = c.getString(nameIndex);
                task.mFileSize = c.getLong(sizeIndex);
                task.mUploadSize = c.getLong(uploadSizeIndex);
                task.mTime = Util.getDateString(c.getLong(uploadTimeIndex));
                task.mWBPath = c.getString(wbPathIndex);
                task.mFileUrl = c.getString(fileUrlIndex);
                task.mTransactionId = c.getString(transIndex);
                task.mNodeId        = c.getString(nodeIndex);
                task.mState = c.getInt(stateIndex);
                task.mUserId = $userId;
            }

            c.close();
        }

        return task;
    }
    

    /**
     * query an upload task by its index
     * 
     * @param $index task identifier
     * @return the task, or null if not found
     */
    public UploadFailInfo queryByIndex(String $userId, int $index)
    {
        // Returns the row with this key, in any state, only if it belongs to the user; otherwise
        // it returns null.
        if ($userId == null)
        {
            return null;
        }
        
        
        UploadFailInfo task = null;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String selection = UPLOAD_INDEX+"=? and "+UPLOAD_USERID+"=?";
        // The int key is bound as text, since the query API takes only strings; the integer
        // affinity of _index lets it match.
        String[] selectionArgs = new String[]{String.valueOf($index), $userId};
        Cursor c = db.query(UPLOAD_FAIL_TABLE, null, selection, selectionArgs, null, null, null);
        if (c != null)
        {
            if (c.moveToFirst())
            {
                task = new UploadFailInfo();

                int indexIndex = c.getColumnIndex(UPLOAD_INDEX);
                int pathIndex = c.getColumnIndex(UPLOAD_FILEPATH);
                int nameIndex = c.getColumnIndex(UPLOAD_FILENAME);
                int uploadSizeIndex = c.getColumnIndex(UPLOAD_UPLOADSIZE);
                int sizeIndex = c.getColumnIndex(UPLOAD_FILESIZE);
                int uploadTimeIndex = c.getColumnIndex(UPLOAD_TIME);
                int wbPathIndex     = c.getColumnIndex(UPLOAD_WBPATH);
                int fileUrlIndex    = c.getColumnIndex(UPLOAD_FILEURL);
                int transIndex      = c.getColumnIndex(UPLOAD_TRANSACTIONID);
                int nodeIndex       = c.getColumnIndex(UPLOAD_NODEID);
                int stateIndex      = c.getColumnIndex(UPLOAD_STATE);


                task.mIndex = c.getInt(indexIndex);
                task.mFilePath = c.getString(pathIndex);
                task.mFileName = c.getString(nameIndex);
                task.mFileSize = c.getLong(sizeIndex);
                task.mUploadSize = c.getLong(uploadSizeIndex);
                task.mTime = Util.getDateString(c.getLong(uploadTimeIndex));
                task.mWBPath = c.getString(wbPathIndex);
                task.mFileUrl = c.getString(fileUrlIndex);
                task.mTransactionId = c.getString(transIndex);
                task.mNodeId        = c.getString(nodeIndex);
                task.mState = c.getInt(stateIndex);
                task.mUserId = $userId;
                
            }

            c.close();
        }

        return task;
    }
    
   
    
    /**
     * Lists the user's capture (state 7) rows as UploadFileInfo objects that carry only path, wb
     * path, name and size. It returns null for a null user or when no such row exists, and never
     * returns an empty list.
     */
    public ArrayList<UploadFileInfo>  queryCaptureUploadList(String $userId)
    {
        if ($userId == null)
        {
            return null;
        }
    	
    	ArrayList<UploadFileInfo> uploadList = null;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String selection = UPLOAD_USERID+"=? and "+UPLOAD_STATE+"=?";
        // state 7: capture upload
        String[] selectionArgs = new String[]{$userId, String.valueOf(7)};
        Cursor c = db.query(UPLOAD_FAIL_TABLE, null, selection, selectionArgs, null, null, null);
        if (c != null)
        {
            if (c.moveToFirst())
            {
            	uploadList = new ArrayList<UploadFileInfo>();
                int pathIndex = c.getColumnIndex(UPLOAD_FILEPATH);
                int nameIndex = c.getColumnIndex(UPLOAD_FILENAME);
                int sizeIndex = c.getColumnIndex(UPLOAD_FILESIZE);
                int wbPathIndex = c.getColumnIndex(UPLOAD_WBPATH);                
                int stateIndex = c.getColumnIndex(UPLOAD_STATE);
                
                do
                {
                    
                    String path = c.getString(pathIndex);
                    String name = c.getString(nameIndex);
                    long size = c.getLong(sizeIndex);
                    String wbPath = c.getString(wbPathIndex);                        
                    int state = c.getInt(stateIndex);
                    
                    // The constant 1 is passed as the last argument for every capture row.
                    // Transaction id, URL, node id and uploaded size are not carried over.
                    UploadFileInfo taskInfo = new UploadFileInfo(path, wbPath, name, size, 1);
                    
                    if (state == 7)
                    {
                        uploadList.add(taskInfo);
                    }
                }
                while (c.moveToNext());
            }
            
            c.close();
        }     
        
        return uploadList;
    }

    // update the upload state of a task
    public boolean update(String $userId, String $filePath, String $wbPath, int $state)
    {
        // Sets a new state and refreshes _time on the rows that match the triple; wb path, file
        // path and user id are written back with the values they were matched on. Nothing is
        // inserted when no row matches, and the method then returns false.
        if ($wbPath == null || $filePath == null || $userId == null)
        {
            return false;
        }
        
        // Because _time is reset here, a state change makes the row count as recent for
        // deleteByBaseTime.
        long uploadTime = System.currentTimeMillis();
        boolean isSuccess = false;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(UPLOAD_WBPATH, $wbPath);
        contentValues.put(UPLOAD_FILEPATH, $filePath);
        contentValues.put(UPLOAD_STATE, $state);
        contentValues.put(UPLOAD_USERID, $userId);
        contentValues.put(UPLOAD_TIME, uploadTime);
        String whereClauses = UPLOAD_WBPATH + "=? and "+UPLOAD_FILEPATH+"=? and "+UPLOAD_USERID+"=?";
        String[] whereArgs = new String[]
        { $wbPath, $filePath, $userId};

        int affectRow = db.update(UPLOAD_FAIL_TABLE, contentValues, whereClauses, whereArgs);
        if (affectRow > 0)
        {
            isSuccess = true;
        }
        return isSuccess;
    }

}
