package schema;

import persistence.BaseDatabase;

import sql.SqlDatabase;

/**
 * The schema of one database: its version and its one table (kind 1 Block, 2 Page, 3 Peer, 4 Multiaddr).
 */
public class SchemaDelegate {
    private static final String[] TABLES = {null, "Block", "Page", "Peer", "Multiaddr"};
    public final int version;
    private final int kind;

    public SchemaDelegate(BaseDatabase database, int version, int kind) {
        this.version = version;
        this.kind = kind;
    }

    public void createAllTables(SqlDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `" + TABLES[kind] + "` (`id` TEXT PRIMARY KEY NOT NULL, `data` BLOB)");
    }
}
