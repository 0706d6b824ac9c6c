package app.queue;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts events; the caller acts when the count reaches the threshold and then raises it.
 */
public final class ConcurrencyGate {
    public final AtomicInteger counter = new AtomicInteger();
    public final AtomicInteger threshold;

    public ConcurrencyGate(int threshold) {
        this.threshold = new AtomicInteger(threshold);
    }
}
