/*
 * Maps MeasurementDatabaseModel objects to rows of the measurements table and back. Writes go
 * through three reusable statement holders built once in the constructor, and each write runs
 * inside its own transaction on the shared database. Reads bind their argument into a pooled query
 * and return a Flowable that reruns the query whenever the measurements table is reported changed.
 * Rows are matched on the name column, which the model exposes as its tag, while the uuid column
 * maps to its user guid.
 */
package com.brarovia.atlas.laeneco.data.database.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.brarovia.atlas.laeneco.data.model.MeasurementDatabaseModel;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public class MeasurementDao_Impl implements MeasurementDao {
  /**
   * Database passed in by the owner; every transaction, query and statement in this class runs on
   * it.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT OR REPLACE statement so that repeated inserts reuse the compiled statement
   * instead of parsing the SQL again.
   */
  private final EntityInsertionAdapter __insertionAdapterOfMeasurementDatabaseModel;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfMeasurementDatabaseModel;

  /**
   * acquire() hands out the compiled DELETE and release() gives it back, so every acquire must be
   * paired with a release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteMeasurement;

  public MeasurementDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The two adapters and the delete statement are all bound to the same database and compile
    // their SQL when first acquired.
    this.__insertionAdapterOfMeasurementDatabaseModel = new EntityInsertionAdapter<MeasurementDatabaseModel>(__db) {
      @Override
      public String createQuery() {
        // Because name is the primary key, inserting a model whose tag matches an existing row
        // deletes that row and writes the new one, so an insert also overwrites.
        return "INSERT OR REPLACE INTO `measurements`(`uuid`,`name`,`measurement1`,`measurement2`,`measurement3`,`measurement4`,`measurement5`,`measurement6`,`measurement7`,`measurement8`,`measurement9`,`measurement10`,`isexpress`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholders are numbered from 1 in the column order of the INSERT, so the bind order here
      // must match createQuery exactly.
      @Override
      public void bind(SupportSQLiteStatement stmt, MeasurementDatabaseModel value) {
        // A null guid or tag binds SQL NULL, which the NOT NULL columns of the measurements table
        // reject. The insert then throws and its transaction rolls back.
        if (value.getUserGuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserGuid());
        }
        if (value.getTag() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTag());
        }
        stmt.bindDouble(3, value.getMeasurement1());
        stmt.bindDouble(4, value.getMeasurement2());
        stmt.bindDouble(5, value.getMeasurement3());
        stmt.bindDouble(6, value.getMeasurement4());
        stmt.bindDouble(7, value.getMeasurement5());
        stmt.bindDouble(8, value.getMeasurement6());
        stmt.bindDouble(9, value.getMeasurement7());
        stmt.bindDouble(10, value.getMeasurement8());
        stmt.bindDouble(11, value.getMeasurement9());
        stmt.bindDouble(12, value.getMeasurement10());
        // The express value is stored as an integer through bindLong and read back with getInt.
        stmt.bindLong(13, value.getExpress());
      }
    };
    this.__updateAdapterOfMeasurementDatabaseModel = new EntityDeletionOrUpdateAdapter<MeasurementDatabaseModel>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict fail this statement with an exception rather than
        // replace another row.
        return "UPDATE OR ABORT `measurements` SET `uuid` = ?,`name` = ?,`measurement1` = ?,`measurement2` = ?,`measurement3` = ?,`measurement4` = ?,`measurement5` = ?,`measurement6` = ?,`measurement7` = ?,`measurement8` = ?,`measurement9` = ?,`measurement10` = ?,`isexpress` = ? WHERE `name` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MeasurementDatabaseModel value) {
        if (value.getUserGuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUserGuid());
        }
        if (value.getTag() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTag());
        }
        stmt.bindDouble(3, value.getMeasurement1());
        stmt.bindDouble(4, value.getMeasurement2());
        stmt.bindDouble(5, value.getMeasurement3());
        stmt.bindDouble(6, value.getMeasurement4());
        stmt.bindDouble(7, value.getMeasurement5());
        stmt.bindDouble(8, value.getMeasurement6());
        stmt.bindDouble(9, value.getMeasurement7());
        stmt.bindDouble(10, value.getMeasurement8());
        stmt.bindDouble(11, value.getMeasurement9());
        stmt.bindDouble(12, value.getMeasurement10());
        stmt.bindLong(13, value.getExpress());
        // Placeholder 14 feeds the WHERE clause with the tag again, so the updated row is the one
        // whose name already equals the model's tag. If no row matches, nothing changes and no
        // error is raised.
        if (value.getTag() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getTag());
        }
      }
    };
    this.__preparedStmtOfDeleteMeasurement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM measurements WHERE name = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertMeasurement(MeasurementDatabaseModel measurement) {
    // Any exception thrown by the write skips setTransactionSuccessful, so endTransaction rolls
    // the change back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMeasurementDatabaseModel.insert(measurement);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateMeasurement(MeasurementDatabaseModel measurement) {
    __db.beginTransaction();
    try {
      // handle() binds and runs the UPDATE; the affected-row count it produces is not used here.
      __updateAdapterOfMeasurementDatabaseModel.handle(measurement);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMeasurement(String name) {
    // The statement is acquired before the transaction begins and released in finally after it
    // ends, so it returns to its holder even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMeasurement.acquire();
    __db.beginTransaction();
    try {
      // Binding NULL yields name = NULL, which SQL never treats as true, so a null name deletes
      // nothing.
      if (name == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, name);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteMeasurement.release(_stmt);
    }
  }

  @Override
  public Flowable<List<MeasurementDatabaseModel>> getMeasurementsByUserId(String uuid) {
    // Filters on uuid, so the result holds every measurement row carrying that uuid, possibly
    // none.
    final String _sql = "SELECT * FROM measurements WHERE uuid = ?";
    // The query comes from a pool, is bound once here, and is reused by every rerun of the
    // callable below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    // RxRoom watches the named table through the invalidation tracker and calls the callable again
    // after each change, emitting a fresh list each time.
    return RxRoom.createFlowable(__db, new String[]{"measurements"}, new Callable<List<MeasurementDatabaseModel>>() {
      @Override
      public List<MeasurementDatabaseModel> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Columns are looked up by name rather than position, so SELECT * keeps working if the
          // column order changes. A missing column makes getColumnIndexOrThrow throw.
          final int _cursorIndexOfUserGuid = _cursor.getColumnIndexOrThrow("uuid");
          final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfMeasurement1 = _cursor.getColumnIndexOrThrow("measurement1");
          final int _cursorIndexOfMeasurement2 = _cursor.getColumnIndexOrThrow("measurement2");
          final int _cursorIndexOfMeasurement3 = _cursor.getColumnIndexOrThrow("measurement3");
          final int _cursorIndexOfMeasurement4 = _cursor.getColumnIndexOrThrow("measurement4");
          final int _cursorIndexOfMeasurement5 = _cursor.getColumnIndexOrThrow("measurement5");
          final int _cursorIndexOfMeasurement6 = _cursor.getColumnIndexOrThrow("measurement6");
          final int _cursorIndexOfMeasurement7 = _cursor.getColumnIndexOrThrow("measurement7");
          final int _cursorIndexOfMeasurement8 = _cursor.getColumnIndexOrThrow("measurement8");
          final int _cursorIndexOfMeasurement9 = _cursor.getColumnIndexOrThrow("measurement9");
          final int _cursorIndexOfMeasurement10 = _cursor.getColumnIndexOrThrow("measurement10");
          final int _cursorIndexOfExpress = _cursor.getColumnIndexOrThrow("isexpress");
          // The row count presizes the list, and an empty result gives an empty list rather than
          // null.
          final List<MeasurementDatabaseModel> _result = new ArrayList<MeasurementDatabaseModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MeasurementDatabaseModel _item;
            _item = new MeasurementDatabaseModel();
            final String _tmpUserGuid;
            _tmpUserGuid = _cursor.getString(_cursorIndexOfUserGuid);
            _item.setUserGuid(_tmpUserGuid);
            final String _tmpTag;
            _tmpTag = _cursor.getString(_cursorIndexOfTag);
            _item.setTag(_tmpTag);
            final float _tmpMeasurement1;
            // REAL columns are read with getFloat to feed the model's float setters.
            _tmpMeasurement1 = _cursor.getFloat(_cursorIndexOfMeasurement1);
            _item.setMeasurement1(_tmpMeasurement1);
            final float _tmpMeasurement2;
            _tmpMeasurement2 = _cursor.getFloat(_cursorIndexOfMeasurement2);
            _item.setMeasurement2(_tmpMeasurement2);
            final float _tmpMeasurement3;
            _tmpMeasurement3 = _cursor.getFloat(_cursorIndexOfMeasurement3);
            _item.setMeasurement3(_tmpMeasurement3);
            final float _tmpMeasurement4;
            _tmpMeasurement4 = _cursor.getFloat(_cursorIndexOfMeasurement4);
            _item.setMeasurement4(_tmpMeasurement4);
            final float _tmpMeasurement5;
            _tmpMeasurement5 = _cursor.getFloat(_cursorIndexOfMeasurement5);
            _item.setMeasurement5(_tmpMeasurement5);
            final float _tmpMeasurement6;
            _tmpMeasurement6 = _cursor.getFloat(_cursorIndexOfMeasurement6);
            _item.setMeasurement6(_tmpMeasurement6);
            final float _tmpMeasurement7;
            _tmpMeasurement7 = _cursor.getFloat(_cursorIndexOfMeasurement7);
            _item.setMeasurement7(_tmpMeasurement7);
            final float _tmpMeasurement8;
            _tmpMeasurement8 = _cursor.getFloat(_cursorIndexOfMeasurement8);
            _item.setMeasurement8(_tmpMeasurement8);
            final float _tmpMeasurement9;
            _tmpMeasurement9 = _cursor.getFloat(_cursorIndexOfMeasurement9);
            _item.setMeasurement9(_tmpMeasurement9);
            final float _tmpMeasurement10;
            _tmpMeasurement10 = _cursor.getFloat(_cursorIndexOfMeasurement10);
            _item.setMeasurement10(_tmpMeasurement10);
            final int _tmpExpress;
            _tmpExpress = _cursor.getInt(_cursorIndexOfExpress);
            _item.setExpress(_tmpExpress);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is released only when the callable is garbage collected, because the
        // Flowable reuses it on every rerun until then.
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<MeasurementDatabaseModel> getMeasurementByName(String name) {
    // name is the primary key, so at most one row can match.
    final String _sql = "SELECT * FROM measurements WHERE name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    return RxRoom.createFlowable(__db, new String[]{"measurements"}, new Callable<MeasurementDatabaseModel>() {
      @Override
      public MeasurementDatabaseModel call() throws Exception {
        // Each emission opens a new cursor over the same bound query, and the finally closes it
        // even when mapping throws.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfUserGuid = _cursor.getColumnIndexOrThrow("uuid");
          final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfMeasurement1 = _cursor.getColumnIndexOrThrow("measurement1");
          final int _cursorIndexOfMeasurement2 = _cursor.getColumnIndexOrThrow("measurement2");
          final int _cursorIndexOfMeasurement3 = _cursor.getColumnIndexOrThrow("measurement3");
          final int _cursorIndexOfMeasurement4 = _cursor.getColumnIndexOrThrow("measurement4");
          final int _cursorIndexOfMeasurement5 = _cursor.getColumnIndexOrThrow("measurement5");
          final int _cursorIndexOfMeasurement6 = _cursor.getColumnIndexOrThrow("measurement6");
          final int _cursorIndexOfMeasurement7 = _cursor.getColumnIndexOrThrow("measurement7");
          final int _cursorIndexOfMeasurement8 = _cursor.getColumnIndexOrThrow("measurement8");
          final int _cursorIndexOfMeasurement9 = _cursor.getColumnIndexOrThrow("measurement9");
          final int _cursorIndexOfMeasurement10 = _cursor.getColumnIndexOrThrow("measurement10");
          final int _cursorIndexOfExpress = _cursor.getColumnIndexOrThrow("isexpress");
          final MeasurementDatabaseModel _result;
          // Only the first row is read, since a unique name allows no second row.
          if (_cursor.moveToFirst()) {
            _result = new MeasurementDatabaseModel();
            final String _tmpUserGuid;
            _tmpUserGuid = _cursor.getString(_cursorIndexOfUserGuid);
            _result.setUserGuid(_tmpUserGuid);
            final String _tmpTag;
            _tmpTag = _cursor.getString(_cursorIndexOfTag);
            _result.setTag(_tmpTag);
            final float _tmpMeasurement1;
            _tmpMeasurement1 = _cursor.getFloat(_cursorIndexOfMeasurement1);
            _result.setMeasurement1(_tmpMeasurement1);
            final float _tmpMeasurement2;
            _tmpMeasurement2 = _cursor.getFloat(_cursorIndexOfMeasurement2);
            _result.setMeasurement2(_tmpMeasurement2);
            final float _tmpMeasurement3;
            _tmpMeasurement3 = _cursor.getFloat(_cursorIndexOfMeasurement3);
            _result.setMeasurement3(_tmpMeasurement3);
            final float _tmpMeasurement4;
            _tmpMeasurement4 = _cursor.getFloat(_cursorIndexOfMeasurement4);
            _result.setMeasurement4(_tmpMeasurement4);
            final float _tmpMeasurement5;
            _tmpMeasurement5 = _cursor.getFloat(_cursorIndexOfMeasurement5);
            _result.setMeasurement5(_tmpMeasurement5);
            final float _tmpMeasurement6;
            _tmpMeasurement6 = _cursor.getFloat(_cursorIndexOfMeasurement6);
            _result.setMeasurement6(_tmpMeasurement6);
            final float _tmpMeasurement7;
            _tmpMeasurement7 = _cursor.getFloat(_cursorIndexOfMeasurement7);
            _result.setMeasurement7(_tmpMeasurement7);
            final float _tmpMeasurement8;
            _tmpMeasurement8 = _cursor.getFloat(_cursorIndexOfMeasurement8);
            _result.setMeasurement8(_tmpMeasurement8);
            final float _tmpMeasurement9;
            _tmpMeasurement9 = _cursor.getFloat(_cursorIndexOfMeasurement9);
            _result.setMeasurement9(_tmpMeasurement9);
            final float _tmpMeasurement10;
            _tmpMeasurement10 = _cursor.getFloat(_cursorIndexOfMeasurement10);
            _result.setMeasurement10(_tmpMeasurement10);
            final int _tmpExpress;
            _tmpExpress = _cursor.getInt(_cursorIndexOfExpress);
            _result.setExpress(_tmpExpress);
          } else {
            // When no row matches, the callable returns null instead of a model.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Deferred release, for the same reason as in getMeasurementsByUserId.
        _statement.release();
      }
    });
  }
}
