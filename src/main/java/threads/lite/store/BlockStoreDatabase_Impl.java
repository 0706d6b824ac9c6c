/*
 * Concrete database for the Block table. It builds the open helper from the given configuration, a
 * schema delegate and two fixed strings, and observes only the Block table. It offers no
 * migrations, an empty converter list for its DAO, a clearing routine and a lazily created DAO
 * shared per instance.
 */
package threads.lite.store;

import dao.BlockDao;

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

public final class BlockStoreDatabase_Impl extends BlockStoreDatabase {
    public volatile BlockDao _blockDao;

    @Override
    public final OpenHelper createOpenHelper(DatabaseConfig configuration) {
        final OpenCallback _openCallback = new OpenCallback(configuration, new SchemaDelegate(this, 2, 1),
                "b7af23ec9ac37c26aebf39a802abe833", "8f06442c42ed8dbb4d0ee234d01b4f67");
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

        return new TableObserver(this, _foreignKeys, _indices, "Block");
    }

    @Override
    public final void clearAllTables() {
        assertAccess();
        final SqlDatabase _db = getOpenHelper().getWritableDatabase();
        try {
            // endTransaction sits in finally, so the transaction is ended even when the DELETE
            // throws.
            beginTransaction();
            _db.execSQL("DELETE FROM `Block`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            // A full WAL checkpoint copies the logged changes into the main database file; the
            // result cursor is closed at once since only the side effect is wanted.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside a transaction, so it runs only when no outer
            // transaction remains open around this call.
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
        _typeConvertersMap.put(BlockDao.class, Collections.emptyList());
        return _typeConvertersMap;
    }

    @Override
    public final BlockDao blockDao() {
        // Double-checked locking: the volatile read skips the lock once the DAO exists, and the
        // second check under the lock stops two first callers from each building one.
        if (_blockDao != null) {
            return _blockDao;
        } else {
            synchronized (this) {
                if (_blockDao == null) {
                    _blockDao = new BlockDao(this);
                }
                return _blockDao;
            }
        }
    }
}
