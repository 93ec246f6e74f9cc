/*
 * Stores, deletes, lists and counts WiFiConfDataWrapper rows (a uid, two string keys and a string
 * payload) in a Room database. The constructor builds three reusable statements over the shared
 * RoomDatabase: an insert adapter, a delete-by-uid adapter and a delete that matches both key
 * columns. Query methods build their SELECT on each call. Blocking methods wrap their writes in
 * beginTransaction, setTransactionSuccessful and endTransaction, so an exception thrown before the
 * success mark rolls the write back. The RxJava variants wrap the same work in callables that run
 * only when subscribed.
 */
package com.telledex.dpc.persistence.daos;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telledex.dpc.persistence.entities.WiFiConfDataWrapper;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class WiFiConfDataWrapperDAO_Impl implements WiFiConfDataWrapperDAO {
    /**
     * Database handle shared by every adapter, statement and query here; all transactions and
     * cursors go through it.
     */
    private final RoomDatabase __db;

    /**
     * Holds one compiled INSERT that is reused for every insert call.
     */
    private final EntityInsertionAdapter __insertionAdapterOfWiFiConfDataWrapper;

    /**
     * Deletes by uid alone, so only the uid of a passed object matters.
     */
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfWiFiConfDataWrapper;

    /**
     * acquire hands out a compiled DELETE and release hands it back, so every acquire must be
     * paired with a release.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllWith;

    public WiFiConfDataWrapperDAO_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfWiFiConfDataWrapper = new EntityInsertionAdapter<WiFiConfDataWrapper>(__db) {
            @Override
            public String createQuery() {
                // nullif turns a uid of 0 into NULL and keeps any other value; uid 0 is inserted
                // as NULL and uid 7 as 7. With OR ABORT, a constraint violation stops the
                // statement and throws instead of replacing the row.
                return "INSERT OR ABORT INTO `WiFiConfDataWrapper` (`uid`,`profileIdentifier`,`profileEntryId`,`wiFiConfDataPayload`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WiFiConfDataWrapper value) {
                // uid is bound directly. Each string field goes through bindNull when it is null,
                // because bindString does not accept null.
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
                if (value.getWiFiConfDataPayload() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getWiFiConfDataPayload());
                }
            }
        };
        this.__deletionAdapterOfWiFiConfDataWrapper = new EntityDeletionOrUpdateAdapter<WiFiConfDataWrapper>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `WiFiConfDataWrapper` WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WiFiConfDataWrapper value) {
                stmt.bindLong(1, value.getUid());
            }
        };
        this.__preparedStmtOfDeleteAllWith = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // SQL `=` never matches NULL, so a null argument binds NULL and the call deletes
                // nothing, even if rows hold NULL in that column.
                final String _query = "DELETE FROM WiFiConfDataWrapper WHERE profileIdentifier = ? AND profileEntryId = ?";
                return _query;
            }
        };
    }

    /**
     * No type converters are needed, because every column maps to a plain int or String.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Returns the row id that insertAndReturnId reports for the new row. If the insert throws,
     * setTransactionSuccessful is skipped and endTransaction rolls the insert back.
     */
    @Override
    public long insert(final WiFiConfDataWrapper wifiConfDataWrapper) {
        // Guards against running this blocking call while a suspending transaction is open on this
        // database.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfWiFiConfDataWrapper.insertAndReturnId(wifiConfDataWrapper);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Returns the number of rows removed, 0 when none match. Both arguments are bound before the
     * transaction starts, and the statement is released in the outer finally even if the delete
     * throws.
     */
    @Override
    public int deleteAllWith(final String profileIdentifier, final String profileEntryId) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllWith.acquire();
        int _argIndex = 1;
        if (profileIdentifier == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, profileIdentifier);
        }
        // Both placeholders are bound on every call, so no value is left over from an earlier use
        // of the shared statement.
        _argIndex = 2;
        if (profileEntryId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, profileEntryId);
        }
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
            __preparedStmtOfDeleteAllWith.release(_stmt);
        }
    }

    /**
     * The Single emits the summed count from handleMultiple, which deletes each wrapper by uid.
     * For example, three wrappers whose uids match two stored rows emit 2. Passing no wrappers
     * emits 0.
     */
    @Override
    public Single deleteAllAsync(final WiFiConfDataWrapper... wifiConfDataWrapper) {
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                __db.beginTransaction();
                try {
                    int _total = __deletionAdapterOfWiFiConfDataWrapper.handleMultiple(wifiConfDataWrapper);
                    __db.setTransactionSuccessful();
                    return _total;
                } finally {
                    __db.endTransaction();
                }
            }
        });
    }

    @Override
    public List<WiFiConfDataWrapper> getAll() {
        final String _sql = "SELECT * FROM WiFiConfDataWrapper";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Columns are looked up by name, so column order in the table does not matter. A
            // missing column throws before any row is read.
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfProfileIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "profileIdentifier");
            final int _cursorIndexOfProfileEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "profileEntryId");
            final int _cursorIndexOfWiFiConfDataPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "wiFiConfDataPayload");
            final List<WiFiConfDataWrapper> _result = new ArrayList<WiFiConfDataWrapper>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final WiFiConfDataWrapper _item;
                _item = new WiFiConfDataWrapper();
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final String _tmpProfileIdentifier;
                // isNull is checked before each getString so that SQL NULL stays a Java null
                // rather than a value read from the cursor.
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
                final String _tmpWiFiConfDataPayload;
                if (_cursor.isNull(_cursorIndexOfWiFiConfDataPayload)) {
                    _tmpWiFiConfDataPayload = null;
                } else {
                    _tmpWiFiConfDataPayload = _cursor.getString(_cursorIndexOfWiFiConfDataPayload);
                }
                _item.setWiFiConfDataPayload(_tmpWiFiConfDataPayload);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closes the cursor and then returns the query object to its pool, whether mapping
            // succeeded or threw.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Maybe<List<WiFiConfDataWrapper>> getAllAsync() {
        final String _sql = "SELECT * FROM WiFiConfDataWrapper";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return Maybe.fromCallable(new Callable<List<WiFiConfDataWrapper>>() {
            @Override
            public List<WiFiConfDataWrapper> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                    final int _cursorIndexOfProfileIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "profileIdentifier");
                    final int _cursorIndexOfProfileEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "profileEntryId");
                    final int _cursorIndexOfWiFiConfDataPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "wiFiConfDataPayload");
                    final List<WiFiConfDataWrapper> _result = new ArrayList<WiFiConfDataWrapper>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final WiFiConfDataWrapper _item;
                        _item = new WiFiConfDataWrapper();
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
                        final String _tmpWiFiConfDataPayload;
                        if (_cursor.isNull(_cursorIndexOfWiFiConfDataPayload)) {
                            _tmpWiFiConfDataPayload = null;
                        } else {
                            _tmpWiFiConfDataPayload = _cursor.getString(_cursorIndexOfWiFiConfDataPayload);
                        }
                        _item.setWiFiConfDataPayload(_tmpWiFiConfDataPayload);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed here. The statement stays usable so that the same
                    // Maybe can be subscribed again.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The query object is released only when the callable is garbage collected, after
                // which no further subscription can use it.
                _statement.release();
            }
        });
    }

    @Override
    public Integer getCount() {
        final String _sql = "SELECT COUNT(*) FROM WiFiConfDataWrapper";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final Integer _result;
            if (_cursor.moveToFirst()) {
                final Integer _tmp;
                if (_cursor.isNull(0)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(0);
                }
                _result = _tmp;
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
    public Single getCountAsync() {
        final String _sql = "SELECT COUNT(*) FROM WiFiConfDataWrapper";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return RxRoom.createSingle(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final Integer _result;
                    if (_cursor.moveToFirst()) {
                        final Integer _tmp;
                        if (_cursor.isNull(0)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(0);
                        }
                        _result = _tmp;
                    } else {
                        _result = null;
                    }
                    if (_result != null) {
                        return _result;
                    } else {
                        throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                    }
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
}
