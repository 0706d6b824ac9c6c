/*
 * Packet holding a header, parsed frames and a packet number; PacketParser returns it for
 * Handshake-level packets, and it never reports a key update. Equality, hashing and the text form
 * all derive from the components array.
 */
package app.quic;

import app.core.AbstractFrame;

import java.util.Arrays;

public final class VersionNegotiationPacket extends AbstractFrame implements Packet {
    public final PacketHeader header;
    public final FrameContent[] frames;
    public final long packetNumber;

    public VersionNegotiationPacket(PacketHeader header, FrameContent[] frames, long packetNumber) {
        this.header = header;
        this.frames = frames;
        this.packetNumber = packetNumber;
    }

    private Object[] components() {
        return new Object[]{header, frames, packetNumber};
    }

    @Override
    public final PacketHeader getHeader() {
        return this.header;
    }

    @Override
    public final long getPacketNumber() {
        return this.packetNumber;
    }

    @Override
    public final FrameContent[] getFrames() {
        // The stored array is returned directly, not copied.
        return this.frames;
    }

    @Override
    public final boolean isKeyUpdated() {
        return false;
    }

    /**
     * Always throws, so check isKeyUpdated, which is always false here, before calling.
     */
    @Override
    public final CryptoKeys getUpdatedKeys() {
        throw new IllegalStateException("VersionNegotiation has no updated keys");
    }

    @Override
    public final boolean equals(Object o) {
        if (o != null && VersionNegotiationPacket.class == o.getClass()) {
            // deepEquals compares the frames arrays element by element, so separately parsed
            // packets with equal frames are equal, unlike the reference comparison RetryPacket
            // uses.
            return Arrays.deepEquals(components(), ((VersionNegotiationPacket) o).components());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // deepHashCode hashes the frame contents so the hash agrees with deepEquals.
        return VersionNegotiationPacket.class.hashCode() + Arrays.deepHashCode(components()) * 31;
    }

    @Override
    public final String toString() {
        Object[] values = components();
        String[] names = "g;h;i".length() == 0 ? new String[0] : "g;h;i".split(";");
        StringBuilder builder = new StringBuilder();
        AbstractFrame.appendClassName(VersionNegotiationPacket.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
