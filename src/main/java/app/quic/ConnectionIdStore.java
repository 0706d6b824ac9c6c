package app.quic;

public final class ConnectionIdStore {
    /**
     * How many connection ids of the peer a connection keeps (active_connection_id_limit).
     */
    public static final int count = 2;
}
