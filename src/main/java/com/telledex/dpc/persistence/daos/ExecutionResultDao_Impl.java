/*
 * Implements ExecutionResultDao over a RoomDatabase with fixed SQL. Writes go through an insertion
 * adapter or a reusable shared DELETE statement, each inside a transaction. getLast reads at most
 * one row through a cursor. Every operation first asserts that it is not running inside a
 * suspending transaction.
 */
package com.telledex.dpc.persistence.daos;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telledex.dpc.persistence.entities.ExecutionResultEntity;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ExecutionResultDao_Impl implements ExecutionResultDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfExecutionResultEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ExecutionResultDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfExecutionResultEntity = new EntityInsertionAdapter<ExecutionResultEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a uid of 0 into NULL, which leaves the key for the database to assign.
        // Because of OR REPLACE, a nonzero uid that collides with an existing key replaces that
        // row instead of failing.
        return "INSERT OR REPLACE INTO `ExecutionResultEntity` (`uid`,`executionResultString`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ExecutionResultEntity value) {
        stmt.bindLong(1, value.getUid());
        if (value.getExecutionResultString() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getExecutionResultString());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ExecutionResultEntity";
        return _query;
      }
    };
  }

  // The list is empty because both columns map straight to an int and a String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(ExecutionResultEntity execresult) {
    __db.assertNotSuspendingTransaction();
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfExecutionResultEntity.insert(execresult);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is released in finally so the compiled DELETE can be reused. The result
    // is the number of rows removed, which is 0 on an empty table.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public ExecutionResultEntity getLast() {
    // Sorting by uid in descending order with LIMIT 1 picks the row with the largest uid. On an
    // empty table moveToFirst fails and null is returned.
    final String _sql = "SELECT * FROM ExecutionResultEntity ORDER BY uid DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfExecutionResultString = CursorUtil.getColumnIndexOrThrow(_cursor, "executionResultString");
      final ExecutionResultEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new ExecutionResultEntity();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _result.setUid(_tmpUid);
        final String _tmpExecutionResultString;
        if (_cursor.isNull(_cursorIndexOfExecutionResultString)) {
          _tmpExecutionResultString = null;
        } else {
          _tmpExecutionResultString = _cursor.getString(_cursorIndexOfExecutionResultString);
        }
        _result.setExecutionResultString(_tmpExecutionResultString);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the query are released even when a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }
}
