/*
 * Stores and reads CertificateWithPW rows in a Room database through fixed SQL. The writes are an
 * insert, two column updates and two deletes, all keyed on the profileIdentifier/profileEntryId
 * pair. Each write binds its arguments to a reusable compiled statement from a
 * SharedSQLiteStatement and runs it inside a transaction it opens and closes itself. Each read
 * borrows a pooled RoomSQLiteQuery, binds its arguments, walks the Cursor and copies every row
 * into a new entity with the same eight-column mapping. Text and blob columns come back as Java
 * null when the column is SQL NULL, and isAlreadyUsed is written as 1 or 0 and read back as true
 * for any nonzero value.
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

import com.telledex.dpc.persistence.entities.CertificateWithPW;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The unchecked suppression covers the raw EntityInsertionAdapter field below. All writes and
 * reads go through the single database handed to the constructor.
 */
@SuppressWarnings("unchecked")
public final class CertificateWithPWDao_Impl implements CertificateWithPWDao {
  /**
   * Database used by every query and write; each write opens, marks and ends its transaction on
   * it.
   */
  private final RoomDatabase __db;

  /**
   * Binds one CertificateWithPW into the INSERT built in the constructor. The field is declared
   * raw, so the element type is only fixed by the anonymous subclass.
   */
  private final EntityInsertionAdapter __insertionAdapterOfCertificateWithPW;

  /**
   * Each SharedSQLiteStatement keeps a compiled statement for reuse across calls. A caller
   * acquires it, binds every placeholder and releases it in a finally block so the compiled
   * statement is handed back.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetCertificateUsage;

  private final SharedSQLiteStatement __preparedStmtOfSetIsAlreadyUsed;

  /**
   * Backs the two-argument deleteAllWith, which removes every row of one profile pair.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllWith;

  /**
   * Backs the three-argument deleteAllWith; the extra uid placeholder narrows the delete to one
   * row of the pair.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllWith_1;

  /**
   * Only supplies SQL text and binding code; each anonymous statement receives the database so it
   * can compile its query when acquired.
   */
  public CertificateWithPWDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCertificateWithPW = new EntityInsertionAdapter<CertificateWithPW>(__db) {
      @Override
      public String createQuery() {
        // The column list fixes the bind positions 1 to 8 used in bind below, so reordering one
        // requires reordering the other. nullif(?, 0) turns a uid of 0 into NULL, so a zero uid is
        // never written literally; with an integer key column SQLite then assigns the next rowid.
        // OR ABORT makes a constraint violation throw instead of replacing or skipping the row.
        return "INSERT OR ABORT INTO `CertificateWithPW` (`uid`,`certificate`,`certPassword`,`isAlreadyUsed`,`profileIdentifier`,`profileEntryId`,`certificateType`,`certificateUsage`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CertificateWithPW value) {
        // uid is bound at position 1 as a long; the SQL, not this code, maps the value 0 to NULL.
        stmt.bindLong(1, value.getUid());
        // Each nullable reference field binds SQL NULL explicitly instead of passing null to
        // bindBlob or bindString.
        if (value.getCertificate() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.getCertificate());
        }
        if (value.getCertPassword() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCertPassword());
        }
        final int _tmp;
        // Booleans are stored as integers: true becomes 1 and false becomes 0. The reads below
        // turn any nonzero value back into true.
        _tmp = value.isAlreadyUsed() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.getProfileIdentifier() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getProfileIdentifier());
        }
        if (value.getProfileEntryId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getProfileEntryId());
        }
        if (value.getCertificateType() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCertificateType());
        }
        if (value.getCertificateUsage() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getCertificateUsage());
        }
      }
    };
    this.__preparedStmtOfSetCertificateUsage = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder order is usage, identifier, entryId, which differs from the Java parameter
        // order of setCertificateUsage; the binding there follows the SQL order.
        final String _query = "UPDATE CertificateWithPW SET certificateUsage = ? WHERE profileIdentifier = ? AND profileEntryId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetIsAlreadyUsed = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets the flag, as 1 or 0, on every row of one profile pair rather than on a single uid.
        final String _query = "UPDATE CertificateWithPW SET isAlreadyUsed = ? WHERE profileIdentifier = ? AND profileEntryId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllWith = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No uid filter, so every certificate stored for the pair is removed, however many there
        // are.
        final String _query = "DELETE FROM CertificateWithPW WHERE profileIdentifier = ? AND profileEntryId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllWith_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same pair filter plus uid, so at most the rows with that exact uid inside the pair are
        // deleted.
        final String _query = "DELETE FROM CertificateWithPW WHERE profileIdentifier = ? AND profileEntryId = ? AND uid = ?";
        return _query;
      }
    };
  }

  /**
   * Runs the single insert in its own transaction. If the insert throws, for example on an OR
   * ABORT constraint violation, setTransactionSuccessful is skipped and endTransaction rolls the
   * change back before the exception reaches the caller.
   */
  @Override
  public void insert(final CertificateWithPW certificateWithPW) {
    // Room check that this blocking call is not made from inside a coroutine-bound transaction;
    // every DAO method below repeats it before touching the database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCertificateWithPW.insert(certificateWithPW);
      // Has to run before endTransaction; without it the insert would be rolled back even though
      // no exception occurred.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Sets certificateUsage on all rows matching both identifier and entryId. The affected-row count
   * from executeUpdateDelete is not returned, so a call that matches nothing gives the caller no
   * signal.
   */
  @Override
  public void setCertificateUsage(final String identifier, final String entryId,
      final String usage) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetCertificateUsage.acquire();
    int _argIndex = 1;
    // Position 1 is usage because it is the first placeholder of the UPDATE, even though it is the
    // last parameter.
    if (usage == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, usage);
    }
    _argIndex = 2;
    // A null identifier binds NULL, and profileIdentifier = NULL is never true in SQL, so such a
    // call matches no rows. The same holds for a null entryId, and for every other method here
    // that compares a bound value with =.
    if (identifier == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, identifier);
    }
    _argIndex = 3;
    if (entryId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, entryId);
    }
    // The inner try ends the transaction whether or not the update succeeds; the outer try then
    // releases the shared statement so the next call can reuse it.
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfSetCertificateUsage.release(_stmt);
    }
  }

  /**
   * Same flow as setCertificateUsage, but the flag is the first bound value. Example:
   * setIsAlreadyUsed("p1", "e1", true) binds 1, "p1", "e1" and sets isAlreadyUsed = 1 on every
   * p1/e1 row.
   */
  @Override
  public void setIsAlreadyUsed(final String identifier, final String entryId, final boolean isUsed) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetIsAlreadyUsed.acquire();
    int _argIndex = 1;
    final int _tmp;
    // The boolean is bound in the same 1/0 form the insert uses, so getAllTrustedCAs and
    // getAllWithUsageAndAlreadyUsed can match it.
    _tmp = isUsed ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    if (identifier == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, identifier);
    }
    _argIndex = 3;
    if (entryId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, entryId);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfSetIsAlreadyUsed.release(_stmt);
    }
  }

  /**
   * Deletes every row of the identifier/entryId pair in one statement inside its own transaction;
   * like the other writes, it discards the number of deleted rows.
   */
  @Override
  public void deleteAllWith(final String identifier, final String entryId) {
    __db.assertNotSuspendingTransaction();
    // Uses the two-placeholder statement; the three-argument overload below uses its own
    // statement, so the two never share bindings.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllWith.acquire();
    int _argIndex = 1;
    if (identifier == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, identifier);
    }
    _argIndex = 2;
    if (entryId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, entryId);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAllWith.release(_stmt);
    }
  }

  /**
   * Deletes only the row or rows of the pair whose uid matches. Example: with rows uid 4 and 5 for
   * ("p1", "e1"), deleteAllWith("p1", "e1", 5) leaves uid 4, while a wrong pair with uid 5 deletes
   * nothing.
   */
  @Override
  public void deleteAllWith(final String identifier, final String entryId, final int uid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllWith_1.acquire();
    int _argIndex = 1;
    if (identifier == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, identifier);
    }
    _argIndex = 2;
    if (entryId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, entryId);
    }
    _argIndex = 3;
    // uid is a Java int widened to long for binding; it is never null, so it needs no null branch.
    _stmt.bindLong(_argIndex, uid);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAllWith_1.release(_stmt);
    }
  }

  /**
   * Returns every stored row in the order SQLite yields it, as there is no ORDER BY. An empty
   * table gives an empty list, never null.
   */
  @Override
  public List<CertificateWithPW> getAll() {
    final String _sql = "SELECT * FROM CertificateWithPW";
    // The second argument is the placeholder count, 0 here; the pooled query object must be
    // released, which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // No cursor copy is requested and no cancellation signal is passed, so the query runs to
    // completion on the calling thread.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once per query, so the column order of SELECT * does
      // not matter. A missing column throws before any row is read.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfCertificate = CursorUtil.getColumnIndexOrThrow(_cursor, "certificate");
      final int _cursorIndexOfCertPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "certPassword");
      final int _cursorIndexOfAlreadyUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "isAlreadyUsed");
      final int _cursorIndexOfProfileIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "profileIdentifier");
      final int _cursorIndexOfProfileEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "profileEntryId");
      final int _cursorIndexOfCertificateType = CursorUtil.getColumnIndexOrThrow(_cursor, "certificateType");
      final int _cursorIndexOfCertificateUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "certificateUsage");
      // Presized to the row count so the list does not have to grow while it is filled.
      final List<CertificateWithPW> _result = new ArrayList<CertificateWithPW>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CertificateWithPW _item;
        _item = new CertificateWithPW();
        final int _tmpUid;
        // uid is read back with getInt, so it is held in int range even though the insert bound it
        // as a long.
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final byte[] _tmpCertificate;
        // Blob and text columns are checked with isNull first so that SQL NULL reaches the entity
        // as Java null.
        if (_cursor.isNull(_cursorIndexOfCertificate)) {
          _tmpCertificate = null;
        } else {
          _tmpCertificate = _cursor.getBlob(_cursorIndexOfCertificate);
        }
        _item.setCertificate(_tmpCertificate);
        final String _tmpCertPassword;
        if (_cursor.isNull(_cursorIndexOfCertPassword)) {
          _tmpCertPassword = null;
        } else {
          _tmpCertPassword = _cursor.getString(_cursorIndexOfCertPassword);
        }
        _item.setCertPassword(_tmpCertPassword);
        final boolean _tmpAlreadyUsed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfAlreadyUsed);
        // Any nonzero stored value reads as true, for example 1 or 2; only 0 reads as false.
        _tmpAlreadyUsed = _tmp != 0;
        _item.setIsAlreadyUsed(_tmpAlreadyUsed);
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
        final String _tmpCertificateType;
        if (_cursor.isNull(_cursorIndexOfCertificateType)) {
          _tmpCertificateType = null;
        } else {
          _tmpCertificateType = _cursor.getString(_cursorIndexOfCertificateType);
        }
        _item.setCertificateType(_tmpCertificateType);
        final String _tmpCertificateUsage;
        if (_cursor.isNull(_cursorIndexOfCertificateUsage)) {
          _tmpCertificateUsage = null;
        } else {
          _tmpCertificateUsage = _cursor.getString(_cursorIndexOfCertificateUsage);
        }
        _item.setCertificateUsage(_tmpCertificateUsage);
        _result.add(_item);
      }
      // The result is built completely before the finally block closes the cursor, so the caller
      // never holds a live cursor.
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query happen on both the normal return and any
      // exception thrown during mapping.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Selects rows whose usage is 'STANDALONE', type is 'CA_CERT' and isAlreadyUsed is 1, with the
   * values written into the SQL. A 'STANDALONE' 'CA_CERT' row whose flag is 0 is left out until
   * setIsAlreadyUsed sets it to true for its pair.
   */
  @Override
  public List<CertificateWithPW> getAllTrustedCAs() {
    final String _sql = "SELECT * FROM CertificateWithPW WHERE certificateUsage = 'STANDALONE' AND certificateType = 'CA_CERT' AND isAlreadyUsed = 1";
    // Zero bound arguments, since the filter values are literals in the SQL string.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The column lookup and row mapping that follow are the same as in getAll; a change to the
      // entity's columns has to be made in every read method.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfCertificate = CursorUtil.getColumnIndexOrThrow(_cursor, "certificate");
      final int _cursorIndexOfCertPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "certPassword");
      final int _cursorIndexOfAlreadyUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "isAlreadyUsed");
      final int _cursorIndexOfProfileIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "profileIdentifier");
      final int _cursorIndexOfProfileEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "profileEntryId");
      final int _cursorIndexOfCertificateType = CursorUtil.getColumnIndexOrThrow(_cursor, "certificateType");
      final int _cursorIndexOfCertificateUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "certificateUsage");
      final List<CertificateWithPW> _result = new ArrayList<CertificateWithPW>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CertificateWithPW _item;
        _item = new CertificateWithPW();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final byte[] _tmpCertificate;
        if (_cursor.isNull(_cursorIndexOfCertificate)) {
          _tmpCertificate = null;
        } else {
          _tmpCertificate = _cursor.getBlob(_cursorIndexOfCertificate);
        }
        _item.setCertificate(_tmpCertificate);
        final String _tmpCertPassword;
        if (_cursor.isNull(_cursorIndexOfCertPassword)) {
          _tmpCertPassword = null;
        } else {
          _tmpCertPassword = _cursor.getString(_cursorIndexOfCertPassword);
        }
        _item.setCertPassword(_tmpCertPassword);
        final boolean _tmpAlreadyUsed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfAlreadyUsed);
        // Same 1/0 decoding as on insert; rows returned here always decode to true because the SQL
        // requires isAlreadyUsed = 1.
        _tmpAlreadyUsed = _tmp != 0;
        _item.setIsAlreadyUsed(_tmpAlreadyUsed);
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
        final String _tmpCertificateType;
        if (_cursor.isNull(_cursorIndexOfCertificateType)) {
          _tmpCertificateType = null;
        } else {
          _tmpCertificateType = _cursor.getString(_cursorIndexOfCertificateType);
        }
        _item.setCertificateType(_tmpCertificateType);
        final String _tmpCertificateUsage;
        if (_cursor.isNull(_cursorIndexOfCertificateUsage)) {
          _tmpCertificateUsage = null;
        } else {
          _tmpCertificateUsage = _cursor.getString(_cursorIndexOfCertificateUsage);
        }
        _item.setCertificateUsage(_tmpCertificateUsage);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Filters by usage and by the flag. Example: ("STANDALONE", false) binds "STANDALONE" and 0 and
   * returns unused standalone rows of any type. A null usage matches nothing because
   * certificateUsage = NULL is never true.
   */
  @Override
  public List<CertificateWithPW> getAllWithUsageAndAlreadyUsed(final String usage,
      final boolean isUsed) {
    final String _sql = "SELECT * FROM CertificateWithPW WHERE certificateUsage = ? AND isAlreadyUsed = ?";
    // Two placeholders: usage at position 1 and the flag at position 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (usage == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, usage);
    }
    _argIndex = 2;
    final int _tmp;
    // The flag is bound as 1 or 0 to match how insert and setIsAlreadyUsed store it.
    _tmp = isUsed ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfCertificate = CursorUtil.getColumnIndexOrThrow(_cursor, "certificate");
      final int _cursorIndexOfCertPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "certPassword");
      final int _cursorIndexOfAlreadyUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "isAlreadyUsed");
      final int _cursorIndexOfProfileIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "profileIdentifier");
      final int _cursorIndexOfProfileEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "profileEntryId");
      final int _cursorIndexOfCertificateType = CursorUtil.getColumnIndexOrThrow(_cursor, "certificateType");
      final int _cursorIndexOfCertificateUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "certificateUsage");
      final List<CertificateWithPW> _result = new ArrayList<CertificateWithPW>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CertificateWithPW _item;
        _item = new CertificateWithPW();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final byte[] _tmpCertificate;
        if (_cursor.isNull(_cursorIndexOfCertificate)) {
          _tmpCertificate = null;
        } else {
          _tmpCertificate = _cursor.getBlob(_cursorIndexOfCertificate);
        }
        _item.setCertificate(_tmpCertificate);
        final String _tmpCertPassword;
        if (_cursor.isNull(_cursorIndexOfCertPassword)) {
          _tmpCertPassword = null;
        } else {
          _tmpCertPassword = _cursor.getString(_cursorIndexOfCertPassword);
        }
        _item.setCertPassword(_tmpCertPassword);
        final boolean _tmpAlreadyUsed;
        // Named _tmp_1 because _tmp already holds the bound flag in this method; the decoding is
        // the same as in the other reads.
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAlreadyUsed);
        _tmpAlreadyUsed = _tmp_1 != 0;
        _item.setIsAlreadyUsed(_tmpAlreadyUsed);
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
        final String _tmpCertificateType;
        if (_cursor.isNull(_cursorIndexOfCertificateType)) {
          _tmpCertificateType = null;
        } else {
          _tmpCertificateType = _cursor.getString(_cursorIndexOfCertificateType);
        }
        _item.setCertificateType(_tmpCertificateType);
        final String _tmpCertificateUsage;
        if (_cursor.isNull(_cursorIndexOfCertificateUsage)) {
          _tmpCertificateUsage = null;
        } else {
          _tmpCertificateUsage = _cursor.getString(_cursorIndexOfCertificateUsage);
        }
        _item.setCertificateUsage(_tmpCertificateUsage);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every row of one profile pair, in whatever order SQLite yields them. This is the same
   * row set that setCertificateUsage, setIsAlreadyUsed and the two-argument deleteAllWith act on.
   */
  @Override
  public List<CertificateWithPW> getByProfileIdentifierAndEntryID(final String identifier,
      final String entryID) {
    final String _sql = "SELECT * FROM CertificateWithPW WHERE profileIdentifier = ? AND profileEntryId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (identifier == null) {
      _statement.bindNull(_argIndex);
    } else {
      // identifier fills placeholder 1 and entryID placeholder 2, in the same order as the WHERE
      // clause.
      _statement.bindString(_argIndex, identifier);
    }
    _argIndex = 2;
    if (entryID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, entryID);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfCertificate = CursorUtil.getColumnIndexOrThrow(_cursor, "certificate");
      final int _cursorIndexOfCertPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "certPassword");
      final int _cursorIndexOfAlreadyUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "isAlreadyUsed");
      final int _cursorIndexOfProfileIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "profileIdentifier");
      final int _cursorIndexOfProfileEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "profileEntryId");
      final int _cursorIndexOfCertificateType = CursorUtil.getColumnIndexOrThrow(_cursor, "certificateType");
      final int _cursorIndexOfCertificateUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "certificateUsage");
      // The mapping below matches getAll, so the entities differ from those in the other reads
      // only in which rows are selected.
      final List<CertificateWithPW> _result = new ArrayList<CertificateWithPW>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CertificateWithPW _item;
        _item = new CertificateWithPW();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final byte[] _tmpCertificate;
        if (_cursor.isNull(_cursorIndexOfCertificate)) {
          _tmpCertificate = null;
        } else {
          _tmpCertificate = _cursor.getBlob(_cursorIndexOfCertificate);
        }
        _item.setCertificate(_tmpCertificate);
        final String _tmpCertPassword;
        if (_cursor.isNull(_cursorIndexOfCertPassword)) {
          _tmpCertPassword = null;
        } else {
          _tmpCertPassword = _cursor.getString(_cursorIndexOfCertPassword);
        }
        _item.setCertPassword(_tmpCertPassword);
        final boolean _tmpAlreadyUsed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfAlreadyUsed);
        _tmpAlreadyUsed = _tmp != 0;
        _item.setIsAlreadyUsed(_tmpAlreadyUsed);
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
        final String _tmpCertificateType;
        if (_cursor.isNull(_cursorIndexOfCertificateType)) {
          _tmpCertificateType = null;
        } else {
          _tmpCertificateType = _cursor.getString(_cursorIndexOfCertificateType);
        }
        _item.setCertificateType(_tmpCertificateType);
        final String _tmpCertificateUsage;
        if (_cursor.isNull(_cursorIndexOfCertificateUsage)) {
          _tmpCertificateUsage = null;
        } else {
          _tmpCertificateUsage = _cursor.getString(_cursorIndexOfCertificateUsage);
        }
        _item.setCertificateUsage(_tmpCertificateUsage);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Narrows the pair lookup to one certificateUsage value, the same column setCertificateUsage
   * writes. The trailing space in the SQL has no effect on the query.
   */
  @Override
  public List<CertificateWithPW> getByProfileIdentifierAndEntryIDAndUsage(
      final String identifier, final String entryID, final String usage) {
    final String _sql = "SELECT * FROM CertificateWithPW WHERE profileIdentifier = ? AND profileEntryId = ? AND certificateUsage = ? ";
    // Three placeholders, bound in WHERE-clause order: identifier, entryID, usage.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (identifier == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, identifier);
    }
    _argIndex = 2;
    if (entryID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, entryID);
    }
    _argIndex = 3;
    if (usage == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, usage);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfCertificate = CursorUtil.getColumnIndexOrThrow(_cursor, "certificate");
      final int _cursorIndexOfCertPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "certPassword");
      final int _cursorIndexOfAlreadyUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "isAlreadyUsed");
      final int _cursorIndexOfProfileIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "profileIdentifier");
      final int _cursorIndexOfProfileEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "profileEntryId");
      final int _cursorIndexOfCertificateType = CursorUtil.getColumnIndexOrThrow(_cursor, "certificateType");
      final int _cursorIndexOfCertificateUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "certificateUsage");
      final List<CertificateWithPW> _result = new ArrayList<CertificateWithPW>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CertificateWithPW _item;
        _item = new CertificateWithPW();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final byte[] _tmpCertificate;
        if (_cursor.isNull(_cursorIndexOfCertificate)) {
          _tmpCertificate = null;
        } else {
          _tmpCertificate = _cursor.getBlob(_cursorIndexOfCertificate);
        }
        _item.setCertificate(_tmpCertificate);
        final String _tmpCertPassword;
        if (_cursor.isNull(_cursorIndexOfCertPassword)) {
          _tmpCertPassword = null;
        } else {
          _tmpCertPassword = _cursor.getString(_cursorIndexOfCertPassword);
        }
        _item.setCertPassword(_tmpCertPassword);
        final boolean _tmpAlreadyUsed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfAlreadyUsed);
        _tmpAlreadyUsed = _tmp != 0;
        _item.setIsAlreadyUsed(_tmpAlreadyUsed);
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
        final String _tmpCertificateType;
        if (_cursor.isNull(_cursorIndexOfCertificateType)) {
          _tmpCertificateType = null;
        } else {
          _tmpCertificateType = _cursor.getString(_cursorIndexOfCertificateType);
        }
        _item.setCertificateType(_tmpCertificateType);
        final String _tmpCertificateUsage;
        if (_cursor.isNull(_cursorIndexOfCertificateUsage)) {
          _tmpCertificateUsage = null;
        } else {
          _tmpCertificateUsage = _cursor.getString(_cursorIndexOfCertificateUsage);
        }
        _item.setCertificateUsage(_tmpCertificateUsage);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the row of the pair with the largest uid. The subquery takes MAX(uid) over the pair
   * and the outer query selects rows of the same pair with that uid. Example: pair (A, X) with
   * uids 3, 7 and 9 and pair (B, X) with uid 12 returns only row 9. If the pair has no rows, MAX
   * yields NULL, c.uid = NULL is never true, and the list is empty.
   */
  @Override
  public List<CertificateWithPW> getNewestByProfileIdentifierAndEntryID(final String identifier,
      final String entryID) {
    final String _sql = "SELECT * FROM CertificateWithPW c WHERE c.profileIdentifier = ? AND c.profileEntryId = ? AND c.uid = (SELECT MAX(uid) FROM CertificateWithPW WHERE profileIdentifier = ? AND profileEntryId = ?)";
    // Four placeholders, because the outer query and the subquery each need the identifier and the
    // entry id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (identifier == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, identifier);
    }
    _argIndex = 2;
    if (entryID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, entryID);
    }
    // Positions 3 and 4 repeat the same two values for the subquery; binding different values
    // would compare the outer pair with another pair's maximum uid.
    _argIndex = 3;
    if (identifier == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, identifier);
    }
    _argIndex = 4;
    if (entryID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, entryID);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfCertificate = CursorUtil.getColumnIndexOrThrow(_cursor, "certificate");
      final int _cursorIndexOfCertPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "certPassword");
      final int _cursorIndexOfAlreadyUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "isAlreadyUsed");
      final int _cursorIndexOfProfileIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "profileIdentifier");
      final int _cursorIndexOfProfileEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "profileEntryId");
      final int _cursorIndexOfCertificateType = CursorUtil.getColumnIndexOrThrow(_cursor, "certificateType");
      final int _cursorIndexOfCertificateUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "certificateUsage");
      // The list holds every row with the maximum uid, so its size depends on how many rows of the
      // pair share that uid.
      final List<CertificateWithPW> _result = new ArrayList<CertificateWithPW>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CertificateWithPW _item;
        _item = new CertificateWithPW();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final byte[] _tmpCertificate;
        if (_cursor.isNull(_cursorIndexOfCertificate)) {
          _tmpCertificate = null;
        } else {
          _tmpCertificate = _cursor.getBlob(_cursorIndexOfCertificate);
        }
        _item.setCertificate(_tmpCertificate);
        final String _tmpCertPassword;
        if (_cursor.isNull(_cursorIndexOfCertPassword)) {
          _tmpCertPassword = null;
        } else {
          _tmpCertPassword = _cursor.getString(_cursorIndexOfCertPassword);
        }
        _item.setCertPassword(_tmpCertPassword);
        final boolean _tmpAlreadyUsed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfAlreadyUsed);
        _tmpAlreadyUsed = _tmp != 0;
        _item.setIsAlreadyUsed(_tmpAlreadyUsed);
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
        final String _tmpCertificateType;
        if (_cursor.isNull(_cursorIndexOfCertificateType)) {
          _tmpCertificateType = null;
        } else {
          _tmpCertificateType = _cursor.getString(_cursorIndexOfCertificateType);
        }
        _item.setCertificateType(_tmpCertificateType);
        final String _tmpCertificateUsage;
        if (_cursor.isNull(_cursorIndexOfCertificateUsage)) {
          _tmpCertificateUsage = null;
        } else {
          _tmpCertificateUsage = _cursor.getString(_cursorIndexOfCertificateUsage);
        }
        _item.setCertificateUsage(_tmpCertificateUsage);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts all rows. COUNT(*) without GROUP BY yields exactly one row, so an empty table gives 0,
   * not null. The null branches only cover a cursor with no row or a NULL in column 0.
   */
  @Override
  public Integer getCount() {
    final String _sql = "SELECT COUNT(*) FROM CertificateWithPW";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      // Reads column 0 of the single result row; moveToFirst is false only for a cursor with no
      // rows.
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getInt(0);
        }
      } else {
        // Reached only when the cursor has no row at all; callers that unbox the Integer directly
        // would then throw.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts the rows of one profile pair. Example: with three rows for ("p1", "e1") it returns 3. A
   * null identifier or entryID matches nothing and returns 0, not null.
   */
  @Override
  public Integer getCount(final String identifier, final String entryID) {
    final String _sql = "SELECT COUNT(*) FROM CertificateWithPW WHERE profileIdentifier = ? AND profileEntryId = ?";
    // Two placeholders, identifier then entryID, matching the WHERE clause.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (identifier == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, identifier);
    }
    _argIndex = 2;
    if (entryID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, entryID);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      // Same single-row handling as the unfiltered getCount above.
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getInt(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list because every mapped column is a primitive, a String or a byte array, so
   * no type converter classes are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
