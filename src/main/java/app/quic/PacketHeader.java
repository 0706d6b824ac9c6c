package app.quic;

import java.nio.ByteBuffer;

/**
 * Header of a packet; headerStart is the offset of the first byte in the datagram.
 */
public final class PacketHeader {
    public final EncryptionLevel level;
    // the QUIC version, which picks the key update label
    public final Perspective version;
    public final byte firstByte;
    public final int headerStart;
    public final byte[] dcid;
    public final byte[] scid;
    public final byte[] token;

    public PacketHeader(EncryptionLevel level, Perspective version, byte firstByte, int headerStart, byte[] dcid, byte[] scid, byte[] token) {
        this.level = level;
        this.version = version;
        this.firstByte = firstByte;
        this.headerStart = headerStart;
        this.dcid = dcid;
        this.scid = scid;
        this.token = token;
    }

    public boolean isVersion2() {
        return version.isV2();
    }

    public byte[] getVersion() {
        return ByteBuffer.allocate(4).putInt(version.version()).array();
    }
}
