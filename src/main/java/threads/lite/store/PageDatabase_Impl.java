/*
 * Concrete database for the Page table. The open helper is built from the configuration with a
 * schema delegate and two fixed strings, and the table observer watches Page with no foreign keys
 * or indices. Migrations and migration specs are empty, the converter map lists PageDao with none,
 * and the DAO is created lazily once.
 */
package threads.lite.store;

import dao.PageDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import persistence.DatabaseConfig;
import persistence.OpenCallback;
import persistence.TableObserver;

import schema.SchemaDelegate;

import sql.HelperConfig;
import sql.HelperConfigBuilder;
import sql.OpenHelper;
import sql.SqlDatabase;

public final class PageDatabase_Impl extends PageDatabase {
    public volatile PageDao _pageDao;

    @Override
    public final OpenHelper createOpenHelper(DatabaseConfig configuration) {
        final OpenCallback _openCallback = new OpenCallback(configuration, new SchemaDelegate(this, 4, 2),
                "7406ed30db4323a1365c7265579bf244", "4c8dbd77433162ec83f865a9f715afae");
        final HelperConfigBuilder _helperAudit = HelperConfig.builder(configuration.context);
        _helperAudit.name = configuration.name;
        _helperAudit.callback = _openCallback;
        final HelperConfig _helper = _helperAudit.build();
        final OpenHelper _db = configuration.factory.create(_helper);
        return _db;
    }

    @Override
    public final TableObserver createTableObserver() {
        final HashMap _foreignKeys = new HashMap<>(0);
        final HashMap _indices = new HashMap<>(0);

        return new TableObserver(this, _foreignKeys, _indices, "Page");

    }

    @Override
    public final void clearAllTables() {
        assertAccess();
        final SqlDatabase _db = getOpenHelper().getWritableDatabase();
        try {
            // Ending the transaction in finally guarantees it is closed even if deleting the rows
            // fails.
            beginTransaction();
            _db.execSQL("DELETE FROM `Page`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            // The FULL checkpoint flushes the write-ahead log into the database file after the
            // delete; the cursor is closed immediately.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM is skipped while any enclosing transaction is still open, since SQLite
            // refuses it there; with none open it reclaims the freed pages.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }


    @Override
    public final List migrationsFor(LinkedHashMap k) {
        return new ArrayList<>();
    }


    @Override
    public final Set getMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    public final Map getTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(PageDao.class, Collections.emptyList());
        return _typeConvertersMap;
    }

    @Override
    public final PageDao pageDao() {
        // The volatile fast path avoids locking; the synchronized recheck means concurrent first
        // calls share one PageDao.
        if (_pageDao != null) {
            return _pageDao;
        } else {
            synchronized (this) {
                if (_pageDao == null) {
                    _pageDao = new PageDao(this, 0);
                }
                return _pageDao;
            }
        }
    }
}
