package app.quic;

/**
 * ACK (wire 0x02, 0x03 with ECN counts).
 */
public final class AckFrame implements FrameContent {
    // acknowledged ranges as pairs from the top: largest, smallest, largest, smallest, ...
    public final long[] ranges;
    public final long largestAcknowledged;
    // in milliseconds
    public final int ackDelay;

    public AckFrame(long[] ranges, long largestAcknowledged, int ackDelay) {
        this.ranges = ranges;
        this.largestAcknowledged = largestAcknowledged;
        this.ackDelay = ackDelay;
    }

    @Override
    public FrameType getType() {
        return FrameType.AckFrame;
    }
}
