package threads.lite.store;

import dao.MultiaddrDao;

import persistence.BaseDatabase;

/**
 * Database for the Multiaddr table. SwarmDatabase_Impl supplies its DAO and open helper.
 */
public abstract class SwarmDatabase extends BaseDatabase {

    public abstract MultiaddrDao multiaddrDao();

}
