/*
 * Concrete database whose single observed table is Multiaddr. It creates the open helper from the
 * configuration, a schema delegate and two fixed strings, and reports empty migrations and
 * migration specs. It registers MultiaddrDao with no type converters and hands out one lazily
 * built DAO.
 */
package threads.lite.store;

import dao.MultiaddrDao;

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

public final class SwarmDatabase_Impl extends SwarmDatabase {
    public volatile MultiaddrDao _multiaddrDao;

    @Override
    public final OpenHelper createOpenHelper(DatabaseConfig configuration) {
        final OpenCallback _openCallback = new OpenCallback(configuration, new SchemaDelegate(this, 4, 4),
                "5a67b690bf9c1d0a3f05e729c61a9f2a", "43a130878fb56450e926eaa0f5100f4f");
        final HelperConfigBuilder _helperAudit = HelperConfig.builder(configuration.context);
        _helperAudit.name = configuration.name;
        _helperAudit.callback = _openCallback;
        final HelperConfig _helper = _helperAudit.build();
        // The configuration's factory turns the assembled helper config, carrying the database
        // name and the open callback, into the helper.
        final OpenHelper _db = configuration.factory.create(_helper);
        return _db;
    }

    @Override
    public final TableObserver createTableObserver() {
        final HashMap _foreignKeys = new HashMap<>(0);
        final HashMap _indices = new HashMap<>(0);

        // Neither foreign keys nor indices are registered for the Multiaddr table.
        return new TableObserver(this, _foreignKeys, _indices, "Multiaddr");
    }


    @Override
    public final List migrationsFor(LinkedHashMap k) {
        return new ArrayList<>();
    }


    @Override
    public final Set getMigrationSpecs() {
        // A fresh empty set each call, so no migration specs are declared.
        return new HashSet<>();
    }

    @Override
    public final Map getTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(MultiaddrDao.class, Collections.emptyList());
        return _typeConvertersMap;
    }

    @Override
    public final MultiaddrDao multiaddrDao() {
        // Double-checked creation: the volatile field makes a DAO built under the lock visible to
        // later unlocked reads, and the inner check prevents a second instance.
        if (_multiaddrDao != null) {
            return _multiaddrDao;
        } else {
            synchronized (this) {
                if (_multiaddrDao == null) {
                    _multiaddrDao = new MultiaddrDao(this);
                }
                return _multiaddrDao;
            }
        }
    }
}
