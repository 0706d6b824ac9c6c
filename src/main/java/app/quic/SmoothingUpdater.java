package app.quic;

import java.util.function.IntUnaryOperator;

/**
 * Smoothed RTT: 7/8 of the old value plus 1/8 of the sample.
 */
public final class SmoothingUpdater implements IntUnaryOperator {
    public final int rtt;

    public SmoothingUpdater(int rtt) {
        this.rtt = rtt;
    }

    @Override
    public int applyAsInt(int smoothed) {
        return (7 * smoothed + rtt) / 8;
    }
}
