/*
 * As a LongUnaryOperator it raises a value to the frame's largest acknowledged number and never
 * lowers it: current 12 with frame 10 gives 12.
 */
package app.quic;

import java.util.function.LongUnaryOperator;

/**
 * Keeps the largest acknowledged packet number.
 */
public final class AckRangeUpdater implements LongUnaryOperator {
    public final AckFrame frame;

    public AckRangeUpdater(AckFrame frame) {
        this.frame = frame;
    }

    @Override
    public long applyAsLong(long current) {
        return Math.max(current, frame.largestAcknowledged);
    }
}
