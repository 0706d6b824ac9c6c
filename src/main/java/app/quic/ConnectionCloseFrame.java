package app.quic;

/**
 * CONNECTION_CLOSE: frameType 0x1c (transport) or 0x1d (application); tlsError is the TLS alert of a CRYPTO_ERROR, else -1.
 */
public final class ConnectionCloseFrame implements FrameContent {
    public final int frameType;
    public final long errorCode;
    public final int tlsError;
    public final byte[] reasonPhrase;

    public ConnectionCloseFrame(int frameType, long errorCode, byte[] reasonPhrase) {
        this.frameType = frameType;
        this.errorCode = errorCode;
        this.tlsError = frameType == 0x1c && errorCode >= 0x100 && errorCode < 0x200 ? (int) errorCode - 0x100 : -1;
        this.reasonPhrase = reasonPhrase;
    }

    @Override
    public FrameType getType() {
        return FrameType.ConnectionCloseFrame;
    }
}
