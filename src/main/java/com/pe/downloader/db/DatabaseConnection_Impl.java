/*
 * Concrete Room database for schema version 1 with a single download_entry table. Its open-helper
 * callback creates the table and Room's master table, passes onCreate and onOpen to registered
 * callbacks, and after a migration checks that the table matches the expected layout.
 * clearAllTables empties the table, then checkpoints and vacuums the file. downloadDao builds one
 * DAO lazily and reuses it.
 */
package com.pe.downloader.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class DatabaseConnection_Impl extends DatabaseConnection {
  private volatile DownloadDao _downloadDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate declares schema version 1; the two strings after it are the identity hashes
    // Room compares against the one stored in the master table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Booleans such as is_selected and is_running are stored as NOT NULL integers, and id
        // autoincrements.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `download_entry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT, `file_name` TEXT, `file_type` INTEGER NOT NULL, `download_id` INTEGER NOT NULL, `download_time` INTEGER NOT NULL, `status` INTEGER NOT NULL, `hash_url` TEXT, `is_selected` INTEGER NOT NULL, `is_running` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The single row keyed 42 stores the schema identity hash that Room checks each time the
        // database opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"7be5a1dc2cdef0b35d6886cb7936055d\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `download_entry`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored and the invalidation tracker set up before user callbacks
        // run, so queries made inside those callbacks can use both.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsDownloadEntry = new HashMap<String, TableInfo.Column>(10);
        // Each Column gives name, type, not-null flag and primary-key position; id is key column 1
        // and every other column has position 0.
        _columnsDownloadEntry.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsDownloadEntry.put("url", new TableInfo.Column("url", "TEXT", false, 0));
        _columnsDownloadEntry.put("file_name", new TableInfo.Column("file_name", "TEXT", false, 0));
        _columnsDownloadEntry.put("file_type", new TableInfo.Column("file_type", "INTEGER", true, 0));
        _columnsDownloadEntry.put("download_id", new TableInfo.Column("download_id", "INTEGER", true, 0));
        _columnsDownloadEntry.put("download_time", new TableInfo.Column("download_time", "INTEGER", true, 0));
        _columnsDownloadEntry.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
        _columnsDownloadEntry.put("hash_url", new TableInfo.Column("hash_url", "TEXT", false, 0));
        _columnsDownloadEntry.put("is_selected", new TableInfo.Column("is_selected", "INTEGER", true, 0));
        _columnsDownloadEntry.put("is_running", new TableInfo.Column("is_running", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDownloadEntry = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDownloadEntry = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDownloadEntry = new TableInfo("download_entry", _columnsDownloadEntry, _foreignKeysDownloadEntry, _indicesDownloadEntry);
        final TableInfo _existingDownloadEntry = TableInfo.read(_db, "download_entry");
        // Any difference in columns, types, nullability, keys or indices makes opening fail with
        // both layouts in the message.
        if (! _infoDownloadEntry.equals(_existingDownloadEntry)) {
          throw new IllegalStateException("Migration didn't properly handle download_entry(com.pe.downloader.db.DownloadEntry).\n"
                  + " Expected:\n" + _infoDownloadEntry + "\n"
                  + " Found:\n" + _existingDownloadEntry);
        }
      }
    }, "7be5a1dc2cdef0b35d6886cb7936055d", "b9dd7a08b84aa39dfd12232c8c0361e7");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers are notified of writes to download_entry, the only table tracked.
    return new InvalidationTracker(this, "download_entry");
  }

  @Override
  public void clearAllTables() {
    // Room forbids this call on the main thread because it blocks on disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `download_entry`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint copies write-ahead-log pages into the main file, and VACUUM runs only
      // outside a transaction because SQLite rejects it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DownloadDao downloadDao() {
    // Same double-checked pattern as the database singleton; the volatile field lets callers skip
    // the lock once the DAO exists.
    if (_downloadDao != null) {
      return _downloadDao;
    } else {
      synchronized(this) {
        if(_downloadDao == null) {
          _downloadDao = new DownloadDao_Impl(this);
        }
        return _downloadDao;
      }
    }
  }
}
