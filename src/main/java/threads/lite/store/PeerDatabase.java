/*
 * Abstract database declaring a single accessor for the peer DAO.
 */
package threads.lite.store;

import dao.PeerDao;

import persistence.BaseDatabase;

public abstract class PeerDatabase extends BaseDatabase {

    public abstract PeerDao peerDao();

}
