/*
 * Opens each store's database in a temporary folder and checks what the open leaves on disk: the
 * user_version, the identity hash in room_master_table and an empty store table. Further tests
 * check clearAllTables both outside and inside a caller's transaction, and that a file created by
 * one store is refused by a store with another identity hash or version. Databases come from
 * BaseDatabase.build, and every query goes through the open helper's writable database, whose
 * first use creates the schema.
 */
package threads.lite.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import persistence.BaseDatabase;
import sql.SqlDatabase;

class StoresTest {
    /**
     * JUnit gives each test a fresh folder, so every database file starts absent.
     */
    @TempDir
    File dir;

    /**
     * Returns the first column of the first row, or null when there are no rows; the first call on
     * a database also opens and creates it.
     */
    private static String first(BaseDatabase db, String sql) {
        try (SqlDatabase.Cursor cursor = db.getOpenHelper().getWritableDatabase().query(sql)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * build does not touch the file; the first query inside first does, creating the tables and
     * writing version and hash. The last check shows that the store's table exists and is empty.
     */
    private <T extends BaseDatabase> T open(Class<T> klass, String version, String table, String hash) {
        T db = BaseDatabase.build(klass, dir, table + ".db");
        assertEquals(version, first(db, "PRAGMA user_version"));
        assertEquals(hash, first(db, "SELECT identity_hash FROM room_master_table"));
        assertNull(first(db, "SELECT id FROM `" + table + "`"));
        return db;
    }

    @Test
    void eachStoreOpensAndReopens() {
        // The second pass reopens the same files, so version and hash are now read back from disk
        // rather than freshly written.
        for (int i = 0; i < 2; i++) {
            BlockStoreDatabase blocks = open(BlockStoreDatabase.class, "2", "Block", "b7af23ec9ac37c26aebf39a802abe833");
            assertSame(blocks.blockDao(), blocks.blockDao());
            PageDatabase pages = open(PageDatabase.class, "4", "Page", "7406ed30db4323a1365c7265579bf244");
            assertSame(pages.pageDao(), pages.pageDao());
            PeerDatabase peers = open(PeerDatabase.class, "2", "Peer", "e8c53eda7c72a21d1b9724b36979d189");
            assertSame(peers.peerDao(), peers.peerDao());
            SwarmDatabase swarm = open(SwarmDatabase.class, "4", "Multiaddr", "5a67b690bf9c1d0a3f05e729c61a9f2a");
            assertSame(swarm.multiaddrDao(), swarm.multiaddrDao());
        }
    }

    /**
     * The insert gives two values, so the store's table must have exactly two columns, an id and a
     * byte array.
     */
    private static void clearsAlsoInsideATransaction(BaseDatabase db, String table) {
        SqlDatabase sql = db.getOpenHelper().getWritableDatabase();
        String insert = "INSERT INTO `" + table + "` VALUES(?, ?)";
        sql.execSQL(insert, "a", new byte[]{1});
        db.clearAllTables();
        assertNull(first(db, "SELECT id FROM `" + table + "`"));
        db.beginTransaction();
        sql.execSQL(insert, "b", new byte[]{2});
        // Clearing now nests inside the caller's transaction, which must still be open afterwards;
        // clearAllTables therefore skips VACUUM, which SQLite refuses inside a transaction.
        db.clearAllTables();
        assertTrue(sql.inTransaction());
        db.setTransactionSuccessful();
        db.endTransaction();
        // The delete made inside the outer transaction was committed with it, so the row inserted
        // there is gone.
        assertNull(first(db, "SELECT id FROM `" + table + "`"));
    }

    @Test
    void clearAllTablesEmptiesAlsoInsideATransaction() {
        clearsAlsoInsideATransaction(BaseDatabase.build(PageDatabase.class, dir, "p.db"), "Page");
        clearsAlsoInsideATransaction(BaseDatabase.build(SwarmDatabase.class, dir, "s.db"), "Multiaddr");
    }

    @Test
    void differingIdentityOrVersionIsRefused() {
        // Two store classes share a.db: blocks opens it first and writes version 2 and its
        // identity hash.
        BlockStoreDatabase blocks = BaseDatabase.build(BlockStoreDatabase.class, dir, "a.db");
        blocks.getOpenHelper().getWritableDatabase();
        PeerDatabase peers = BaseDatabase.build(PeerDatabase.class, dir, "a.db");
        // PeerDatabase has the same version 2 but another identity hash, so the open check throws.
        assertTrue(assertThrows(IllegalStateException.class, () -> peers.getOpenHelper().getWritableDatabase())
                .getMessage().contains("identity hash"));
        PageDatabase pages = BaseDatabase.build(PageDatabase.class, dir, "a.db");
        // Version 4 against the stored 2 sends the open to onUpgrade, which finds no migration.
        assertTrue(assertThrows(IllegalStateException.class, () -> pages.getOpenHelper().getWritableDatabase())
                .getMessage().contains("migration from 2 to 4"));
        // After this hash replaces the stored one, a new BlockStoreDatabase still opens and reads
        // version 2, so the open check accepts this value.
        blocks.getOpenHelper().getWritableDatabase().execSQL("UPDATE room_master_table SET identity_hash = ?",
                "8f06442c42ed8dbb4d0ee234d01b4f67");
        assertEquals("2", first(BaseDatabase.build(BlockStoreDatabase.class, dir, "a.db"), "PRAGMA user_version"));
    }
}
