package app.quic;

/**
 * A connection id with its sequence number, stateless reset token and status (2: in use, 3: retired).
 */
public final class ConnectionIdInfo {
    public final int sequence;
    public final byte[] connectionId;
    public final byte[] bytes;
    public final byte[] resetToken;
    public volatile int status;

    public ConnectionIdInfo(int sequence, byte[] connectionId, byte[] resetToken, int status) {
        this.sequence = sequence;
        this.connectionId = connectionId;
        this.bytes = connectionId;
        this.resetToken = resetToken;
        this.status = status;
    }
}
