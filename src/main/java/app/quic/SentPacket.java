package app.quic;

import java.util.function.Consumer;

/**
 * A packet in flight; onSent is called with the packet when it is declared lost.
 */
public final class SentPacket {
    public final QuicPacket packet;
    public final long timeSent;
    public final int size;
    public final Consumer onSent;
    public volatile boolean acked;
    public volatile boolean lost;

    public SentPacket(QuicPacket packet, long timeSent, int size, Consumer onSent) {
        this.packet = packet;
        this.timeSent = timeSent;
        this.size = size;
        this.onSent = onSent;
    }
}
