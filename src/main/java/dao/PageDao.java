package dao;

import persistence.BaseDatabase;

/**
 * Access to the Page table.
 */
public class PageDao {
    private final BaseDatabase database;

    public PageDao(BaseDatabase database, int kind) {
        this.database = database;
    }
}
