package dao;

import persistence.BaseDatabase;

/**
 * Access to the Multiaddr table.
 */
public class MultiaddrDao {
    private final BaseDatabase database;

    public MultiaddrDao(BaseDatabase database) {
        this.database = database;
    }
}
