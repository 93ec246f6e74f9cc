/*
 * Persists WiFiSuggestionsInstalled rows (uid, ssid, bssid) in a Room database through blocking
 * calls. The constructor prepares one insert adapter and two shared DELETE statements, one
 * matching an ssid and bssid pair and one clearing the whole table. Each write is acquired, run
 * inside one transaction and released again. getAll builds its SELECT on each call and maps every
 * row back into an entity. A write commits only once setTransactionSuccessful is reached, so an
 * exception rolls it back.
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

import com.telledex.dpc.persistence.entities.WiFiSuggestionsInstalled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class WiFiSuggestionsInstalledDAO_Impl implements WiFiSuggestionsInstalledDAO {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfWiFiSuggestionsInstalled;

    /**
     * Reused DELETE matching both ssid and bssid; callers must pair each acquire with a release.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteEntriesWith;

    /**
     * Reused DELETE with no WHERE clause; it empties the table.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public WiFiSuggestionsInstalledDAO_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfWiFiSuggestionsInstalled = new EntityInsertionAdapter<WiFiSuggestionsInstalled>(__db) {
            @Override
            public String createQuery() {
                // A uid of 0 is inserted as NULL through nullif, and any other uid is kept as
                // given. OR ABORT makes a constraint violation throw.
                return "INSERT OR ABORT INTO `WiFiSuggestionsInstalled` (`uid`,`ssid`,`bssid`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WiFiSuggestionsInstalled value) {
                // Null ssid or bssid values are bound with bindNull, because bindString does not
                // accept null.
                stmt.bindLong(1, value.getUid());
                if (value.getSsid() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getSsid());
                }
                if (value.getBssid() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getBssid());
                }
            }
        };
        this.__preparedStmtOfDeleteEntriesWith = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Both columns must equal the arguments. A null argument never matches under SQL
                // `=`, so it deletes nothing.
                final String _query = "DELETE FROM WiFiSuggestionsInstalled WHERE ssid = ? AND bssid = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM WiFiSuggestionsInstalled";
                return _query;
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public long insert(final WiFiSuggestionsInstalled wifiSuggestion) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfWiFiSuggestionsInstalled.insertAndReturnId(wifiSuggestion);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int deleteEntriesWith(final String networkSsid, final String networkBssid) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEntriesWith.acquire();
        int _argIndex = 1;
        if (networkSsid == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, networkSsid);
        }
        _argIndex = 2;
        if (networkBssid == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, networkBssid);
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
            __preparedStmtOfDeleteEntriesWith.release(_stmt);
        }
    }

    @Override
    public int deleteAll() {
        __db.assertNotSuspendingTransaction();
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
    public List<WiFiSuggestionsInstalled> getAll() {
        final String _sql = "SELECT * FROM WiFiSuggestionsInstalled";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
            final int _cursorIndexOfBssid = CursorUtil.getColumnIndexOrThrow(_cursor, "bssid");
            final List<WiFiSuggestionsInstalled> _result = new ArrayList<WiFiSuggestionsInstalled>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final WiFiSuggestionsInstalled _item;
                _item = new WiFiSuggestionsInstalled();
                final int _tmpUid;
                _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                _item.setUid(_tmpUid);
                final String _tmpSsid;
                // Checking isNull first keeps a stored NULL as a Java null in the entity.
                if (_cursor.isNull(_cursorIndexOfSsid)) {
                    _tmpSsid = null;
                } else {
                    _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
                }
                _item.setSsid(_tmpSsid);
                final String _tmpBssid;
                if (_cursor.isNull(_cursorIndexOfBssid)) {
                    _tmpBssid = null;
                } else {
                    _tmpBssid = _cursor.getString(_cursorIndexOfBssid);
                }
                _item.setBssid(_tmpBssid);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query object released even when mapping a row throws.
            _cursor.close();
            _statement.release();
        }
    }
}
