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

import com.telledex.dpc.persistence.daos.WiFiConfDataWrapperDAO;
import com.telledex.dpc.persistence.daos.WiFiConfDataWrapperDAO_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database implementation for the single WiFiConfDataWrapper table, indexed on
 * profileIdentifier; schema version 1, with no auto-migrations and no FTS, view or shadow tables.
 * The identity hash is the MD5 of the CREATE statements below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WiFiConfDataWrapperDatabase_Impl extends WiFiConfDataWrapperDatabase {
  // Created on first use in wiFiConfDataWrapperDAO(). volatile for the same reason as the database
  // instance.
  private volatile WiFiConfDataWrapperDAO _wiFiConfDataWrapperDAO;

  @Override
  public void clearAllTables() {
    // Throws on the main thread, since this builder does not allow main-thread queries. The
    // delete, checkpoint and VACUUM all block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `WiFiConfDataWrapper`");
      super.setTransactionSuccessful();
    } finally {
      // These steps run in finally, after endTransaction, so they also run when the delete failed.
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only this one table is observed. The empty maps mean there are no shadow tables and no
    // views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "WiFiConfDataWrapper");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) carries the schema version and must match version = 1 on the @Database.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WiFiConfDataWrapper` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `profileIdentifier` TEXT, `profileEntryId` TEXT, `wiFiConfDataPayload` TEXT)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_WiFiConfDataWrapper_profileIdentifier` ON `WiFiConfDataWrapper` (`profileIdentifier`)");
        // The single row of room_master_table stores the identity hash. On open it is compared
        // with the first hash passed to RoomOpenHelper below, so both strings must stay equal.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '781b1b1a975d078786f473b0ff89b8c6')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on destructive migration. Callbacks are told only after the table is dropped.
        _db.execSQL("DROP TABLE IF EXISTS `WiFiConfDataWrapper`");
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
        // The connection is recorded and the invalidation tracker started before any user callback
        // sees the database.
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
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Must mirror the CREATE statements above.
        final HashMap<String, TableInfo.Column> _columnsWiFiConfDataWrapper = new HashMap<String, TableInfo.Column>(4);
        // Column arguments are name, type affinity, notNull, position in the primary key (1 for
        // uid, 0 for the others) and default value.
        _columnsWiFiConfDataWrapper.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWiFiConfDataWrapper.put("profileIdentifier", new TableInfo.Column("profileIdentifier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWiFiConfDataWrapper.put("profileEntryId", new TableInfo.Column("profileEntryId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWiFiConfDataWrapper.put("wiFiConfDataPayload", new TableInfo.Column("wiFiConfDataPayload", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWiFiConfDataWrapper = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWiFiConfDataWrapper = new HashSet<TableInfo.Index>(1);
        // Second argument false means a non-unique index, so the same profileIdentifier may appear
        // in many rows.
        _indicesWiFiConfDataWrapper.add(new TableInfo.Index("index_WiFiConfDataWrapper_profileIdentifier", false, Arrays.asList("profileIdentifier"), Arrays.asList("ASC")));
        final TableInfo _infoWiFiConfDataWrapper = new TableInfo("WiFiConfDataWrapper", _columnsWiFiConfDataWrapper, _foreignKeysWiFiConfDataWrapper, _indicesWiFiConfDataWrapper);
        final TableInfo _existingWiFiConfDataWrapper = TableInfo.read(_db, "WiFiConfDataWrapper");
        // Any difference in columns, keys or indices fails the open, with the expected and found
        // shapes in the message.
        if (! _infoWiFiConfDataWrapper.equals(_existingWiFiConfDataWrapper)) {
          return new RoomOpenHelper.ValidationResult(false, "WiFiConfDataWrapper(com.telledex.dpc.persistence.entities.WiFiConfDataWrapper).\n"
                  + " Expected:\n" + _infoWiFiConfDataWrapper + "\n"
                  + " Found:\n" + _existingWiFiConfDataWrapper);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "781b1b1a975d078786f473b0ff89b8c6", "062c380f29d709b904cbc71a11e514ab");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory in the configuration chooses the SQLite implementation that actually opens the
    // file.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Empty, because schema version 1 has nothing to migrate from.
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
    // Room checks that every converter the DAO lists was provided to the builder.
    _typeConvertersMap.put(WiFiConfDataWrapperDAO.class, WiFiConfDataWrapperDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public WiFiConfDataWrapperDAO wiFiConfDataWrapperDAO() {
    if (_wiFiConfDataWrapperDAO != null) {
      return _wiFiConfDataWrapperDAO;
    } else {
      synchronized(this) {
        if(_wiFiConfDataWrapperDAO == null) {
          _wiFiConfDataWrapperDAO = new WiFiConfDataWrapperDAO_Impl(this);
        }
        return _wiFiConfDataWrapperDAO;
      }
    }
  }
}
