// A small replacement of the database runtime: creates a database's schema and checks its identity on open.
package persistence;

import schema.SchemaDelegate;
import sql.SqlDatabase;

public class OpenCallback {
    public final int version;
    private final SchemaDelegate delegate;
    private final String identityHash;
    private final String legacyHash;

    public OpenCallback(DatabaseConfig configuration, SchemaDelegate delegate, String identityHash, String legacyHash) {
        this.version = delegate.version;
        this.delegate = delegate;
        this.identityHash = identityHash;
        this.legacyHash = legacyHash;
    }

    public void onCreate(SqlDatabase db) {
        delegate.createAllTables(db);
    }

    /**
     * Always throws here; the library's callback first runs any registered migrations for the
     * range, or recreates the tables when destructive fallback is allowed, and throws only
     * otherwise.
     */
    public void onUpgrade(SqlDatabase db, int oldVersion, int newVersion) {
        throw new IllegalStateException("A migration from " + oldVersion + " to " + newVersion
                + " was required but not found.");
    }

    public void onOpen(SqlDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        final String stored;
        try (SqlDatabase.Cursor cursor = db.query("SELECT identity_hash FROM room_master_table WHERE id = ? LIMIT 1", 42)) {
            stored = cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        if (stored == null) {
            db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(?, ?)", 42, identityHash);
        } else if (!identityHash.equals(stored) && !legacyHash.equals(stored)) {
            throw new IllegalStateException("Cannot verify the data integrity: the schema changed but the version"
                    + " did not. Expected identity hash: " + identityHash + ", found: " + stored);
        }
    }
}
