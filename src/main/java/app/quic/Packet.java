package app.quic;

/**
 * A received packet, as PacketParser builds it.
 */
public interface Packet {
    PacketHeader getHeader();

    long getPacketNumber();

    FrameContent[] getFrames();

    boolean isKeyUpdated();

    CryptoKeys getUpdatedKeys();

    default EncryptionLevel getLevel() {
        return getHeader().level;
    }
}
