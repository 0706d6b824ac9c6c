package app.quic;

/**
 * STOP_SENDING (wire 0x05): maximum holds the error code the stream is reset with.
 */
public final class MaxStreamDataFrame implements FrameContent {
    public final int streamId;
    public final long maximum;

    public MaxStreamDataFrame(int streamId, long maximum) {
        this.streamId = streamId;
        this.maximum = maximum;
    }

    @Override
    public FrameType getType() {
        return FrameType.MaxStreamDataFrame;
    }
}
