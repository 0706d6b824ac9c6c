package app.ack;

import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Receive side of one packet number space: the packet numbers still to acknowledge, and for each
 * packet of ours that carried an ACK the packet numbers it acknowledged.
 */
public final class PacketNumberTracker {
    public final ConcurrentSkipListMap<Long, Long[]> ackedPackets = new ConcurrentSkipListMap<>();
    public final ConcurrentSkipListSet<Long> receivedPackets = new ConcurrentSkipListSet<>();
    public final AtomicLong ackPendingSince = new AtomicLong(-1L);
    public final AtomicInteger ackPendingCount = new AtomicInteger();
}
