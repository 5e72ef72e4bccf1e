/*
 * Implements DownloadDao on a Room database for the download_entry table. Each call becomes a SQL
 * statement, and result rows are mapped back into DownloadEntry objects. The constructor builds
 * the insert, delete-by-id and status-update statements once. insertAll, delete and
 * updateDownloadFinished run them inside a transaction that commits only if
 * setTransactionSuccessful is reached, so an exception rolls the write back. The read methods
 * acquire a pooled RoomSQLiteQuery, bind their arguments and copy the ten columns of every cursor
 * row into a new DownloadEntry. They then close the cursor and release the query in a finally
 * block. Boolean fields are stored in the database as the integers 1 and 0.
 */
package com.pe.downloader.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the database handle and three reusable write statements, so one instance can serve
 * any number of calls; every query string is fixed except the IN lists, which are built per call.
 */
public class DownloadDao_Impl implements DownloadDao {
  /**
   * The database every method queries and whose transactions the write methods open. It is also
   * handed to each adapter and shared statement so they compile against the same connection.
   */
  private final RoomDatabase __db;

  /**
   * Binds one DownloadEntry per INSERT; with varargs it runs the statement once per entry.
   */
  private final EntityInsertionAdapter __insertionAdapterOfDownloadEntry;

  /**
   * Deletes by primary key alone; every other field of the passed entry is ignored.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfDownloadEntry;

  /**
   * A single compiled UPDATE that callers must acquire before binding and release afterwards so
   * later calls can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateDownloadFinished;

  public DownloadDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDownloadEntry = new EntityInsertionAdapter<DownloadEntry>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next autoincrement key: a
        // new entry with id 0 gets a fresh id, while an entry with id 7 is inserted as 7. OR ABORT
        // makes a clash on an existing id throw instead of replacing the row.
        return "INSERT OR ABORT INTO `download_entry`(`id`,`url`,`file_name`,`file_type`,`download_id`,`download_time`,`status`,`hash_url`,`is_selected`,`is_running`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadEntry value) {
        // Bind positions 1 to 10 must follow the column order in the INSERT above; reordering
        // either side silently writes values into the wrong columns.
        stmt.bindLong(1, value.id);
        // A missing url is stored as SQL NULL through bindNull rather than passed to bindString;
        // file_name and hash_url follow the same rule.
        if (value.url == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.url);
        }
        if (value.file_name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.file_name);
        }
        stmt.bindLong(4, value.file_type);
        stmt.bindLong(5, value.download_id);
        stmt.bindLong(6, value.download_time);
        stmt.bindLong(7, value.status);
        if (value.hash_url == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.hash_url);
        }
        final int _tmp;
        // Booleans are stored as 1 or 0, and the readers turn any nonzero value back into true.
        _tmp = value.is_selected ? 1 : 0;
        stmt.bindLong(9, _tmp);
        final int _tmp_1;
        _tmp_1 = value.is_running ? 1 : 0;
        stmt.bindLong(10, _tmp_1);
      }
    };
    this.__deletionAdapterOfDownloadEntry = new EntityDeletionOrUpdateAdapter<DownloadEntry>(__db) {
      @Override
      public String createQuery() {
        // Matches on id only, so deleting an entry whose id has no row changes nothing and raises
        // no error.
        return "DELETE FROM `download_entry` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadEntry value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__preparedStmtOfUpdateDownloadFinished = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes every row carrying the given download_id, not just one. Status is the first
        // placeholder and download_id the second.
        final String _query = "UPDATE download_entry SET status =? WHERE download_id =?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(DownloadEntry... downloadEntries) {
    // Wraps the whole batch in one transaction: if any entry aborts on a duplicate id,
    // endTransaction runs without the success mark and none of the batch is kept.
    __db.beginTransaction();
    try {
      // An empty array inserts nothing but still opens and commits an empty transaction.
      __insertionAdapterOfDownloadEntry.insert(downloadEntries);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(DownloadEntry downloadEntry) {
    __db.beginTransaction();
    try {
      // handle binds the entry's id into the DELETE and executes it.
      __deletionAdapterOfDownloadEntry.handle(downloadEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateDownloadFinished(long downloadId, int status) {
    // acquire hands out the shared compiled statement; the release in the finally block lets the
    // next call reuse it, even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDownloadFinished.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The SQL names status before download_id, so status goes to slot 1 even though downloadId
      // is the method's first parameter; swapping these would match rows by status value.
      _stmt.bindLong(_argIndex, status);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, downloadId);
      // The affected-row count is discarded, so an unknown downloadId updates zero rows without
      // any signal to the caller.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDownloadFinished.release(_stmt);
    }
  }

  @Override
  public List<DownloadEntry> getAll() {
    final String _sql = "SELECT * FROM download_entry";
    // No placeholders, so the pooled query is acquired with zero arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once, before the loop, and reused for every row;
      // getColumnIndexOrThrow fails fast if the table lacks a column.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("file_name");
      final int _cursorIndexOfFileType = _cursor.getColumnIndexOrThrow("file_type");
      final int _cursorIndexOfDownloadId = _cursor.getColumnIndexOrThrow("download_id");
      final int _cursorIndexOfDownloadTime = _cursor.getColumnIndexOrThrow("download_time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfHashUrl = _cursor.getColumnIndexOrThrow("hash_url");
      final int _cursorIndexOfIsSelected = _cursor.getColumnIndexOrThrow("is_selected");
      final int _cursorIndexOfIsRunning = _cursor.getColumnIndexOrThrow("is_running");
      // Sized to the row count; an empty table yields an empty list, never null.
      final List<DownloadEntry> _result = new ArrayList<DownloadEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DownloadEntry _item;
        _item = new DownloadEntry();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.url = _cursor.getString(_cursorIndexOfUrl);
        _item.file_name = _cursor.getString(_cursorIndexOfFileName);
        _item.file_type = _cursor.getInt(_cursorIndexOfFileType);
        _item.download_id = _cursor.getLong(_cursorIndexOfDownloadId);
        _item.download_time = _cursor.getLong(_cursorIndexOfDownloadTime);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        _item.hash_url = _cursor.getString(_cursorIndexOfHashUrl);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSelected);
        // Any nonzero stored value reads as true.
        _item.is_selected = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRunning);
        _item.is_running = _tmp_1 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on success and on exception alike, so neither the cursor nor the pooled query leaks.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DownloadEntry findDownloadEntry(long downloadId) {
    // LIMIT 1 returns a single row; with no ORDER BY, which row wins when several share a
    // download_id is left to SQLite.
    final String _sql = "SELECT * FROM download_entry WHERE download_id  =? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The lone placeholder takes downloadId at position 1.
    _statement.bindLong(_argIndex, downloadId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("file_name");
      final int _cursorIndexOfFileType = _cursor.getColumnIndexOrThrow("file_type");
      final int _cursorIndexOfDownloadId = _cursor.getColumnIndexOrThrow("download_id");
      final int _cursorIndexOfDownloadTime = _cursor.getColumnIndexOrThrow("download_time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfHashUrl = _cursor.getColumnIndexOrThrow("hash_url");
      final int _cursorIndexOfIsSelected = _cursor.getColumnIndexOrThrow("is_selected");
      final int _cursorIndexOfIsRunning = _cursor.getColumnIndexOrThrow("is_running");
      final DownloadEntry _result;
      // moveToFirst is false on an empty result, which makes the method return null rather than an
      // empty entry.
      if(_cursor.moveToFirst()) {
        _result = new DownloadEntry();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.url = _cursor.getString(_cursorIndexOfUrl);
        _result.file_name = _cursor.getString(_cursorIndexOfFileName);
        _result.file_type = _cursor.getInt(_cursorIndexOfFileType);
        _result.download_id = _cursor.getLong(_cursorIndexOfDownloadId);
        _result.download_time = _cursor.getLong(_cursorIndexOfDownloadTime);
        _result.status = _cursor.getInt(_cursorIndexOfStatus);
        _result.hash_url = _cursor.getString(_cursorIndexOfHashUrl);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSelected);
        _result.is_selected = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRunning);
        _result.is_running = _tmp_1 != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DownloadEntry> loadAllDownloading(List<Integer> arg) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The IN list is built per call with one placeholder per element; the statuses [1, 2] give
    // "... IN (?,?)".
    _stringBuilder.append("SELECT * FROM download_entry WHERE status IN (");
    final int _inputSize = arg.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Only the IN list has arguments, so the count equals the list size.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Integer _item : arg) {
      if (_item == null) {
        // A null element is bound as SQL NULL, and status IN (NULL) never matches a row, so it
        // adds no results.
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      // Element k of the list therefore lands in bind slot k + 1.
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("file_name");
      final int _cursorIndexOfFileType = _cursor.getColumnIndexOrThrow("file_type");
      final int _cursorIndexOfDownloadId = _cursor.getColumnIndexOrThrow("download_id");
      final int _cursorIndexOfDownloadTime = _cursor.getColumnIndexOrThrow("download_time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfHashUrl = _cursor.getColumnIndexOrThrow("hash_url");
      final int _cursorIndexOfIsSelected = _cursor.getColumnIndexOrThrow("is_selected");
      final int _cursorIndexOfIsRunning = _cursor.getColumnIndexOrThrow("is_running");
      final List<DownloadEntry> _result = new ArrayList<DownloadEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DownloadEntry _item_1;
        _item_1 = new DownloadEntry();
        _item_1.id = _cursor.getInt(_cursorIndexOfId);
        _item_1.url = _cursor.getString(_cursorIndexOfUrl);
        _item_1.file_name = _cursor.getString(_cursorIndexOfFileName);
        _item_1.file_type = _cursor.getInt(_cursorIndexOfFileType);
        _item_1.download_id = _cursor.getLong(_cursorIndexOfDownloadId);
        _item_1.download_time = _cursor.getLong(_cursorIndexOfDownloadTime);
        _item_1.status = _cursor.getInt(_cursorIndexOfStatus);
        _item_1.hash_url = _cursor.getString(_cursorIndexOfHashUrl);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSelected);
        _item_1.is_selected = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRunning);
        _item_1.is_running = _tmp_1 != 0;
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DownloadEntry> loadAllFinished(int status) {
    // Exact match on a single status value; no rows gives an empty list.
    final String _sql = "SELECT * FROM download_entry WHERE status =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The status argument fills the only placeholder.
    _statement.bindLong(_argIndex, status);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("file_name");
      final int _cursorIndexOfFileType = _cursor.getColumnIndexOrThrow("file_type");
      final int _cursorIndexOfDownloadId = _cursor.getColumnIndexOrThrow("download_id");
      final int _cursorIndexOfDownloadTime = _cursor.getColumnIndexOrThrow("download_time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfHashUrl = _cursor.getColumnIndexOrThrow("hash_url");
      final int _cursorIndexOfIsSelected = _cursor.getColumnIndexOrThrow("is_selected");
      final int _cursorIndexOfIsRunning = _cursor.getColumnIndexOrThrow("is_running");
      final List<DownloadEntry> _result = new ArrayList<DownloadEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DownloadEntry _item;
        _item = new DownloadEntry();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.url = _cursor.getString(_cursorIndexOfUrl);
        _item.file_name = _cursor.getString(_cursorIndexOfFileName);
        _item.file_type = _cursor.getInt(_cursorIndexOfFileType);
        _item.download_id = _cursor.getLong(_cursorIndexOfDownloadId);
        _item.download_time = _cursor.getLong(_cursorIndexOfDownloadTime);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        _item.hash_url = _cursor.getString(_cursorIndexOfHashUrl);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSelected);
        _item.is_selected = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRunning);
        _item.is_running = _tmp_1 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DownloadEntry> loadAllDownloadingWithFileType(List<Integer> arg, int type) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM download_entry WHERE status IN (");
    final int _inputSize = arg.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // The file_type placeholder comes after the whole IN list, so its position depends on the list
    // size.
    _stringBuilder.append(") AND file_type =");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // One argument per listed status plus one for file_type: the statuses [1, 2] with type 3 need
    // three.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Integer _item : arg) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Places type right after the list; in the same example it lands in slot 3.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, type);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("file_name");
      final int _cursorIndexOfFileType = _cursor.getColumnIndexOrThrow("file_type");
      final int _cursorIndexOfDownloadId = _cursor.getColumnIndexOrThrow("download_id");
      final int _cursorIndexOfDownloadTime = _cursor.getColumnIndexOrThrow("download_time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfHashUrl = _cursor.getColumnIndexOrThrow("hash_url");
      final int _cursorIndexOfIsSelected = _cursor.getColumnIndexOrThrow("is_selected");
      final int _cursorIndexOfIsRunning = _cursor.getColumnIndexOrThrow("is_running");
      final List<DownloadEntry> _result = new ArrayList<DownloadEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DownloadEntry _item_1;
        _item_1 = new DownloadEntry();
        _item_1.id = _cursor.getInt(_cursorIndexOfId);
        _item_1.url = _cursor.getString(_cursorIndexOfUrl);
        _item_1.file_name = _cursor.getString(_cursorIndexOfFileName);
        _item_1.file_type = _cursor.getInt(_cursorIndexOfFileType);
        _item_1.download_id = _cursor.getLong(_cursorIndexOfDownloadId);
        _item_1.download_time = _cursor.getLong(_cursorIndexOfDownloadTime);
        _item_1.status = _cursor.getInt(_cursorIndexOfStatus);
        _item_1.hash_url = _cursor.getString(_cursorIndexOfHashUrl);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSelected);
        _item_1.is_selected = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRunning);
        _item_1.is_running = _tmp_1 != 0;
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DownloadEntry> loadAllFinishedWithFileType(int status, int type) {
    final String _sql = "SELECT * FROM download_entry WHERE status =? AND file_type =?";
    // Two fixed placeholders: status first, then file_type.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, status);
    _argIndex = 2;
    // type fills slot 2 to match the file_type placeholder that follows status.
    _statement.bindLong(_argIndex, type);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("file_name");
      final int _cursorIndexOfFileType = _cursor.getColumnIndexOrThrow("file_type");
      final int _cursorIndexOfDownloadId = _cursor.getColumnIndexOrThrow("download_id");
      final int _cursorIndexOfDownloadTime = _cursor.getColumnIndexOrThrow("download_time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfHashUrl = _cursor.getColumnIndexOrThrow("hash_url");
      final int _cursorIndexOfIsSelected = _cursor.getColumnIndexOrThrow("is_selected");
      final int _cursorIndexOfIsRunning = _cursor.getColumnIndexOrThrow("is_running");
      final List<DownloadEntry> _result = new ArrayList<DownloadEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DownloadEntry _item;
        _item = new DownloadEntry();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.url = _cursor.getString(_cursorIndexOfUrl);
        _item.file_name = _cursor.getString(_cursorIndexOfFileName);
        _item.file_type = _cursor.getInt(_cursorIndexOfFileType);
        _item.download_id = _cursor.getLong(_cursorIndexOfDownloadId);
        _item.download_time = _cursor.getLong(_cursorIndexOfDownloadTime);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        _item.hash_url = _cursor.getString(_cursorIndexOfHashUrl);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSelected);
        _item.is_selected = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRunning);
        _item.is_running = _tmp_1 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
