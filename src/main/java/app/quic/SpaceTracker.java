/*
 * Tracks the sent packets of one packet number space in a concurrent map sorted by packet number,
 * and declares them lost relative to the largest acknowledged number. A lost packet leaves the map
 * and the shared bytes in flight, may shrink the congestion window with HalvingClamp, and goes
 * back through its own callback.
 */
package app.quic;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Loss detection of one packet number space (RFC 9002 §6).
 */
public final class SpaceTracker {
    public volatile boolean discarded;
    public final AtomicLong largestAckedPacket = new AtomicLong(-1L);
    public final Map<Long, SentPacket> sentPackets = new ConcurrentSkipListMap<>();
    public final AtomicInteger ackElicitingInFlight = new AtomicInteger();
    public final RecoveryState recovery;
    public volatile long lastAckElicitingTime;

    public SpaceTracker(RecoveryState recovery) {
        this.recovery = recovery;
    }

    /**
     * A packet sent before the largest acknowledged one is lost when 3 later packets were sent
     * or 9/8 RTT has passed; its frames go to the packet's callback.
     */
    public void detectLostPackets() {
        long largest = largestAckedPacket.get();
        int rtt = Math.max(recovery.smoothedRttMillis.get(), recovery.latestRttMillis.get());
        // Both RTT values are -1 before any sample, so the initial 333 ms is used: 333 * 9 / 8 =
        // 374 ms, never below 1 ms.
        long lossDelay = Math.max((rtt < 0 ? recovery.initialRttMillis : rtt) * 9L / 8L, 1L);
        long now = System.currentTimeMillis();
        for (SentPacket p : sentPackets.values()) {
            long pn = p.packet.getPacketNumber();
            // With largest 10, packets 7 and below are lost at once, and 8 and 9 only after
            // lossDelay; a largest of -1 loses nothing. remove must return non-null, so each loss
            // is counted once even if the loop runs concurrently.
            if (pn < largest && (largest - pn >= 3 || now - p.timeSent > lossDelay) && sentPackets.remove(pn) != null) {
                p.lost = true;
                if (QuicPacket.isAckEliciting(p.packet)) {
                    ackElicitingInFlight.decrementAndGet();
                }
                recovery.bytesInFlight.updateAndGet(new OffsetOperator(p.size));
                // Only a loss of a packet sent after the current recovery began starts a new one,
                // so a burst of losses shrinks the window once.
                if (p.timeSent > recovery.recoveryStartTime) {
                    recovery.recoveryStartTime = now;
                    recovery.slowStartThreshold = recovery.congestionWindow.updateAndGet(new HalvingClamp());
                }
                p.onSent.accept(p.packet);
            }
        }
    }
}
