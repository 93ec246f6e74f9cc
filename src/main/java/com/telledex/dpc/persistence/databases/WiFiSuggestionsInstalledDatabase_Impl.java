/*
 * Implements a Room database holding one table, WiFiSuggestionsInstalled, with an auto-increment
 * uid and nullable ssid and bssid text columns. createOpenHelper builds a RoomOpenHelper whose
 * delegate creates, drops and checks that schema at version 2 and forwards create, open and
 * destructive-migration events to the registered callbacks. The configuration's helper factory
 * then builds the SQLite helper around that callback. The invalidation tracker observes the same
 * single table, so observers are told when it changes. The DAO is built lazily, at most once per
 * database instance, behind double-checked locking on a volatile field.
 */
package com.telledex.dpc.persistence.databases;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.telledex.dpc.persistence.daos.WiFiSuggestionsInstalledDAO;
import com.telledex.dpc.persistence.daos.WiFiSuggestionsInstalledDAO_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WiFiSuggestionsInstalledDatabase_Impl extends WiFiSuggestionsInstalledDatabase {
  // Volatile so that a DAO assigned inside the synchronized block is seen fully built by threads
  // that read it on the unlocked fast path.
  private volatile WiFiSuggestionsInstalledDAO _wiFiSuggestionsInstalledDAO;

  @Override
  public void clearAllTables() {
    // The delete, checkpoint and VACUUM below all block on disk, so this guard keeps them off the
    // main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Going through the database's own transaction methods, not the raw handle, lets the
      // invalidation tracker learn of the delete when the transaction ends.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `WiFiSuggestionsInstalled`");
      super.setTransactionSuccessful();
    } finally {
      // Ending in finally rolls back a failed delete instead of leaving the transaction open; the
      // checkpoint and VACUUM still run afterwards.
      super.endTransaction();
      // A full WAL checkpoint copies logged pages back into the main file, so the VACUUM that
      // follows can shrink it; the returned cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so it is skipped when an outer transaction
      // opened by the caller is still active after the nested end above.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no full-text shadow tables and no views, so both maps are empty and only the one
    // named table is tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "WiFiSuggestionsInstalled");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 is the schema version; RoomOpenHelper compares it with the version stored in the file
    // to choose between creating, migrating or dropping and recreating.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // AUTOINCREMENT keeps SQLite from reusing the uid of a deleted row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WiFiSuggestionsInstalled` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ssid` TEXT, `bssid` TEXT)");
        // The master table holds a schema identity hash in a fixed row, which RoomOpenHelper
        // checks on open to catch a schema that changed without a version bump.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e28de6844d6f4a3d942e36175a65cf51')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used on destructive migration; callbacks are notified only after the table is gone.
        _db.execSQL("DROP TABLE IF EXISTS `WiFiSuggestionsInstalled`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored before the tracker is initialised, since that setup works on the
        // open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any full-text sync triggers first, so a migration does not run with them in
        // place.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Rebuilds the expected table shape: uid is a non-null INTEGER at primary-key position 1,
        // ssid and bssid are nullable TEXT outside the key, with no foreign keys or indices. Any
        // difference from the table read from disk fails validation with both descriptions in the
        // message.
        final HashMap<String, TableInfo.Column> _columnsWiFiSuggestionsInstalled = new HashMap<String, TableInfo.Column>(3);
        _columnsWiFiSuggestionsInstalled.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWiFiSuggestionsInstalled.put("ssid", new TableInfo.Column("ssid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWiFiSuggestionsInstalled.put("bssid", new TableInfo.Column("bssid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWiFiSuggestionsInstalled = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWiFiSuggestionsInstalled = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWiFiSuggestionsInstalled = new TableInfo("WiFiSuggestionsInstalled", _columnsWiFiSuggestionsInstalled, _foreignKeysWiFiSuggestionsInstalled, _indicesWiFiSuggestionsInstalled);
        final TableInfo _existingWiFiSuggestionsInstalled = TableInfo.read(_db, "WiFiSuggestionsInstalled");
        if (! _infoWiFiSuggestionsInstalled.equals(_existingWiFiSuggestionsInstalled)) {
          return new RoomOpenHelper.ValidationResult(false, "WiFiSuggestionsInstalled(com.telledex.dpc.persistence.entities.WiFiSuggestionsInstalled).\n"
                  + " Expected:\n" + _infoWiFiSuggestionsInstalled + "\n"
                  + " Found:\n" + _existingWiFiSuggestionsInstalled);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e28de6844d6f4a3d942e36175a65cf51", "26067bacaead57a65fb54c807f6fe8e8");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration makes the actual helper; the callback's create, open and
    // validation steps run when a database is first obtained from it.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are declared, so this list is empty.
    return new ArrayList<Migration>();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO class to the type converters it needs, so Room can check that each of them was
    // supplied.
    _typeConvertersMap.put(WiFiSuggestionsInstalledDAO.class, WiFiSuggestionsInstalledDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public WiFiSuggestionsInstalledDAO wiFiSuggestionsInstalledDAO() {
    // Unlocked fast path once the DAO exists; the second null check inside the lock stops two
    // racing threads from each building their own instance.
    if (_wiFiSuggestionsInstalledDAO != null) {
      return _wiFiSuggestionsInstalledDAO;
    } else {
      synchronized(this) {
        if(_wiFiSuggestionsInstalledDAO == null) {
          _wiFiSuggestionsInstalledDAO = new WiFiSuggestionsInstalledDAO_Impl(this);
        }
        return _wiFiSuggestionsInstalledDAO;
      }
    }
  }
}
