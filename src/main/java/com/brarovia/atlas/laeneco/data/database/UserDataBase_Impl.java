/*
 * Sets up the SQLite database behind two tables, measurements and users, and hands out one lazily
 * built DAO of each kind. createOpenHelper wraps a RoomOpenHelper delegate that creates, drops and
 * checks the schema. It then builds the open helper through the factory given in the
 * configuration. The invalidation tracker watches the same two tables the DAOs write. Both DAOs
 * receive this instance as their database, and clearAllTables empties both tables in one
 * transaction before compacting the file.
 */
package com.brarovia.atlas.laeneco.data.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.brarovia.atlas.laeneco.data.database.dao.MeasurementDao;
import com.brarovia.atlas.laeneco.data.database.dao.MeasurementDao_Impl;
import com.brarovia.atlas.laeneco.data.database.dao.UserDao;
import com.brarovia.atlas.laeneco.data.database.dao.UserDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class UserDataBase_Impl extends UserDataBase {
  /**
   * Built on the first call to measurementDao() and reused after that. It is volatile so that a
   * thread that sees it non-null also sees a fully constructed DAO.
   */
  private volatile MeasurementDao _measurementDao;

  private volatile UserDao _userDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1 goes to the delegate. Of the two hash strings passed after it, the first
    // must equal the value written into room_master_table below so that RoomOpenHelper recognizes
    // the stored schema on later opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // measurements is keyed by name, not uuid, so several rows may share a uuid but never a
        // name.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `measurements` (`uuid` TEXT NOT NULL, `name` TEXT NOT NULL, `measurement1` REAL NOT NULL, `measurement2` REAL NOT NULL, `measurement3` REAL NOT NULL, `measurement4` REAL NOT NULL, `measurement5` REAL NOT NULL, `measurement6` REAL NOT NULL, `measurement7` REAL NOT NULL, `measurement8` REAL NOT NULL, `measurement9` REAL NOT NULL, `measurement10` REAL NOT NULL, `isexpress` INTEGER NOT NULL, PRIMARY KEY(`name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `users` (`uuid` TEXT NOT NULL, `name` TEXT NOT NULL, `birthdate` INTEGER NOT NULL, `weight` INTEGER NOT NULL, `height` INTEGER NOT NULL, `GENDER` INTEGER NOT NULL, PRIMARY KEY(`uuid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed row id combined with INSERT OR REPLACE keeps a single hash row even if this
        // runs more than once.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"edad3b5dad3a8c8a754129d6f1f07e3a\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two data tables are dropped here; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `measurements`");
        _db.execSQL("DROP TABLE IF EXISTS `users`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered; otherwise each registered callback
        // is told in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the tracker initialised before user callbacks run, so a
        // callback that queries or observes tables already has a working database.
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
        // Each expected column is given as name, type, not-null flag and primary-key position.
        // Position 1 on name matches PRIMARY KEY(`name`) in createAllTables, and any change to
        // that CREATE statement must be mirrored here or opening after a migration throws.
        final HashMap<String, TableInfo.Column> _columnsMeasurements = new HashMap<String, TableInfo.Column>(13);
        _columnsMeasurements.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0));
        _columnsMeasurements.put("name", new TableInfo.Column("name", "TEXT", true, 1));
        _columnsMeasurements.put("measurement1", new TableInfo.Column("measurement1", "REAL", true, 0));
        _columnsMeasurements.put("measurement2", new TableInfo.Column("measurement2", "REAL", true, 0));
        _columnsMeasurements.put("measurement3", new TableInfo.Column("measurement3", "REAL", true, 0));
        _columnsMeasurements.put("measurement4", new TableInfo.Column("measurement4", "REAL", true, 0));
        _columnsMeasurements.put("measurement5", new TableInfo.Column("measurement5", "REAL", true, 0));
        _columnsMeasurements.put("measurement6", new TableInfo.Column("measurement6", "REAL", true, 0));
        _columnsMeasurements.put("measurement7", new TableInfo.Column("measurement7", "REAL", true, 0));
        _columnsMeasurements.put("measurement8", new TableInfo.Column("measurement8", "REAL", true, 0));
        _columnsMeasurements.put("measurement9", new TableInfo.Column("measurement9", "REAL", true, 0));
        _columnsMeasurements.put("measurement10", new TableInfo.Column("measurement10", "REAL", true, 0));
        _columnsMeasurements.put("isexpress", new TableInfo.Column("isexpress", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMeasurements = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMeasurements = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMeasurements = new TableInfo("measurements", _columnsMeasurements, _foreignKeysMeasurements, _indicesMeasurements);
        final TableInfo _existingMeasurements = TableInfo.read(_db, "measurements");
        // TableInfo equality compares columns, foreign keys and indices. An extra, missing or
        // retyped column therefore fails here, and the message prints both the expected and the
        // found shape.
        if (! _infoMeasurements.equals(_existingMeasurements)) {
          throw new IllegalStateException("Migration didn't properly handle measurements(com.brarovia.atlas.laeneco.data.model.MeasurementDatabaseModel).\n"
                  + " Expected:\n" + _infoMeasurements + "\n"
                  + " Found:\n" + _existingMeasurements);
        }
        final HashMap<String, TableInfo.Column> _columnsUsers = new HashMap<String, TableInfo.Column>(6);
        // Here uuid carries key position 1, matching PRIMARY KEY(`uuid`) on the users table.
        _columnsUsers.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1));
        _columnsUsers.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsUsers.put("birthdate", new TableInfo.Column("birthdate", "INTEGER", true, 0));
        _columnsUsers.put("weight", new TableInfo.Column("weight", "INTEGER", true, 0));
        _columnsUsers.put("height", new TableInfo.Column("height", "INTEGER", true, 0));
        _columnsUsers.put("GENDER", new TableInfo.Column("GENDER", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUsers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUsers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUsers = new TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers);
        final TableInfo _existingUsers = TableInfo.read(_db, "users");
        if (! _infoUsers.equals(_existingUsers)) {
          throw new IllegalStateException("Migration didn't properly handle users(com.brarovia.atlas.laeneco.data.model.UserDatabaseModel).\n"
                  + " Expected:\n" + _infoUsers + "\n"
                  + " Found:\n" + _existingUsers);
        }
      }
    }, "edad3b5dad3a8c8a754129d6f1f07e3a", "d11949bf24d6d5b0aba62239b40f6c70");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The file name comes from the configuration, and the callback built above is what runs
    // creation, open handling and schema checks.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers are notified by table name, so this list has to cover every table the DAOs read or
    // write.
    return new InvalidationTracker(this, "measurements","users");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes, checkpoint and VACUUM block on
    // disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `measurements`");
      _db.execSQL("DELETE FROM `users`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after endTransaction whether the deletes committed or rolled back. The full
      // checkpoint moves write-ahead log content into the main file before compaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so compaction is skipped while an outer
      // transaction is still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MeasurementDao measurementDao() {
    // Double-checked locking: the fast path reads the volatile field without a lock, and the
    // second check inside the lock stops two threads from each building a DAO.
    if (_measurementDao != null) {
      return _measurementDao;
    } else {
      synchronized(this) {
        if(_measurementDao == null) {
          _measurementDao = new MeasurementDao_Impl(this);
        }
        return _measurementDao;
      }
    }
  }

  @Override
  public UserDao userDao() {
    // Uses the same lazy, locked creation as measurementDao(), with this instance as the shared
    // lock.
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }
}
