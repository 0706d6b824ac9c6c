/*
 * Keeps the congestion and RTT state that a connection's packet number spaces share, mostly in
 * atomics and volatiles so the sender loop and loss detection can update it from different
 * threads. Subclasses report whether packets are in flight and rearm timers. probeTimeout derives
 * its period from the RTT fields.
 */
package app.quic;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Congestion control and RTT estimates (RFC 9002).
 */
public abstract class RecoveryState {
    public final AtomicLong congestionWindow = new AtomicLong(12000L);
    public final AtomicLong bytesInFlight = new AtomicLong();
    public volatile long recoveryStartTime;
    public volatile long slowStartThreshold = Long.MAX_VALUE;
    public int maxAckDelay = 25;
    public final int initialRttMillis = 333;
    public final AtomicInteger minRttMillis = new AtomicInteger(Integer.MAX_VALUE);
    public final AtomicInteger latestRttMillis = new AtomicInteger(-1);
    public final AtomicInteger smoothedRttMillis = new AtomicInteger(-1);
    public final AtomicInteger rttVarianceMillis = new AtomicInteger(-1);
    public final AtomicInteger ptoCount = new AtomicInteger();

    public abstract boolean hasInFlightPackets();

    public abstract void updateTimers();

    /**
     * Probe timeout: smoothed RTT + 4 * variance + max ack delay.
     */
    public final long probeTimeout() {
        int s = smoothedRttMillis.get();
        int v = rttVarianceMillis.get();
        // With no RTT sample yet, both terms fall back: 333 + 4 * 83 (333 / 4, truncated) + 25 =
        // 690 ms; 4L keeps the sum in long arithmetic.
        return (s == -1 ? initialRttMillis : s) + 4L * (v == -1 ? initialRttMillis / 4 : v) + maxAckDelay;
    }
}
