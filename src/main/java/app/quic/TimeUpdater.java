package app.quic;

import java.util.function.LongUnaryOperator;

/**
 * Keeps the earliest time: -1 (nothing pending) becomes the given time.
 */
public final class TimeUpdater implements LongUnaryOperator {
    public final long time;

    public TimeUpdater(long time) {
        this.time = time;
    }

    @Override
    public long applyAsLong(long current) {
        return current == -1L ? time : current;
    }
}
