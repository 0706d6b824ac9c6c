/*
 * Immutable MAX_STREAMS frame: the new limit on stream count, and whether it applies to
 * bidirectional or unidirectional streams.
 */
package app.quic;

/**
 * MAX_STREAMS (wire 0x12 bidirectional, 0x13 unidirectional).
 */
public final class StreamLimitFrame implements FrameContent {
    public final long maximum;
    public final boolean bidirectional;

    public StreamLimitFrame(long maximum, boolean bidirectional) {
        this.maximum = maximum;
        this.bidirectional = bidirectional;
    }

    @Override
    public FrameType getType() {
        return FrameType.StreamLimitFrame;
    }
}
