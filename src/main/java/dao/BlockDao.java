package dao;

import persistence.BaseDatabase;

/**
 * Access to the Block table.
 */
public class BlockDao {
    private final BaseDatabase database;

    public BlockDao(BaseDatabase database) {
        this.database = database;
    }
}
