package app.quic;

/**
 * Send credit of one stream: offset sent so far and the peer's limit (-1 once closed); the
 * connection-level credit is the connection's.
 */
public final class FlowControl {
    public final QuicConnection connection;
    public final QuicConnection shared;
    public long offset;
    public long limit;

    public FlowControl(QuicSenderBase connection, long limit) {
        this.connection = connection;
        this.shared = connection;
        this.limit = limit;
    }
}
