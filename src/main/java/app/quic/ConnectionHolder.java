package app.quic;

import session.BaseSession;

public final class ConnectionHolder extends BaseSession {

    /**
     * Volatile so that a write on one thread is seen by readers on others.
     */
    public volatile int state;

    public ConnectionHolder(byte[] connectionId) {
        // The connection id is wrapped in the ConnectionIdInfo handed to the base session.
        super(new ConnectionIdInfo(0, connectionId, null, 2));
    }
}
