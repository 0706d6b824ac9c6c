/*
 * Concrete database for the Peer table. It wires an open helper from the configuration, a schema
 * delegate and two fixed strings, plus a table observer for Peer alone. It reports no migrations
 * or migration specs, maps PeerDao to no type converters, and builds its DAO lazily.
 */
package threads.lite.store;

import dao.PeerDao;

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

public final class PeerDatabase_Impl extends PeerDatabase {
    public volatile PeerDao _peerDao;


    @Override
    public final TableObserver createTableObserver() {
        final HashMap _foreignKeys = new HashMap<>(0);
        final HashMap _indices = new HashMap<>(0);

        // Both maps are empty, so Peer is tracked with no foreign keys or indices.
        return new TableObserver(this, _foreignKeys, _indices, "Peer");
    }

    @Override
    public final OpenHelper createOpenHelper(DatabaseConfig configuration) {
        final OpenCallback _openCallback = new OpenCallback(configuration, new SchemaDelegate(this, 2, 3),
                "e8c53eda7c72a21d1b9724b36979d189", "f4cc814940ec717e5e7e6b672af183d4");
        final HelperConfigBuilder _helperAudit = HelperConfig.builder(configuration.context);
        _helperAudit.name = configuration.name;
        _helperAudit.callback = _openCallback;
        final HelperConfig _helper = _helperAudit.build();
        final OpenHelper _db = configuration.factory.create(_helper);
        return _db;
    }


    @Override
    public final List migrationsFor(LinkedHashMap k) {
        // Each call returns a fresh empty list, so a caller may modify it without affecting later
        // calls.
        return new ArrayList<>();
    }


    @Override
    public final Set getMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    public final Map getTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(PeerDao.class, Collections.emptyList());
        return _typeConvertersMap;
    }

    @Override
    public final PeerDao peerDao() {
        // Once set, the volatile field is returned without locking; before that, the synchronized
        // block rechecks so only one PeerDao is created per database.
        if (_peerDao != null) {
            return _peerDao;
        } else {
            synchronized (this) {
                if (_peerDao == null) {
                    _peerDao = new PeerDao(this);
                }
                return _peerDao;
            }
        }
    }
}
