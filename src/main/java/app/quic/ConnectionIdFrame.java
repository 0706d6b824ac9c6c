/*
 * Carries a NEW_CONNECTION_ID frame's values: its sequence number, the sequence below which older
 * ids are to be retired, the new id and its reset token.
 */
package app.quic;

/**
 * NEW_CONNECTION_ID (wire 0x18).
 */
public final class ConnectionIdFrame implements FrameContent {
    public final int sequence;
    public final int retirePriorTo;
    public final byte[] connectionId;
    public final byte[] resetToken;

    public ConnectionIdFrame(int sequence, int retirePriorTo, byte[] connectionId, byte[] resetToken) {
        this.sequence = sequence;
        this.retirePriorTo = retirePriorTo;
        this.connectionId = connectionId;
        this.resetToken = resetToken;
    }

    @Override
    public FrameType getType() {
        return FrameType.ConnectionIdFrame;
    }
}
