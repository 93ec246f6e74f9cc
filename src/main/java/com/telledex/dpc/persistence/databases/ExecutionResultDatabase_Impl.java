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

import com.telledex.dpc.persistence.daos.ExecutionResultDao;
import com.telledex.dpc.persistence.daos.ExecutionResultDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database implementation for the single ExecutionResultEntity table; schema version 1, with
 * no auto-migrations and no FTS, view or shadow tables. The identity hash is the MD5 of the CREATE
 * statements below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ExecutionResultDatabase_Impl extends ExecutionResultDatabase {
  // The DAO is created on first use. The field is volatile so that the unlocked read returns a
  // fully built object.
  private volatile ExecutionResultDao _executionResultDao;

  @Override
  public void clearAllTables() {
    // This throws on the main thread unless main-thread queries were enabled on the builder.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ExecutionResultEntity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The WAL checkpoint and VACUUM come after endTransaction, because VACUUM is illegal inside
      // a transaction. When a caller's outer transaction is still open, VACUUM is skipped.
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
    // Invalidation is tracked only for ExecutionResultEntity.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ExecutionResultEntity");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version 1 here must match @Database. A stored version that differs triggers migration.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ExecutionResultEntity` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `executionResultString` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This stores the identity hash that is checked on every open. A schema edit without a
        // version change makes the hashes differ, and Room refuses to open the file.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '72277478812fa36baefa9fce085140ad')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // This is called on destructive migration. Callbacks are notified after the drop.
        _db.execSQL("DROP TABLE IF EXISTS `ExecutionResultEntity`");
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
        // The connection and invalidation tracker are set up before user callbacks, which may
        // depend on them.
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
        // There are no FTS tables, so this only clears leftover FTS sync triggers before
        // migrating.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Must mirror the CREATE statements above.
        final HashMap<String, TableInfo.Column> _columnsExecutionResultEntity = new HashMap<String, TableInfo.Column>(2);
        // The arguments are name, type, notNull, primary-key position and default value. uid is
        // the sole key column and the only non-null one.
        _columnsExecutionResultEntity.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExecutionResultEntity.put("executionResultString", new TableInfo.Column("executionResultString", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysExecutionResultEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesExecutionResultEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoExecutionResultEntity = new TableInfo("ExecutionResultEntity", _columnsExecutionResultEntity, _foreignKeysExecutionResultEntity, _indicesExecutionResultEntity);
        final TableInfo _existingExecutionResultEntity = TableInfo.read(_db, "ExecutionResultEntity");
        // A mismatch in any column, key or index fails the open with this Expected/Found message.
        if (! _infoExecutionResultEntity.equals(_existingExecutionResultEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "ExecutionResultEntity(com.telledex.dpc.persistence.entities.ExecutionResultEntity).\n"
                  + " Expected:\n" + _infoExecutionResultEntity + "\n"
                  + " Found:\n" + _existingExecutionResultEntity);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "72277478812fa36baefa9fce085140ad", "e6319fff24f965c47a5a9910754c158c");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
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
    // The DAO's type converters are keyed by the DAO class so that Room can provide them when the
    // DAO is constructed.
    _typeConvertersMap.put(ExecutionResultDao.class, ExecutionResultDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public ExecutionResultDao executionResultDao() {
    // Lock-free fast path. The recheck under the lock prevents two DAOs from being created by
    // racing threads.
    if (_executionResultDao != null) {
      return _executionResultDao;
    } else {
      synchronized(this) {
        if(_executionResultDao == null) {
          _executionResultDao = new ExecutionResultDao_Impl(this);
        }
        return _executionResultDao;
      }
    }
  }
}
