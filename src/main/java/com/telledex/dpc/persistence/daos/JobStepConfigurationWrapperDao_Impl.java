/*
 * Implements JobStepConfigurationWrapperDao over a RoomDatabase. An insertion adapter and a
 * uid-keyed deletion adapter handle single entities, a shared DELETE statement clears the table,
 * and two SELECT queries map each cursor row into a new JobStepConfigurationWrapper. Writes run
 * inside transactions that roll back when the step throws, and reads close the cursor and release
 * the query in finally. Every method first asserts that it is not inside a suspending transaction.
 */
package com.telledex.dpc.persistence.daos;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telledex.dpc.persistence.entities.JobStepConfigurationWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class JobStepConfigurationWrapperDao_Impl implements JobStepConfigurationWrapperDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfJobStepConfigurationWrapper;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfJobStepConfigurationWrapper;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public JobStepConfigurationWrapperDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfJobStepConfigurationWrapper = new EntityInsertionAdapter<JobStepConfigurationWrapper>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a key conflict fails the statement with an exception instead of
        // overwriting the row. The execution result insert uses OR REPLACE instead. nullif maps a
        // uid of 0 to NULL so the database assigns the key.
        return "INSERT OR ABORT INTO `JobStepConfigurationWrapper` (`uid`,`profileIdentifier`,`profileEntryId`,`jobstepConfigurationPayload`,`installTimeStamp`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      // Bind indexes follow the column order in the query: 1 uid, 2 profileIdentifier, 3
      // profileEntryId, 4 jobstepConfigurationPayload, 5 installTimeStamp. Null strings are bound
      // as SQL NULL, while uid and installTimeStamp are bound with no null check.
      @Override
      public void bind(SupportSQLiteStatement stmt, JobStepConfigurationWrapper value) {
        stmt.bindLong(1, value.getUid());
        if (value.getProfileIdentifier() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getProfileIdentifier());
        }
        if (value.getProfileEntryId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getProfileEntryId());
        }
        if (value.getJobstepConfigurationPayload() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getJobstepConfigurationPayload());
        }
        stmt.bindLong(5, value.getInstallTimeStamp());
      }
    };
    // Deletion matches on uid only. A wrapper whose other fields differ from the stored row still
    // deletes it, and one with a uid not in the table deletes nothing.
    this.__deletionAdapterOfJobStepConfigurationWrapper = new EntityDeletionOrUpdateAdapter<JobStepConfigurationWrapper>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `JobStepConfigurationWrapper` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, JobStepConfigurationWrapper value) {
        stmt.bindLong(1, value.getUid());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM JobStepConfigurationWrapper";
        return _query;
      }
    };
  }

  // The list is empty because every column maps to an int, long or String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(JobStepConfigurationWrapper wrapper) {
    __db.assertNotSuspendingTransaction();
    // If the insert throws, for example on an OR ABORT conflict, setTransactionSuccessful is
    // skipped and endTransaction rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfJobStepConfigurationWrapper.insert(wrapper);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(JobStepConfigurationWrapper wrapper) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of affected rows, but that count is not passed back, since the
      // interface's delete returns void.
      __deletionAdapterOfJobStepConfigurationWrapper.handle(wrapper);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is released in finally so it can be reused. The result is the number of
    // rows removed.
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
  public List<JobStepConfigurationWrapper> getAll() {
    // The query has no ORDER BY, so rows come back in whatever order SQLite returns them.
    final String _sql = "SELECT * FROM JobStepConfigurationWrapper";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once per query. getColumnIndexOrThrow throws before any row
      // is read if the table lacks one of these columns.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfProfileIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "profileIdentifier");
      final int _cursorIndexOfProfileEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "profileEntryId");
      final int _cursorIndexOfJobstepConfigurationPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "jobstepConfigurationPayload");
      final int _cursorIndexOfInstallTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "installTimeStamp");
      // The list is presized to the row count. An empty table yields an empty list, never null.
      final List<JobStepConfigurationWrapper> _result = new ArrayList<JobStepConfigurationWrapper>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final JobStepConfigurationWrapper _item;
        _item = new JobStepConfigurationWrapper();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final String _tmpProfileIdentifier;
        if (_cursor.isNull(_cursorIndexOfProfileIdentifier)) {
          _tmpProfileIdentifier = null;
        } else {
          _tmpProfileIdentifier = _cursor.getString(_cursorIndexOfProfileIdentifier);
        }
        _item.setProfileIdentifier(_tmpProfileIdentifier);
        final String _tmpProfileEntryId;
        if (_cursor.isNull(_cursorIndexOfProfileEntryId)) {
          _tmpProfileEntryId = null;
        } else {
          _tmpProfileEntryId = _cursor.getString(_cursorIndexOfProfileEntryId);
        }
        _item.setProfileEntryId(_tmpProfileEntryId);
        final String _tmpJobstepConfigurationPayload;
        if (_cursor.isNull(_cursorIndexOfJobstepConfigurationPayload)) {
          _tmpJobstepConfigurationPayload = null;
        } else {
          _tmpJobstepConfigurationPayload = _cursor.getString(_cursorIndexOfJobstepConfigurationPayload);
        }
        _item.setJobstepConfigurationPayload(_tmpJobstepConfigurationPayload);
        final long _tmpInstallTimeStamp;
        _tmpInstallTimeStamp = _cursor.getLong(_cursorIndexOfInstallTimeStamp);
        _item.setInstallTimeStamp(_tmpInstallTimeStamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<JobStepConfigurationWrapper> getByProfileIdentifier(String profileIdentifier) {
    // Only rows whose identifier equals the argument exactly are returned.
    final String _sql = "SELECT * FROM JobStepConfigurationWrapper WHERE profileIdentifier = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null identifier is bound as NULL. Because profileIdentifier = NULL is never true in SQL,
    // such a call returns an empty list even when stored rows have a null identifier.
    if (profileIdentifier == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, profileIdentifier);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfProfileIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "profileIdentifier");
      final int _cursorIndexOfProfileEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "profileEntryId");
      final int _cursorIndexOfJobstepConfigurationPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "jobstepConfigurationPayload");
      final int _cursorIndexOfInstallTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "installTimeStamp");
      // The mapping below repeats getAll row for row, so a change to the entity's columns has to
      // be made in both methods.
      final List<JobStepConfigurationWrapper> _result = new ArrayList<JobStepConfigurationWrapper>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final JobStepConfigurationWrapper _item;
        _item = new JobStepConfigurationWrapper();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final String _tmpProfileIdentifier;
        if (_cursor.isNull(_cursorIndexOfProfileIdentifier)) {
          _tmpProfileIdentifier = null;
        } else {
          _tmpProfileIdentifier = _cursor.getString(_cursorIndexOfProfileIdentifier);
        }
        _item.setProfileIdentifier(_tmpProfileIdentifier);
        final String _tmpProfileEntryId;
        if (_cursor.isNull(_cursorIndexOfProfileEntryId)) {
          _tmpProfileEntryId = null;
        } else {
          _tmpProfileEntryId = _cursor.getString(_cursorIndexOfProfileEntryId);
        }
        _item.setProfileEntryId(_tmpProfileEntryId);
        final String _tmpJobstepConfigurationPayload;
        if (_cursor.isNull(_cursorIndexOfJobstepConfigurationPayload)) {
          _tmpJobstepConfigurationPayload = null;
        } else {
          _tmpJobstepConfigurationPayload = _cursor.getString(_cursorIndexOfJobstepConfigurationPayload);
        }
        _item.setJobstepConfigurationPayload(_tmpJobstepConfigurationPayload);
        final long _tmpInstallTimeStamp;
        _tmpInstallTimeStamp = _cursor.getLong(_cursorIndexOfInstallTimeStamp);
        _item.setInstallTimeStamp(_tmpInstallTimeStamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the query are released even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
