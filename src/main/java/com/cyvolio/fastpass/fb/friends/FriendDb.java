/*
 * Keeps three SQLite tables in one database file: known peers with their authorization time, a log
 * of file transfers per peer, and a map from a MAC address to a peer id. Every public method gets
 * a readable or writable database from the inner FriendDbHelper, runs a single insert, update,
 * delete or query, and closes any cursor it opened. History rows become FBTaskInfo objects in two
 * steps: getHistoryIndex resolves the column positions once per cursor, then getFBTaskInfo reads
 * each row. Friend queries join each friend row with counts and times taken from the history
 * table. close() must be the last call, because every method reads mDbHelper, which close() sets
 * to null.
 */
package com.cyvolio.fastpass.fb.friends;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvolio.fastpass.task.FBTaskInfo;

import java.util.ArrayList;

public class FriendDb
{
  /**
   * Peer state codes; queryFriend sets mStatus to the literal 1, which is FRIEND_STATUS_UNKNOWN.
   */
  public static final int FRIEND_STATUS_OFFLINE = 3;
  public static final int FRIEND_STATUS_ONLINE = 2;
  public static final int FRIEND_STATUS_ONRECEIVEMODE = 4;
  public static final int FRIEND_STATUS_UNKNOWN = 1;
  /**
   * Seconds an authorization stays valid; checkFriendAuthorization uses the same 300 as a literal.
   */
  public static final int MAX_AUTH_TIME = 300;
  private static final String BTMAP_MACADDR = "_address";
  private static final String BTMAP_PEERID = "_peerid";
  private static final String BTMAP_TABLE = "fb_tbmap_tbl";
  /**
   * The peer id is the primary key of the map table, so a peer maps to at most one address, but
   * nothing makes _address unique, so one address can map to several peers.
   */
  private static final String CREATE_BTMAP_TABLE = "create table fb_tbmap_tbl ( _address text, _peerid text primary key);";
  private static final String CREATE_FRIEND_TABLE = "create table fb_friend_tbl (_id INTEGER primary key autoincrement, _peerid text, _nickname text, _status INTEGER, _authtime INTEGER, _productid INTEGER);";
  /**
   * _filepath and _conntype are NOT NULL, which is why insertHistory turns a null path into an
   * empty string.
   */
  private static final String CREATE_HISTORY_TABLE = "create table fb_history_tbl (_id INTEGER primary key autoincrement, _peerid text, _type INTEGER not null, _time INTEGER, _filepath text not null, _conntype INTEGER not null, _status integer, _filename text, _filesize INTEGER, _fileurl text, _sourcetype INTEGER, _filecatalog text, _errorcode INTEGER, _cid text);";
  private static final String DROP_BTMAP_TABLE = "drop table if exists fb_tbmap_tbl;";
  private static final String DROP_FRIEND_TABLE = "drop table if exists fb_friend_tbl;";
  private static final String DROP_HISTORY_TABLE = "drop table if exists fb_history_tbl;";
  private static final String FRIEND_AUTHTIME = "_authtime";
  private static final String FRIEND_DB = "fb_friend.db";
  private static final String FRIEND_ID = "_id";
  private static final String FRIEND_NICKNAME = "_nickname";
  private static final String FRIEND_PEERID = "_peerid";
  private static final String FRIEND_PRODUCTID = "_productid";
  private static final String FRIEND_TABLE = "fb_friend_tbl";
  private static final String HISTORY_CID = "_cid";
  private static final String HISTORY_CONNTYPE = "_conntype";
  private static final String HISTORY_ERRORCODE = "_errorcode";
  private static final String HISTORY_FILECATALOG = "_filecatalog";
  private static final String HISTORY_FILENAME = "_filename";
  private static final String HISTORY_FILEPATH = "_filepath";
  private static final String HISTORY_FILESIZE = "_filesize";
  private static final String HISTORY_FILEURL = "_fileurl";
  private static final String HISTORY_ID = "_id";
  private static final String HISTORY_PEERID = "_peerid";
  private static final String HISTORY_SOURCETYPE = "_sourcetype";
  private static final String HISTORY_STATUS = "_status";
  private static final String HISTORY_TABLE = "fb_history_tbl";
  private static final String HISTORY_TIME = "_time";
  private static final String HISTORY_TYPE = "_type";
  private static final String TIME_ASC = "_time ASC";
  private static final String TIME_DESC = "_time DESC";
  /**
   * Passed to SQLiteOpenHelper; raising it triggers onUpgrade, which wipes every table.
   */
  private static int DB_VERSION = 8;
  /**
   * Created in the constructor and nulled by close(); every method dereferences it.
   */
  private FriendDbHelper mDbHelper = null;

  public FriendDb(Context context)
  {
    this.mDbHelper = new FriendDbHelper(context);
  }

  /**
   * Returns true when the map table already has a row for this peer id, which insertBtMap uses to
   * refuse a second mapping; a null id gives false without a query.
   */
  private boolean checkIsExists(String peerid)
  {
    boolean result = false;
    if (peerid != null)
    {
      Cursor cursor = this.mDbHelper.getReadableDatabase().query("fb_tbmap_tbl", null, "_peerid=?", new String[] { peerid }, null, null, null);
      if (cursor != null)
      {
        result = cursor.moveToFirst();
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Builds one FBTaskInfo from the row the cursor is on now, using positions from getHistoryIndex;
   * the cursor must already be on a valid row. A null cursor or index gives null.
   */
  private FBTaskInfo getFBTaskInfo(Cursor cursor, HistoryIndex index)
  {
    FBTaskInfo info = null;
    if ((cursor != null) && (index != null))
    {
      int dbId = cursor.getInt(index.id);
      String peerid = cursor.getString(index.peerid);
      int type = cursor.getInt(index.type);
      long time = cursor.getLong(index.timestamp);
      String filePath = cursor.getString(index.filePath);
      int connType = cursor.getInt(index.connType);
      int status = cursor.getInt(index.status);
      String fileName = cursor.getString(index.fileName);
      long fileSize = cursor.getLong(index.fileSize);
      String fileUrl = cursor.getString(index.fileUrl);
      int sourceType = cursor.getInt(index.sourceType);
      String fileCatalog = cursor.getString(index.fileType);
      int errorCode = cursor.getInt(index.errorCode);
      String cid = cursor.getString(index.cid);
      // The constructor takes its arguments in a different order from the columns (path, url,
      // name, size, catalog, type, conntype, peer, source type, time), so the values are read into
      // locals first.
      info = new FBTaskInfo(filePath, fileUrl, fileName, fileSize, fileCatalog, type, connType, peerid, sourceType, time, null);
      info.setDbId(dbId);
      info.setErrCode(errorCode);
      // The cid goes into both the mCid setter and mparam, so either field can be read later.
      info.setmCid(cid);
      info.mparam = cid;
      info.mstatus = status;
    }
    return info;
  }

  /**
   * Resolves all fourteen history column positions once, so paged loops can reuse them for every
   * row. Any column missing from the cursor's projection gets -1, so callers that pass a
   * projection must include all fourteen names.
   */
  private HistoryIndex getHistoryIndex(Cursor cursor)
  {
    HistoryIndex index = new HistoryIndex();
    index.id = cursor.getColumnIndex("_id");
    index.peerid = cursor.getColumnIndex("_peerid");
    index.type = cursor.getColumnIndex("_type");
    index.timestamp = cursor.getColumnIndex("_time");
    index.filePath = cursor.getColumnIndex("_filepath");
    index.connType = cursor.getColumnIndex("_conntype");
    index.status = cursor.getColumnIndex("_status");
    index.fileName = cursor.getColumnIndex("_filename");
    index.fileSize = cursor.getColumnIndex("_filesize");
    index.fileUrl = cursor.getColumnIndex("_fileurl");
    index.sourceType = cursor.getColumnIndex("_sourcetype");
    index.fileType = cursor.getColumnIndex("_filecatalog");
    index.errorCode = cursor.getColumnIndex("_errorcode");
    index.cid = cursor.getColumnIndex("_cid");
    return index;
  }

  /**
   * True only if the peer has a friend row whose _authtime, in epoch seconds, is non-zero and less
   * than 300 seconds old. Example: authTime 1000 passes at now 1299 and fails at now 1300. Only
   * the first matching row is checked.
   */
  public boolean checkFriendAuthorization(String peerid)
  {
    boolean result = false;
    if (peerid != null)
    {
      Cursor cursor = this.mDbHelper.getReadableDatabase().query("fb_friend_tbl", null, "_peerid=?", new String[] { peerid }, null, null, null);
      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          int authTime = cursor.getInt(cursor.getColumnIndex("_authtime"));
          // Milliseconds are divided to seconds before the int cast, so the comparison happens in
          // the same unit as the stored _authtime.
          int now = (int)(System.currentTimeMillis() / 1000L);
          // an authorization stays valid for 300 seconds; 0 means not authorized
          if ((authTime + 300 > now) && (authTime != 0))
            result = true;
        }
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Tells whether any friend row exists for this peer id; insertFriend calls it to avoid
   * duplicates, because the _peerid column itself has no unique constraint.
   */
  public boolean checkFriendPeerid(String peerid)
  {
    boolean result = false;
    if (peerid != null)
    {
      Cursor cursor = this.mDbHelper.getReadableDatabase().query("fb_friend_tbl", null, "_peerid=?", new String[] { peerid }, null, null, null);
      if (cursor != null)
      {
        if (cursor.moveToFirst())
          result = true;
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Checks for a history row by its autoincrement id; moveToFirst is false on an empty result.
   */
  public boolean checkHistoryIsExist(int id)
  {
    boolean result = false;
    SQLiteDatabase db = this.mDbHelper.getReadableDatabase();
    String idString = String.valueOf(id);
    Cursor cursor = db.query("fb_history_tbl", null, "_id=?", new String[] { idString }, null, null, null);
    if (cursor != null)
    {
      result = cursor.moveToFirst();
      cursor.close();
    }
    return result;
  }

  /**
   * True when at least one map row has this address; a null address returns false without a query.
   */
  public boolean checkMacAddrIsExists(String macAddress)
  {
    boolean result = false;
    if (macAddress != null)
    {
      Cursor cursor = this.mDbHelper.getReadableDatabase().query("fb_tbmap_tbl", null, "_address=?", new String[] { macAddress }, null, null, null);
      if (cursor != null)
      {
        result = cursor.moveToFirst();
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Closes the helper's database connections; calling it twice is harmless because of the null
   * check, but no other method may be called afterwards.
   */
  public void close()
  {
    if (this.mDbHelper != null)
    {
      this.mDbHelper.close();
      this.mDbHelper = null;
    }
  }

  /**
   * The where clause "1" makes SQLiteDatabase.delete remove every row and still report how many
   * were removed, so the result is false only when the table was already empty.
   */
  public boolean deleteAllFriends()
  {
    SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
    return db.delete("fb_friend_tbl", "1", null) > 0;
  }

  /**
   * Same "1" trick as deleteAllFriends: clears the whole transfer log and returns true if anything
   * was removed.
   */
  public boolean deleteAllHistory()
  {
    return this.mDbHelper.getWritableDatabase().delete("fb_history_tbl", "1", null) > 0;
  }

  /**
   * Deletes by the autoincrement row id; the int goes in as a bound string argument.
   */
  public boolean deleteFriend(int id)
  {
    SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
    String idString = String.valueOf(id);
    return db.delete("fb_friend_tbl", "_id=?", new String[] { idString }) > 0;
  }

  /**
   * Removes every friend row with this peer id; false for a null id or when nothing matched.
   * History rows for the peer are kept; deleteHistoryByPeerId removes those.
   */
  public boolean deleteFriend(String peerid)
  {
    boolean result = false;
    if (peerid != null)
    {
      SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
      String[] selectionArgs = new String[1];
      selectionArgs[0] = peerid;
      if (db.delete("fb_friend_tbl", "_peerid=?", selectionArgs) > 0)
        result = true;
    }
    return result;
  }

  public boolean deleteHistory(int id)
  {
    SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
    String idString = String.valueOf(id);
    // delete returns the number of rows removed, so zero (no such id) maps to false.
    if (db.delete("fb_history_tbl", "_id=?", new String[] { idString }) <= 0)
      return false;
    return true;
  }

  /**
   * Drops the entire transfer log of one peer, in all directions; true if at least one row went.
   */
  public boolean deleteHistoryByPeerId(String peerid)
  {
    boolean result = false;
    if (peerid != null)
    {
      String[] selectionArgs = new String[1];
      selectionArgs[0] = peerid;
      if (this.mDbHelper.getWritableDatabase().delete("fb_history_tbl", "_peerid=?", selectionArgs) > 0)
        result = true;
    }
    return result;
  }

  /**
   * Removes every history row whose _time is at or before the given value, inclusive. The bound
   * text takes on the column's integer affinity, so the comparison is numeric. Example: time 500
   * removes rows stamped 499 and 500 and keeps 501.
   */
  public boolean deleteHistoryByTime(long time)
  {
    String[] selectionArgs = new String[1];
    selectionArgs[0] = String.valueOf(time);
    return this.mDbHelper.getWritableDatabase().delete("fb_history_tbl", "_time<=?", selectionArgs) > 0;
  }

  /**
   * Sets _authtime to 0 on every friend, which makes checkFriendAuthorization fail for all peers
   * until updateFriendAuthTime stores a new time. The null where clause updates all rows.
   */
  public boolean initFriendAuthTime()
  {
    SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("_authtime", Integer.valueOf(0));
    return db.update("fb_friend_tbl", values, null, null) > 0;
  }

  /**
   * Adds an address-to-peer row only when both values are non-null and the peer has no mapping
   * yet; an existing mapping is never replaced, and the call returns false.
   */
  public boolean insertBtMap(String macAddress, String peerid)
  {
    boolean result = false;
    if ((peerid != null) && (macAddress != null) && (!checkIsExists(peerid)))
    {
      SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put("_address", macAddress);
      values.put("_peerid", peerid);
      // insert returns -1 on failure, for example a primary key clash that slips past the
      // existence check.
      if (db.insert("fb_tbmap_tbl", null, values) != -1L)
        result = true;
    }
    return result;
  }

  /**
   * Used when only the peer id is known: stores the nickname as the literal "unknown_name" with
   * the given auth time.
   */
  public boolean insertFriend(String peerid, int authTime, int productId)
  {
    return insertFriend(peerid, "unknown_name", authTime, productId);
  }

  /**
   * Stores the friend with auth time 0, so it starts unauthorized until updateFriendAuthTime runs.
   */
  public boolean insertFriend(String peerid, String nickName, int productId)
  {
    return insertFriend(peerid, nickName, 0, productId);
  }

  /**
   * Returns false for a null id and also when the peer already exists, so callers cannot tell a
   * duplicate from a failed insert; updateFriend changes an existing row. _status is not written
   * and stays NULL.
   */
  public boolean insertFriend(String peerid, String nickName, int authTime, int productId)
  {
    boolean result = false;
    if (peerid != null)
    {
      // an already known peer is not inserted again
      if (!checkFriendPeerid(peerid))
      {
        SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_peerid", peerid);
        values.put("_nickname", nickName);
        values.put("_authtime", Integer.valueOf(authTime));
        values.put("_productid", Integer.valueOf(productId));
        long rowId = db.insert("fb_friend_tbl", null, values);
        if (rowId != -1L)
          result = true;
      }
    }
    return result;
  }

  /**
   * Appends one transfer record; an empty or null peer id is rejected. Null path and url are
   * stored as empty strings. Example of the file-name fallback: path "/sdcard/a/b.jpg" with no
   * name stores "b.jpg", and a path with no slash is used whole.
   */
  public boolean insertHistory(String peerid, int type, String filePath, int connType, int status, String fileName, long fileSize, String fileUrl, int sourceType, String fileCatalog, int errorCode, long time, String cid)
  {
    boolean result = false;
    if ((peerid != null) && (peerid.length() != 0))
    {
      String path;
      if (filePath == null)
        path = "";
      else
        path = filePath;
      String url;
      if (fileUrl == null)
        url = "";
      else
        url = fileUrl;
      // without a file name, the last segment of the path is used
      if ((fileName == null) || (fileName.length() == 0))
      {
        int separator = path.lastIndexOf("/");
        if (separator != -1)
          fileName = path.substring(separator + 1);
        else
          fileName = path;
      }
      ContentValues values = new ContentValues();
      values.put("_peerid", peerid);
      values.put("_type", Integer.valueOf(type));
      values.put("_time", Long.valueOf(time));
      values.put("_filepath", path);
      values.put("_conntype", Integer.valueOf(connType));
      values.put("_status", Integer.valueOf(status));
      values.put("_filename", fileName);
      values.put("_filesize", Long.valueOf(fileSize));
      values.put("_fileurl", url);
      values.put("_sourcetype", Integer.valueOf(sourceType));
      values.put("_filecatalog", fileCatalog);
      values.put("_errorcode", Integer.valueOf(errorCode));
      values.put("_cid", cid);
      long rowId = this.mDbHelper.getWritableDatabase().insert("fb_history_tbl", null, values);
      // Autoincrement ids start at 1, so a positive row id means the insert succeeded and -1 means
      // it failed.
      result = rowId > 0L;
    }
    return result;
  }

  /**
   * Returns every friend with per-peer transfer statistics, or null rather than an empty list when
   * the friend table has no rows. Each friend costs two extra history queries, so 10 friends run
   * 21 queries in all.
   */
  public ArrayList<FriendInfo> queryFriend()
  {
    SQLiteDatabase db = this.mDbHelper.getReadableDatabase();
    ArrayList<FriendInfo> list = null;
    Cursor cursor = db.query("fb_friend_tbl", null, null, null, null, null, null);
    if (cursor != null)
    {
      if (cursor.moveToFirst())
      {
        list = new ArrayList<FriendInfo>();
        int idColumn = cursor.getColumnIndex("_id");
        int peeridColumn = cursor.getColumnIndex("_peerid");
        int nickNameColumn = cursor.getColumnIndex("_nickname");
        int authTimeColumn = cursor.getColumnIndex("_authtime");
        int productIdColumn = cursor.getColumnIndex("_productid");
        while (true)
        {
          FriendInfo info = new FriendInfo();
          info.mId = cursor.getInt(idColumn);
          info.mPeerid = cursor.getString(peeridColumn);
          info.mNickName = cursor.getString(nickNameColumn);
          // Status is not read from the table; every returned friend is marked 1 (unknown) and
          // callers must fill in live state.
          info.mStatus = 1;
          info.mAuthTime = cursor.getInt(authTimeColumn);
          info.mProductId = cursor.getInt(productIdColumn);
          String[] sendArgs = new String[2];
          sendArgs[0] = info.mPeerid;
          sendArgs[1] = "1";
          // History rows of _type 1 count into mSendTimes; ascending time order puts the newest
          // row last, which moveToLast reads.
          Cursor sendCursor = db.query("fb_history_tbl", null, "_peerid=? and _type=?", sendArgs, null, null, "_time ASC");
          long lastSendTime = 0L;
          info.mSendTimes = 0;
          if (sendCursor != null)
          {
            info.mSendTimes = sendCursor.getCount();
            if (sendCursor.moveToLast())
            {
              int timeColumn = sendCursor.getColumnIndex("_time");
              lastSendTime = sendCursor.getLong(timeColumn);
            }
            sendCursor.close();
          }
          String[] receiveArgs = new String[2];
          receiveArgs[0] = info.mPeerid;
          receiveArgs[1] = "2";
          // Rows of _type 2 feed mReceiveTimes and the receive side of mLastTime the same way.
          Cursor receiveCursor = db.query("fb_history_tbl", null, "_peerid=? and _type=?", receiveArgs, null, null, "_time ASC");
          long lastTime = 0L;
          info.mReceiveTimes = 0;
          if (receiveCursor != null)
          {
            info.mReceiveTimes = receiveCursor.getCount();
            if (receiveCursor.moveToLast())
            {
              int timeColumn = receiveCursor.getColumnIndex("_time");
              lastTime = receiveCursor.getLong(timeColumn);
            }
            receiveCursor.close();
          }
          // mLastTime is the later of the newest type 1 and newest type 2 times. Example: 700 and
          // 900 give 900. With no history at all, both stay 0 and the current time in milliseconds
          // is used instead.
          if (lastSendTime > lastTime)
            lastTime = lastSendTime;
          if (lastTime == 0L)
            lastTime = System.currentTimeMillis();
          info.mLastTime = lastTime;
          list.add(info);
          if (!cursor.moveToNext())
            break;
        }
      }
      cursor.close();
    }
    return list;
  }

  /**
   * Pages the friend list from row start, filled in the same way as queryFriend. Returns null when
   * the table is empty or start is at or beyond the row count. Example: start 10, count 5, 12
   * friends returns rows 10 and 11.
   */
  public ArrayList<FriendInfo> queryFriend(int start, int count)
  {
    SQLiteDatabase db = this.mDbHelper.getReadableDatabase();
    ArrayList<FriendInfo> list = null;
    Cursor cursor = db.query("fb_friend_tbl", null, null, null, null, null, null);
    if (cursor != null)
    {
      int total = cursor.getCount();
      if ((cursor.moveToFirst()) && (start < total))
      {
        cursor.moveToPosition(start);
        list = new ArrayList<FriendInfo>();
        int idColumn = cursor.getColumnIndex("_id");
        int peeridColumn = cursor.getColumnIndex("_peerid");
        int nickNameColumn = cursor.getColumnIndex("_nickname");
        int authTimeColumn = cursor.getColumnIndex("_authtime");
        int productIdColumn = cursor.getColumnIndex("_productid");
        int position = start;
        // The do-while adds the row at start before checking the limit, so a count of zero or less
        // still yields one entry.
        do
        {
          position++;
          FriendInfo info = new FriendInfo();
          info.mId = cursor.getInt(idColumn);
          info.mPeerid = cursor.getString(peeridColumn);
          info.mNickName = cursor.getString(nickNameColumn);
          info.mStatus = 1;
          info.mAuthTime = cursor.getInt(authTimeColumn);
          info.mProductId = cursor.getInt(productIdColumn);
          String[] sendArgs = new String[2];
          sendArgs[0] = info.mPeerid;
          sendArgs[1] = "1";
          Cursor sendCursor = db.query("fb_history_tbl", null, "_peerid=? and _type=?", sendArgs, null, null, "_time ASC");
          long lastSendTime = 0L;
          info.mSendTimes = 0;
          if (sendCursor != null)
          {
            info.mSendTimes = sendCursor.getCount();
            if (sendCursor.moveToLast())
            {
              int timeColumn = sendCursor.getColumnIndex("_time");
              lastSendTime = sendCursor.getLong(timeColumn);
            }
            sendCursor.close();
          }
          String[] receiveArgs = new String[2];
          receiveArgs[0] = info.mPeerid;
          receiveArgs[1] = "2";
          Cursor receiveCursor = db.query("fb_history_tbl", null, "_peerid=? and _type=?", receiveArgs, null, null, "_time ASC");
          long lastTime = 0L;
          info.mReceiveTimes = 0;
          if (receiveCursor != null)
          {
            info.mReceiveTimes = receiveCursor.getCount();
            if (receiveCursor.moveToLast())
            {
              int timeColumn = receiveCursor.getColumnIndex("_time");
              lastTime = receiveCursor.getLong(timeColumn);
            }
            receiveCursor.close();
          }
          if (lastSendTime > lastTime)
            lastTime = lastSendTime;
          if (lastTime == 0L)
            lastTime = System.currentTimeMillis();
          info.mLastTime = lastTime;
          list.add(info);
        }
        while ((cursor.moveToNext()) && (position < start + count));
      }
      cursor.close();
    }
    return list;
  }

  /**
   * Counts rows by fetching a full cursor and reading getCount, rather than using an SQL COUNT.
   */
  public int queryFriendCount()
  {
    int count = 0;
    SQLiteDatabase db = this.mDbHelper.getReadableDatabase();
    Cursor cursor = db.query("fb_friend_tbl", null, null, null, null, null, null);
    if (cursor != null)
    {
      count = cursor.getCount();
      cursor.close();
    }
    return count;
  }

  /**
   * Looks up one transfer by row id, returning null when absent; here the id is concatenated into
   * the where clause instead of bound.
   */
  public FBTaskInfo queryHistory(int id)
  {
    FBTaskInfo info = null;
    SQLiteDatabase db = this.mDbHelper.getReadableDatabase();
    String idString = String.valueOf(id);
    Cursor cursor = db.query("fb_history_tbl", null, "_id=" + idString, null, null, null, null);
    if (cursor != null)
    {
      if (cursor.moveToFirst())
      {
        HistoryIndex index = getHistoryIndex(cursor);
        info = getFBTaskInfo(cursor, index);
      }
      cursor.close();
    }
    return info;
  }

  /**
   * Finds the transfer identified by peer, url and source type, the same key updateHistory uses.
   * If several rows share that key, the first row the query returns is used, and no ordering is
   * requested.
   */
  public FBTaskInfo queryHistory(String peerid, String fileUrl, int sourceType)
  {
    FBTaskInfo info = null;
    if ((peerid != null) && (fileUrl != null))
    {
      // The projection lists exactly the fourteen columns getHistoryIndex resolves, so no index
      // comes back as -1.
      String[] columns = new String[14];
      columns[0] = "_id";
      columns[1] = "_conntype";
      columns[2] = "_time";
      columns[3] = "_status";
      columns[4] = "_filename";
      columns[5] = "_filesize";
      columns[6] = "_fileurl";
      columns[7] = "_sourcetype";
      columns[8] = "_filecatalog";
      columns[9] = "_peerid";
      columns[10] = "_type";
      columns[11] = "_filepath";
      columns[12] = "_errorcode";
      columns[13] = "_cid";
      String[] selectionArgs = new String[3];
      selectionArgs[0] = peerid;
      selectionArgs[1] = fileUrl;
      selectionArgs[2] = String.valueOf(sourceType);
      Cursor cursor = this.mDbHelper.getReadableDatabase().query("fb_history_tbl", columns, "_peerid=? and _fileurl=? and _sourcetype=?", selectionArgs, null, null, null);
      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          HistoryIndex index = getHistoryIndex(cursor);
          info = getFBTaskInfo(cursor, index);
        }
        cursor.close();
      }
    }
    return info;
  }

  /**
   * Pages the whole log newest first by _time. Null when empty or when start is at or beyond the
   * total. As in queryFriend(int, int), the row at start is always taken before count is checked.
   */
  public ArrayList<FBTaskInfo> queryHistory(int start, int count)
  {
    ArrayList<FBTaskInfo> list = null;
    SQLiteDatabase db = this.mDbHelper.getReadableDatabase();
    Cursor cursor = db.query("fb_history_tbl", null, null, null, null, null, "_time DESC");
    if (cursor != null)
    {
      int total = cursor.getCount();
      // moveToPosition is checked here as well, so a negative start returns null instead of
      // reading an invalid row.
      if ((cursor.moveToFirst()) && (start < total) && (cursor.moveToPosition(start)))
      {
        list = new ArrayList<FBTaskInfo>();
        HistoryIndex index = getHistoryIndex(cursor);
        int position = start;
        do
        {
          position++;
          list.add(getFBTaskInfo(cursor, index));
        }
        while ((cursor.moveToNext()) && (position < start + count));
      }
      cursor.close();
    }
    return list;
  }

  /**
   * Same paging as queryHistory(int, int), limited to one peer's rows; null for a null peer id.
   */
  public ArrayList<FBTaskInfo> queryHistoryByPeerid(String peerid, int start, int count)
  {
    ArrayList<FBTaskInfo> list = null;
    if (peerid != null)
    {
      SQLiteDatabase db = this.mDbHelper.getReadableDatabase();
      String[] selectionArgs = new String[1];
      selectionArgs[0] = peerid;
      Cursor cursor = db.query("fb_history_tbl", null, "_peerid=?", selectionArgs, null, null, "_time DESC");
      if (cursor != null)
      {
        int total = cursor.getCount();
        if ((cursor.moveToFirst()) && (start < total) && (cursor.moveToPosition(start)))
        {
          list = new ArrayList<FBTaskInfo>();
          HistoryIndex index = getHistoryIndex(cursor);
          int position = start;
          do
          {
            position++;
            list.add(getFBTaskInfo(cursor, index));
          }
          while ((cursor.moveToNext()) && (position < start + count));
        }
        cursor.close();
      }
    }
    return list;
  }

  /**
   * Total number of transfer records across all peers, 0 if the cursor is null.
   */
  public int queryHistoryCount()
  {
    int count = 0;
    SQLiteDatabase db = this.mDbHelper.getReadableDatabase();
    Cursor cursor = db.query("fb_history_tbl", null, null, null, null, null, null);
    if (cursor != null)
    {
      count = cursor.getCount();
      cursor.close();
    }
    return count;
  }

  /**
   * Number of history rows for one peer, all types together; 0 for a null id.
   */
  public int queryHistoryCount(String peerid)
  {
    int count = 0;
    if (peerid != null)
    {
      SQLiteDatabase db = this.mDbHelper.getReadableDatabase();
      String[] selectionArgs = new String[1];
      selectionArgs[0] = peerid;
      Cursor cursor = db.query("fb_history_tbl", null, "_peerid=?", selectionArgs, null, null, null);
      if (cursor != null)
      {
        count = cursor.getCount();
        cursor.close();
      }
    }
    return count;
  }

  /**
   * Ordering by _id descending returns the most recently inserted record, which need not have the
   * largest _time.
   */
  public FBTaskInfo queryLastHistory()
  {
    FBTaskInfo info = null;
    Cursor cursor = this.mDbHelper.getReadableDatabase().query("fb_history_tbl", null, null, null, null, null, "_id desc");
    if (cursor != null)
    {
      if (cursor.moveToFirst())
      {
        HistoryIndex index = getHistoryIndex(cursor);
        info = getFBTaskInfo(cursor, index);
      }
      cursor.close();
    }
    return info;
  }

  /**
   * Returns the peer id mapped to an address, or null. Since an address may have several rows, the
   * first row returned wins.
   */
  public String queryPeeridByMacAddress(String macAddress)
  {
    String peerid = null;
    if (macAddress != null)
    {
      SQLiteDatabase db = this.mDbHelper.getReadableDatabase();
      String[] columns = new String[1];
      columns[0] = "_peerid";
      String[] selectionArgs = new String[1];
      selectionArgs[0] = macAddress;
      Cursor cursor = db.query("fb_tbmap_tbl", columns, "_address=?", selectionArgs, null, null, null);
      if (cursor != null)
      {
        if (cursor.moveToFirst())
        {
          int peeridColumn = cursor.getColumnIndex("_peerid");
          peerid = cursor.getString(peeridColumn);
        }
        cursor.close();
      }
    }
    return peerid;
  }

  /**
   * Changes nickname and product id of every row with this peer; false if none matched, and no row
   * is created in that case.
   */
  public boolean updateFriend(String peerid, String nickName, int productId)
  {
    boolean result = false;
    if (peerid != null)
    {
      SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put("_nickname", nickName);
      values.put("_productid", Integer.valueOf(productId));
      if (db.update("fb_friend_tbl", values, "_peerid=?", new String[] { peerid }) > 0)
        result = true;
    }
    return result;
  }

  /**
   * Stores an authorization time in epoch seconds, which checkFriendAuthorization compares with
   * the current time. Passing 0 revokes the authorization.
   */
  public boolean updateFriendAuthTime(String peerid, int authTime)
  {
    boolean result = false;
    if (peerid != null)
    {
      SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put("_authtime", Integer.valueOf(authTime));
      if (db.update("fb_friend_tbl", values, "_peerid=?", new String[] { peerid }) > 0)
        result = true;
    }
    return result;
  }

  /**
   * Updates only status and error code of one record, selected by row id.
   */
  public boolean updateHistory(int id, int status, int errorCode)
  {
    ContentValues values = new ContentValues();
    values.put("_status", Integer.valueOf(status));
    values.put("_errorcode", Integer.valueOf(errorCode));
    return this.mDbHelper.getWritableDatabase().update("fb_history_tbl", values, "_id=?", new String[] { String.valueOf(id) }) > 0;
  }

  /**
   * Updates status and error code of every row matching peer, url and source type. The three key
   * columns are also rewritten, but with the values they were matched on, so they do not change.
   */
  public boolean updateHistory(String peerid, String fileUrl, int sourceType, int status, int errorCode)
  {
    boolean result = false;
    if ((peerid != null) && (fileUrl != null))
    {
      ContentValues values = new ContentValues();
      values.put("_peerid", peerid);
      values.put("_sourcetype", Integer.valueOf(sourceType));
      values.put("_fileurl", fileUrl);
      values.put("_status", Integer.valueOf(status));
      values.put("_errorcode", Integer.valueOf(errorCode));
      SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
      String sourceTypeString = String.valueOf(sourceType);
      String[] selectionArgs = new String[3];
      selectionArgs[0] = peerid;
      selectionArgs[1] = fileUrl;
      selectionArgs[2] = sourceTypeString;
      String whereClause = "_peerid=? and _fileurl=? and _sourcetype=?";
      if (db.update("fb_history_tbl", values, whereClause, selectionArgs) > 0)
        result = true;
    }
    return result;
  }

  /**
   * Column positions for one history cursor, filled once by getHistoryIndex and read by
   * getFBTaskInfo for each row; fileType holds the _filecatalog position and timestamp the _time
   * position.
   */
  private class HistoryIndex
  {
    public int cid;
    public int connType;
    public int errorCode;
    public int fileName;
    public int filePath;
    public int fileSize;
    public int fileType;
    public int fileUrl;
    public int id;
    public int peerid;
    public int sourceType;
    public int status;
    public int timestamp;
    public int type;

    private HistoryIndex()
    {
    }
  }

  /**
   * Opens fb_friend.db at DB_VERSION and creates all three tables on first use;
   * getReadableDatabase and getWritableDatabase open the file lazily.
   */
  private final class FriendDbHelper extends SQLiteOpenHelper
  {
    public FriendDbHelper(Context context)
    {
      this(context, "fb_friend.db", null, FriendDb.DB_VERSION);
    }

    public FriendDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
      super(context, name, factory, version);
    }

    /**
     * Runs once when the database file does not exist yet, creating the friend, history and map
     * tables.
     */
    public void onCreate(SQLiteDatabase database)
    {
      database.execSQL("create table fb_friend_tbl (_id INTEGER primary key autoincrement, _peerid text, _nickname text, _status INTEGER, _authtime INTEGER, _productid INTEGER);");
      database.execSQL("create table fb_history_tbl (_id INTEGER primary key autoincrement, _peerid text, _type INTEGER not null, _time INTEGER, _filepath text not null, _conntype INTEGER not null, _status integer, _filename text, _filesize INTEGER, _fileurl text, _sourcetype INTEGER, _filecatalog text, _errorcode INTEGER, _cid text);");
      database.execSQL("create table fb_tbmap_tbl ( _address text, _peerid text primary key);");
    }

    /**
     * Any version change drops all three tables and recreates them, so every stored friend,
     * transfer record and address mapping is lost.
     */
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
      database.execSQL("drop table if exists fb_friend_tbl;");
      database.execSQL("drop table if exists fb_history_tbl;");
      database.execSQL("drop table if exists fb_tbmap_tbl;");
      onCreate(database);
    }
  }
}
