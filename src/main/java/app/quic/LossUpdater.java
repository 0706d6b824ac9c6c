package app.quic;

import java.util.function.LongUnaryOperator;

/**
 * Grows the congestion window for an acknowledged packet: by its size in slow start, by
 * 1200 * size / window in congestion avoidance.
 */
public final class LossUpdater implements LongUnaryOperator {
    public final SentPacket packet;
    public final long slowStartThreshold;

    public LossUpdater(SentPacket packet, long slowStartThreshold) {
        this.packet = packet;
        this.slowStartThreshold = slowStartThreshold;
    }

    @Override
    public long applyAsLong(long window) {
        return window < slowStartThreshold ? window + packet.size : window + 1200L * packet.size / window;
    }
}
