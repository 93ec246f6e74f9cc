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

import com.telledex.dpc.persistence.daos.CertificateWithPWDao;
import com.telledex.dpc.persistence.daos.CertificateWithPWDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database implementation for the single CertificateWithPW table; schema version 1, with no
 * auto-migrations and no FTS, view or shadow tables. The identity hash is the MD5 of the CREATE
 * statements below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CertificateWithPWDatabase_Impl extends CertificateWithPWDatabase {
  // The DAO is built lazily. The field is volatile so that the unlocked first check in
  // certificateWithPWDao sees a fully constructed object.
  private volatile CertificateWithPWDao _certificateWithPWDao;

  @Override
  public void clearAllTables() {
    // This fails on the main thread unless main-thread queries were allowed when the database was
    // built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `CertificateWithPW`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run only after the transaction has ended. VACUUM cannot run
      // inside a transaction, so it is skipped while a caller's outer transaction is still open.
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
    // Only this one table is tracked, so observers get change notifications for CertificateWithPW
    // alone.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "CertificateWithPW");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 passed to Delegate must equal the @Database version. A different stored version sends
    // Room down its migration path.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CertificateWithPW` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `certificate` BLOB, `certPassword` TEXT, `isAlreadyUsed` INTEGER NOT NULL, `profileIdentifier` TEXT, `profileEntryId` TEXT, `certificateType` TEXT, `certificateUsage` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This single row holds the identity hash, which must equal the hash passed below. If it
        // does not, Room rejects the file on open, because the schema changed without a version
        // change.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e4aa0496f4c1cd03942dfbec20a5e29f')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // This runs on destructive migration. Callbacks hear of it only after the table is gone.
        _db.execSQL("DROP TABLE IF EXISTS `CertificateWithPW`");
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
        // The connection is stored and the tracker is initialised before user callbacks run, so
        // their onOpen can already rely on invalidation.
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
        // There are no FTS tables here, so this only removes stale sync triggers before any
        // migration.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Must mirror the CREATE statements above.
        final HashMap<String, TableInfo.Column> _columnsCertificateWithPW = new HashMap<String, TableInfo.Column>(8);
        // The arguments are name, type, notNull, primary-key position and default. Only uid and
        // isAlreadyUsed are non-null, matching the NOT NULL columns above.
        _columnsCertificateWithPW.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCertificateWithPW.put("certificate", new TableInfo.Column("certificate", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCertificateWithPW.put("certPassword", new TableInfo.Column("certPassword", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCertificateWithPW.put("isAlreadyUsed", new TableInfo.Column("isAlreadyUsed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCertificateWithPW.put("profileIdentifier", new TableInfo.Column("profileIdentifier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCertificateWithPW.put("profileEntryId", new TableInfo.Column("profileEntryId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCertificateWithPW.put("certificateType", new TableInfo.Column("certificateType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCertificateWithPW.put("certificateUsage", new TableInfo.Column("certificateUsage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCertificateWithPW = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCertificateWithPW = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCertificateWithPW = new TableInfo("CertificateWithPW", _columnsCertificateWithPW, _foreignKeysCertificateWithPW, _indicesCertificateWithPW);
        final TableInfo _existingCertificateWithPW = TableInfo.read(_db, "CertificateWithPW");
        // Any difference in columns, types, nullability, keys or indices fails validation. Room
        // then aborts the open with this Expected/Found text.
        if (! _infoCertificateWithPW.equals(_existingCertificateWithPW)) {
          return new RoomOpenHelper.ValidationResult(false, "CertificateWithPW(com.telledex.dpc.persistence.entities.CertificateWithPW).\n"
                  + " Expected:\n" + _infoCertificateWithPW + "\n"
                  + " Found:\n" + _existingCertificateWithPW);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "e4aa0496f4c1cd03942dfbec20a5e29f", "8c0efbd63a7cdf552a76af95f40c0ccf");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory named in the configuration chooses the SQLite implementation. The callback above
    // attaches Room's create, migrate and validate steps to it.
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
    // The DAO's converters are registered under the DAO class, so that Room can check for them and
    // supply them when the DAO is built.
    _typeConvertersMap.put(CertificateWithPWDao.class, CertificateWithPWDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public CertificateWithPWDao certificateWithPWDao() {
    // Fast path without the lock. The second check under the lock stops two threads from each
    // building a DAO.
    if (_certificateWithPWDao != null) {
      return _certificateWithPWDao;
    } else {
      synchronized(this) {
        if(_certificateWithPWDao == null) {
          _certificateWithPWDao = new CertificateWithPWDao_Impl(this);
        }
        return _certificateWithPWDao;
      }
    }
  }
}
