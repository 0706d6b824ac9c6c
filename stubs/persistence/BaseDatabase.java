// A small replacement of the database runtime: the base of the databases, and their start (build).
package persistence;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sql.OpenHelper;
import sql.SqlDatabase;

public abstract class BaseDatabase {
    private OpenHelper openHelper;
    private TableObserver tableObserver;

    /** Creates the database's _Impl, gives it the folder, file name and helper factory, and initialises it. */
    public static <T extends BaseDatabase> T build(Class<T> klass, File folder, String name) {
        try {
            T database = klass.cast(Class.forName(klass.getName() + "_Impl").getDeclaredConstructor().newInstance());
            database.init(new DatabaseConfig(folder, name, OpenHelper::new));
            return database;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void init(DatabaseConfig configuration) {
        openHelper = createOpenHelper(configuration);
        tableObserver = createTableObserver();
    }

    public abstract OpenHelper createOpenHelper(DatabaseConfig configuration);

    public abstract TableObserver createTableObserver();

    public abstract List migrationsFor(LinkedHashMap k);

    public abstract Set getMigrationSpecs();

    public abstract Map getTypeConverters();

    public OpenHelper getOpenHelper() {
        return openHelper;
    }

    /**
     * Does nothing in this stub; the library's check throws when called on the main thread unless
     * main-thread queries were allowed.
     */
    public void assertAccess() {
    }

    public void beginTransaction() {
        openHelper.getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        openHelper.getWritableDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        openHelper.getWritableDatabase().endTransaction();
    }

    public void clearAllTables() {
        assertAccess();
        final SqlDatabase db = openHelper.getWritableDatabase();
        try {
            beginTransaction();
            for (String table : tableObserver.tableNames) {
                db.execSQL("DELETE FROM `" + table + "`");
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }
}
