/*
 * Holds a long-header packet at the Handshake encryption level and serializes it for sending.
 * encrypt builds the unprotected header from the first byte, the version, both length-prefixed
 * connection ids, the length field and the packet number. It passes that header, with the encoded
 * frames and the packet-number length, to PacketProtection.encrypt. encryptedLength estimates the
 * same size in advance from getPayloadLength.
 */
package app.quic;

import app.core.AbstractFrame;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class HandshakePacket extends AbstractFrame implements QuicPacket {

    public final PacketHeader header;
    public final byte[] destConnId;
    public final byte[] srcConnId;
    public final Frame[] frames;
    public final long packetNumber;

    public HandshakePacket(long packetNumber, PacketHeader header, byte[] destConnId, byte[] srcConnId, Frame[] frames) {
        this.header = header;
        this.destConnId = destConnId;
        this.srcConnId = srcConnId;
        this.frames = frames;
        this.packetNumber = packetNumber;
    }

    @Override
    public int encryptedLength() {
        final int payloadLength = getPayloadLength();
        // The length-field estimate is one byte while payloadLength + 1 is at most 63, else two.
        // E.g. 8-byte ids and a 100-byte payload give 8+6+1+8+2+1+100+16 = 142, while a 62-byte
        // payload takes the one-byte branch.
        return destConnId.length + 6 + 1 + srcConnId.length +
                (payloadLength + 1 > 63 ? 2 : 1) + 1 + payloadLength + 16;
    }

    @Override
    public byte[] encrypt(CryptoKeys ctx) {
        // long header first byte with the packet type bits
        byte version = (byte) ((header.isVersion2() ? 3 : 2) << 4 | 0xc0);
        final long packetNumber = this.packetNumber;
        // Over the 0xc0 base, the type bits give 0xe0 for a non-version-2 header and 0xf0 for
        // version 2; the byte returned here is the one that gets written.
        version = PacketProtection.withPacketNumberLength(version, packetNumber);
        PacketProtection.withPacketNumberLength(version, packetNumber);
        final byte[] versionBytes = header.getVersion();
        // Each connection id is preceded by its length cast to one byte.
        final byte[] headerBytes = ByteBuffer.allocate(1 + versionBytes.length + 1 + destConnId.length + 1 + srcConnId.length)
                .put(version).put(versionBytes).put((byte) destConnId.length)
                .put(destConnId).put((byte) srcConnId.length).put(srcConnId)
                .array();
        final byte[] packetNumberBytes = PacketProtection.encodePacketNumber(packetNumber);

        final byte[] framesPayload = PacketProtection.encodeFrames(frames, packetNumberBytes.length);
        // The length value counts the packet-number bytes, the frames and 16 more; e.g. 100 bytes
        // of frames and a 2-byte number give 118.
        final int length = framesPayload.length + 16 + packetNumberBytes.length;
        // The buffer holds only the header, the length and the packet number; the frames go to
        // PacketProtection.encrypt as a separate argument.
        final ByteBuffer payload = ByteBuffer.allocate(headerBytes.length + packetNumberBytes.length + VarIntCodec.encodedLength(length));
        payload.put(headerBytes);
        // Order is fixed: the length follows the source id and comes before the packet-number
        // bytes, and the buffer is sized exactly, leaving no slack in its array.
        VarIntCodec.write(length, payload);
        payload.put(packetNumberBytes);
        return PacketProtection.encrypt(payload.array(), packetNumberBytes.length, framesPayload, ctx, this.packetNumber);
    }

    @Override
    public long getPacketNumber() {
        return packetNumber;
    }

    @Override
    public Frame[] getFrames() {
        return frames;
    }

    @Override
    public EncryptionLevel getType() {
        return EncryptionLevel.Handshake;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || obj != null && obj.getClass() == this.getClass() &&
                Arrays.equals(fieldValues(), ((HandshakePacket)obj).fieldValues());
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
        AbstractFrame.appendClassName(HandshakePacket.class, sb, "[");
        for(int index = 0; index < names.length; index++) {
            sb.append(names[index]).append("=").append(values[index]);
            if(index != names.length - 1) sb.append(", ");
        }
        return sb.append(']').toString();
    }
}
