/*
 * Abstract database declaring a single accessor for the block DAO.
 */
package threads.lite.store;

import dao.BlockDao;

import persistence.BaseDatabase;

public abstract class BlockStoreDatabase extends BaseDatabase {

    public abstract BlockDao blockDao();
}
