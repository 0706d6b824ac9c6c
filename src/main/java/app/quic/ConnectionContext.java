package app.quic;

/**
 * What parsing an ACK needs from the connection: the peer's ack_delay_exponent.
 */
public final class ConnectionContext {
    public final int ackDelayExponent;

    public ConnectionContext(int ackDelayExponent) {
        this.ackDelayExponent = ackDelayExponent;
    }
}
