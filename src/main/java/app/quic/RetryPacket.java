/*
 * Packet holding a header, parsed frames, a packet number and a token; PacketParser returns it for
 * Initial-level packets, and it never reports a key update. The components array drives equality,
 * hashing and the text form in the same field order.
 */
package app.quic;

import app.core.AbstractFrame;

import java.util.Arrays;

public final class RetryPacket extends AbstractFrame implements Packet {
    public final PacketHeader header;
    public final FrameContent[] frames;
    public final long packetNumber;
    public final byte[] token;

    public RetryPacket(PacketHeader header, FrameContent[] frames, long packetNumber, byte[] token) {
        this.header = header;
        this.frames = frames;
        this.packetNumber = packetNumber;
        this.token = token;
    }

    /**
     * The order here must match the four names used in toString.
     */
    private Object[] components() {
        return new Object[]{header, frames, packetNumber, token};
    }

    @Override
    public final long getPacketNumber() {
        return this.packetNumber;
    }

    @Override
    public final FrameContent[] getFrames() {
        // Returns the stored array itself, so changes made through it alter this packet.
        return this.frames;
    }

    @Override
    public final PacketHeader getHeader() {
        return this.header;
    }

    @Override
    public final boolean isKeyUpdated() {
        return false;
    }

    /**
     * Always throws, so callers must check isKeyUpdated, which is always false here, before asking
     * for keys.
     */
    @Override
    public final CryptoKeys getUpdatedKeys() {
        throw new IllegalStateException("VersionNegotiation has no updated keys");
    }

    @Override
    public final boolean equals(Object o) {
        if (o != null && RetryPacket.class == o.getClass()) {
            // Arrays.equals compares frames and token as array references, so packets with equal
            // content but separate arrays are unequal.
            return Arrays.equals(components(), ((RetryPacket) o).components());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return RetryPacket.class.hashCode() + Arrays.hashCode(components()) * 31;
    }

    @Override
    public final String toString() {
        Object[] values = components();
        String[] names = "g;h;i;j".length() == 0 ? new String[0] : "g;h;i;j".split(";");
        StringBuilder builder = new StringBuilder();
        AbstractFrame.appendClassName(RetryPacket.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
