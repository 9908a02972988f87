/*
 * Stores, deletes and reads user rows in the users table through Room. Writes use statements built
 * once in the constructor. An insertion adapter binds a UserDatabaseModel's six fields in column
 * order, and a shared delete statement is borrowed and handed back on each call. Reads build a
 * query per call and run it lazily inside Rx types: getAllUsers emits the full table again on
 * every change, and getUserById emits one row or fails. Both reads turn cursor rows back into
 * models through one converter that finds columns by name.
 */
package com.brarovia.atlas.laeneco.data.database.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.brarovia.atlas.laeneco.data.model.UserDatabaseModel;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Gives access to the users table, keyed by uuid.
 */
@SuppressWarnings("unchecked")
public class UserDao_Impl implements UserDao {
  /**
   * Database that every statement and query here runs against; it also supplies the transactions
   * and the table invalidation that drives getAllUsers.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfUserDatabaseModel;

  /**
   * Compiled DELETE shared across calls; deleteUser borrows it with acquire and must hand it back
   * with release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteUser;

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserDatabaseModel = new EntityInsertionAdapter<UserDatabaseModel>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT: inserting a uuid that already exists throws.
        return "INSERT OR ABORT INTO `users`(`uuid`,`name`,`birthdate`,`GENDER`,`weight`,`height`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserDatabaseModel value) {
        // Parameter positions 1 to 6 follow the column list in createQuery, so adding or
        // reordering a column means changing both places. Only uuid and name can be bound as SQL
        // NULL here.
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getBirthDate());
        stmt.bindLong(4, value.getGender());
        stmt.bindLong(5, value.getWeight());
        stmt.bindLong(6, value.getHeight());
      }
    };
    this.__preparedStmtOfDeleteUser = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM users WHERE uuid = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertUser(UserDatabaseModel user) {
    // The insert runs in its own transaction. If insert throws, setTransactionSuccessful is
    // skipped, endTransaction rolls back, and the exception reaches the caller.
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserDatabaseModel.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteUser(String uuid) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUser.acquire();
    __db.beginTransaction();
    try {
      // A null uuid binds NULL, and uuid = NULL matches no row in SQL, so nothing is deleted.
      if (uuid == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, uuid);
      }
      // A uuid with no row changes zero rows, which is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release sits in finally so the shared statement goes back even when the delete throws.
      __preparedStmtOfDeleteUser.release(_stmt);
    }
  }

  @Override
  public Flowable<List<UserDatabaseModel>> getAllUsers() {
    final String _sql = "SELECT * FROM users";
    // Zero arguments. The same statement object serves every run of the callable for the life of
    // the Flowable.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-runs whenever the users table is invalidated and emits the whole list again.
    return RxRoom.createFlowable(__db, new String[]{"users"}, new Callable<List<UserDatabaseModel>>() {
      @Override
      public List<UserDatabaseModel> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Sized to the row count. An empty table yields an empty list, not an error.
          final List<UserDatabaseModel> _result = new ArrayList<UserDatabaseModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverter(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<UserDatabaseModel> getUserById(String uuid) {
    final String _sql = "SELECT * FROM users WHERE uuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // Same null rule as deleteUser: NULL matches no row, so the Single then fails with
    // EmptyResultSetException.
    int _argIndex = 1;
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    // fromCallable runs the query only when subscribed, and again on each subscription, on the
    // subscribing thread unless a scheduler is applied.
    return Single.fromCallable(new Callable<UserDatabaseModel>() {
      @Override
      public UserDatabaseModel call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // No row: the Single fails, as a Single cannot emit null.
          if (!_cursor.moveToFirst()) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          // Only the first row is read. The table is keyed by uuid, so at most one row can match.
          return __entityCursorConverter(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Reads the cursor's current row, so the caller must already have moved it onto one. Columns are
   * found by name, so the order that SELECT * returns does not matter, and a missing column throws
   * IllegalArgumentException. Birthdate is read as a long, the other numbers as int.
   */
  private UserDatabaseModel __entityCursorConverter(Cursor cursor) {
    final UserDatabaseModel _entity = new UserDatabaseModel();
    _entity.setUuid(cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
    _entity.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
    _entity.setBirthDate(cursor.getLong(cursor.getColumnIndexOrThrow("birthdate")));
    _entity.setGender(cursor.getInt(cursor.getColumnIndexOrThrow("GENDER")));
    _entity.setWeight(cursor.getInt(cursor.getColumnIndexOrThrow("weight")));
    _entity.setHeight(cursor.getInt(cursor.getColumnIndexOrThrow("height")));
    return _entity;
  }
}
