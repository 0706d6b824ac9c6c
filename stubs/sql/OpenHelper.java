// A small replacement of the database runtime: opens a database file, creating or checking its schema.
package sql;

import java.io.File;

public class OpenHelper {
    private final HelperConfig config;
    private SqlDatabase database;

    public interface Factory {
        OpenHelper create(HelperConfig config);
    }

    public OpenHelper(HelperConfig config) {
        this.config = config;
    }

    public synchronized SqlDatabase getWritableDatabase() {
        if (database == null) {
            final SqlDatabase db = new SqlDatabase(new File(config.context, config.name).getPath());
            try {
                final int version = db.getVersion();
                if (version != config.callback.version) {
                    db.beginTransaction();
                    try {
                        if (version == 0) {
                            config.callback.onCreate(db);
                        } else {
                            // A file newer than the callback's version also reaches onUpgrade
                            // here, unlike Android's SQLiteOpenHelper, which calls onDowngrade.
                            config.callback.onUpgrade(db, version, config.callback.version);
                        }
                        db.execSQL("PRAGMA user_version = " + config.callback.version);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
                config.callback.onOpen(db);
            } catch (RuntimeException e) {
                db.close();
                throw e;
            }
            database = db;
        }
        return database;
    }
}
