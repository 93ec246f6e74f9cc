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

import com.telledex.dpc.persistence.daos.JobStepConfigurationWrapperDao;
import com.telledex.dpc.persistence.daos.JobStepConfigurationWrapperDao_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database implementation for the single JobStepConfigurationWrapper table, indexed on
 * profileIdentifier; schema version 1, with no auto-migrations and no FTS, view or shadow tables.
 * The identity hash is the MD5 of the CREATE statements below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class JobStepConfigurationWrapperDatabase_Impl extends JobStepConfigurationWrapperDatabase {
  // The DAO is lazily created. The field is volatile so that the unsynchronised check sees a
  // completely built DAO.
  private volatile JobStepConfigurationWrapperDao _jobStepConfigurationWrapperDao;

  @Override
  public void clearAllTables() {
    // This fails when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `JobStepConfigurationWrapper`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Checkpointing and VACUUM happen after the transaction ends, since VACUUM cannot run inside
      // one. When an outer transaction is still active, VACUUM is skipped.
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
    // Only JobStepConfigurationWrapper is tracked for change notifications.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "JobStepConfigurationWrapper");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) must stay equal to the @Database version. A differing stored version goes
    // through migration.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `JobStepConfigurationWrapper` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `profileIdentifier` TEXT, `profileEntryId` TEXT, `jobstepConfigurationPayload` TEXT, `installTimeStamp` INTEGER NOT NULL)");
        // The index on profileIdentifier is created together with the table. It must also appear
        // in onValidateSchema, or the open fails validation.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_JobStepConfigurationWrapper_profileIdentifier` ON `JobStepConfigurationWrapper` (`profileIdentifier`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This saves the identity hash that is compared with the one passed below on every open. A
        // schema change without a version change makes the open fail.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ed5f776bf2691a3e00c4f600b1f9e20a')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // This is used for destructive migration. Callbacks are informed after the table is
        // dropped.
        _db.execSQL("DROP TABLE IF EXISTS `JobStepConfigurationWrapper`");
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
        // The connection and tracker are ready before user onOpen callbacks run.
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
        // No FTS tables exist here, so this only strips stale FTS sync triggers before a
        // migration.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Must mirror the CREATE statements above.
        final HashMap<String, TableInfo.Column> _columnsJobStepConfigurationWrapper = new HashMap<String, TableInfo.Column>(5);
        _columnsJobStepConfigurationWrapper.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsJobStepConfigurationWrapper.put("profileIdentifier", new TableInfo.Column("profileIdentifier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsJobStepConfigurationWrapper.put("profileEntryId", new TableInfo.Column("profileEntryId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsJobStepConfigurationWrapper.put("jobstepConfigurationPayload", new TableInfo.Column("jobstepConfigurationPayload", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // installTimeStamp is NOT NULL, like uid. The other columns accept null.
        _columnsJobStepConfigurationWrapper.put("installTimeStamp", new TableInfo.Column("installTimeStamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysJobStepConfigurationWrapper = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesJobStepConfigurationWrapper = new HashSet<TableInfo.Index>(1);
        // This must describe the CREATE INDEX exactly: the same name, non-unique, the single
        // column profileIdentifier, in ascending order.
        _indicesJobStepConfigurationWrapper.add(new TableInfo.Index("index_JobStepConfigurationWrapper_profileIdentifier", false, Arrays.asList("profileIdentifier"), Arrays.asList("ASC")));
        final TableInfo _infoJobStepConfigurationWrapper = new TableInfo("JobStepConfigurationWrapper", _columnsJobStepConfigurationWrapper, _foreignKeysJobStepConfigurationWrapper, _indicesJobStepConfigurationWrapper);
        final TableInfo _existingJobStepConfigurationWrapper = TableInfo.read(_db, "JobStepConfigurationWrapper");
        // Differences in columns, nullability, keys or this index fail the open with the
        // Expected/Found text.
        if (! _infoJobStepConfigurationWrapper.equals(_existingJobStepConfigurationWrapper)) {
          return new RoomOpenHelper.ValidationResult(false, "JobStepConfigurationWrapper(com.telledex.dpc.persistence.entities.JobStepConfigurationWrapper).\n"
                  + " Expected:\n" + _infoJobStepConfigurationWrapper + "\n"
                  + " Found:\n" + _existingJobStepConfigurationWrapper);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ed5f776bf2691a3e00c4f600b1f9e20a", "fb84ba2531c15fc11403fc1ce065d118");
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
    // The DAO's converters are registered under its class for Room to supply at construction.
    _typeConvertersMap.put(JobStepConfigurationWrapperDao.class, JobStepConfigurationWrapperDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public JobStepConfigurationWrapperDao jobStepConfigurationWrapperDao() {
    // Unlocked fast path. The recheck inside the lock ensures that only one DAO is ever built.
    if (_jobStepConfigurationWrapperDao != null) {
      return _jobStepConfigurationWrapperDao;
    } else {
      synchronized(this) {
        if(_jobStepConfigurationWrapperDao == null) {
          _jobStepConfigurationWrapperDao = new JobStepConfigurationWrapperDao_Impl(this);
        }
        return _jobStepConfigurationWrapperDao;
      }
    }
  }
}
