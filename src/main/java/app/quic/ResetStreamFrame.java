/*
 * Immutable RESET_STREAM frame holding the stream, error code and final size, and reporting its
 * frame type so handlers can dispatch on it.
 */
package app.quic;

/**
 * RESET_STREAM (wire 0x04).
 */
public final class ResetStreamFrame implements FrameContent {
    public final int streamId;
    public final long errorCode;
    public final long finalSize;

    public ResetStreamFrame(int streamId, long errorCode, long finalSize) {
        this.streamId = streamId;
        this.errorCode = errorCode;
        this.finalSize = finalSize;
    }

    @Override
    public FrameType getType() {
        return FrameType.ResetStreamFrame;
    }
}
