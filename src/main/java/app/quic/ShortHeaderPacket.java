/*
 * Holds a parsed 1-RTT packet on the receive path: header, frames, packet number and any updated
 * keys, all fixed at construction. isKeyUpdated only tests updatedKeys for null, so getUpdatedKeys
 * returns non-null exactly when it is true.
 */
package app.quic;

/**
 * Built by PacketParser for 1-RTT packets; updatedKeys is null unless the peer changed the key phase.
 */
public final class ShortHeaderPacket implements Packet {
    public final PacketHeader header;
    public final FrameContent[] frames;
    public final long packetNumber;
    public final CryptoKeys updatedKeys;

    public ShortHeaderPacket(PacketHeader header, FrameContent[] frames, long packetNumber, CryptoKeys updatedKeys) {
        this.header = header;
        this.frames = frames;
        this.packetNumber = packetNumber;
        this.updatedKeys = updatedKeys;
    }

    @Override
    public PacketHeader getHeader() {
        return header;
    }

    @Override
    public long getPacketNumber() {
        return packetNumber;
    }

    @Override
    public FrameContent[] getFrames() {
        return frames;
    }

    @Override
    public boolean isKeyUpdated() {
        return updatedKeys != null;
    }

    @Override
    public CryptoKeys getUpdatedKeys() {
        return updatedKeys;
    }
}
