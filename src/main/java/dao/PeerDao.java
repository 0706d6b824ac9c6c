package dao;

import persistence.BaseDatabase;

/**
 * Access to the Peer table.
 */
public class PeerDao {
    private final BaseDatabase database;

    public PeerDao(BaseDatabase database) {
        this.database = database;
    }
}
