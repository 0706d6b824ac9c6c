/*
 * Holds a long-header packet at the Initial encryption level and serializes it for sending. It
 * uses the same layout as HandshakePacket but with different type bits. It also writes the bytes
 * of QuicPacket.paddingFrame between the source connection id and the length field. Unlike the
 * other packet classes, its constructor takes the packet number last.
 */
package app.quic;

import app.core.AbstractFrame;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class InitialPacket extends AbstractFrame implements QuicPacket {

    public final PacketHeader header;
    public final byte[] destConnId;
    public final byte[] srcConnId;
    public final Frame[] frames;
    public final long packetNumber;

    public InitialPacket(PacketHeader header, byte[] destConnId, byte[] srcConnId, Frame[] frames, long packetNumber) {
        this.header = header;
        this.destConnId = destConnId;
        this.srcConnId = srcConnId;
        this.frames = frames;
        this.packetNumber = packetNumber;
    }

    @Override
    public long getPacketNumber() {
        return packetNumber;
    }

    @Override
    public Frame[] getFrames() {
        return this.frames;
    }

    @Override
    public EncryptionLevel getType() {
        return EncryptionLevel.Initial;
    }

    @Override
    public int encryptedLength() {
        final int payloadLength = getPayloadLength();
        // This is one byte more than the Handshake estimate; e.g. 8-byte ids and a 100-byte
        // payload give 8+6+1+8+1+2+1+100+16 = 143.
        return destConnId.length + 6 + 1 + srcConnId.length + 1 +
                (payloadLength + 1 > 63 ? 2 : 1) + 1 + payloadLength + 16;
    }

    @Override
    public byte[] encrypt(CryptoKeys ctx) {
        // long header first byte with the packet type bits
        byte version = (byte) ((header.isVersion2() ? 1 : 0) << 4 | 0xc0);
        final long packetNumber = this.packetNumber;
        // Over the 0xc0 base, the type bits give 0xc0 for a non-version-2 header and 0xd0 for
        // version 2; the byte returned here is the one that gets written.
        version = PacketProtection.withPacketNumberLength(version, packetNumber);
        PacketProtection.withPacketNumberLength(version, packetNumber);
        // header.getVersion() is called once to size the buffer and once to fill it, so both calls
        // must return arrays of the same length.
        final byte[] headerBytes = ByteBuffer.allocate(1 + header.getVersion().length + 1 + destConnId.length + 1 + srcConnId.length)
                .put(version).put(header.getVersion()).put((byte) destConnId.length)
                .put(destConnId).put((byte) srcConnId.length).put(srcConnId)
                .array();
        final byte[] tokenZero = QuicPacket.paddingFrame;
        final byte[] packetNumberBytes = PacketProtection.encodePacketNumber(packetNumber);

        final byte[] framesPayload = PacketProtection.encodeFrames(frames, packetNumberBytes.length);
        // The length value is frames plus 16 plus the packet-number bytes; e.g. 50 + 16 + 1 = 67.
        final int length = framesPayload.length + 16 + packetNumberBytes.length;
        // Sized for exactly the header, the paddingFrame bytes, the encoded length and the packet
        // number; the frames stay separate.
        final ByteBuffer payload = ByteBuffer.allocate(headerBytes.length + tokenZero.length + VarIntCodec.encodedLength(length) + packetNumberBytes.length);
        // Write order is fixed: header, paddingFrame bytes, length, then packet number.
        payload.put(headerBytes).put(tokenZero);
        VarIntCodec.write(length, payload);
        payload.put(packetNumberBytes);
        return PacketProtection.encrypt(payload.array(), packetNumberBytes.length, framesPayload, ctx, this.packetNumber);
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || obj != null && obj.getClass() == this.getClass() &&
                Arrays.equals(fieldValues(), ((InitialPacket)obj).fieldValues());
    }

    private Object[] fieldValues() {
        return new Object[] { header, destConnId, srcConnId, frames, packetNumber };
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fieldValues()) * 31 + getClass().hashCode();
    }

    @Override
    public String toString() {
        Object[] values = fieldValues();
        String[] names = "g;h;i;j;k".isEmpty()? new String[0] : "g;h;i;j;k".split(";");
        StringBuilder sb = new StringBuilder();
        AbstractFrame.appendClassName(InitialPacket.class, sb, "[");
        for(int index = 0; index < names.length; index++) {
            sb.append(names[index]).append("=").append(values[index]);
            if(index != names.length - 1) sb.append(", ");
        }
        return sb.append(']').toString();
    }
}
