package app.quic;

/**
 * MAX_DATA (wire 0x10): the peer's connection-level data limit.
 */
public final class MaxStreamsFrame implements FrameContent {
    public final long maximum;

    public MaxStreamsFrame(long maximum) {
        this.maximum = maximum;
    }

    @Override
    public FrameType getType() {
        return FrameType.MaxStreamsFrame;
    }
}
