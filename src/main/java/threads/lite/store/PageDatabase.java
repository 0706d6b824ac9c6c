/*
 * Abstract database declaring a single accessor for the page DAO.
 */
package threads.lite.store;

import dao.PageDao;

import persistence.BaseDatabase;

public abstract class PageDatabase extends BaseDatabase {

    public abstract PageDao pageDao();
}
