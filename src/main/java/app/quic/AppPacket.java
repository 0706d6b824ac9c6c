/*
 * Holds a short-header packet at the App encryption level and turns it into protected bytes.
 * encrypt builds the first byte from the key phase and lets PacketProtection set the packet-number
 * bits and encode the number. It then writes the header and passes it, with the encoded frames, to
 * PacketProtection.encrypt. encryptedLength predicts the size from getPayloadLength.
 */
package app.quic;

import app.core.AbstractFrame;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class AppPacket extends AbstractFrame implements QuicPacket {
    public final PacketHeader header;
    public final byte[] destConnId;
    public final Frame[] frames;
    public final long packetNumber;
    
    public AppPacket(long packetNumber, PacketHeader header, byte[] destConnId, Frame[] frames) {
        this.header = header;
        this.destConnId = destConnId;
        this.frames = frames;
        this.packetNumber = packetNumber;
    }
    
    @Override
    public int encryptedLength() {
        var payloadLength = getPayloadLength();
        // Adds one byte before the id, one after it and 16 after the payload; e.g. an 8-byte id
        // and a 100-byte payload give 1+8+1+100+16 = 126.
        return 1 + destConnId.length + 1 + payloadLength + 16;
    }

    @Override
    public byte[] encrypt(CryptoKeys ctx) {
        // Only the parity of keyPhase matters, because it is shifted into bit 0x04: keyPhase 3
        // gives 0x44 and keyPhase 2 gives 0x40.
        final byte firstByte = (byte) (0x40 | ((short) (ctx.keyPhase % 2) << 2));
        final long packetNumber = this.packetNumber;
        // This local byte shadows the header field, which encrypt never reads; only the returned
        // byte is written.
        final byte header = PacketProtection.withPacketNumberLength(firstByte, packetNumber);
        byte[] packetNumberBytes = PacketProtection.encodePacketNumber(packetNumber);

        // The destination id is written with no length prefix, directly after the first byte.
        ByteBuffer bytes = ByteBuffer.allocate(1 + destConnId.length + packetNumberBytes.length)
                .put(header).put(destConnId).put(packetNumberBytes);
        byte[] framesPayload = PacketProtection.encodeFrames(frames, packetNumberBytes.length);
        return PacketProtection.encrypt(bytes.array(), packetNumberBytes.length, framesPayload, ctx, packetNumber);
    }

    
    @Override
    public long getPacketNumber() {
        return this.packetNumber;
    }

    @Override
    public Frame[] getFrames() {
        return this.frames;
    }

    @Override
    public EncryptionLevel getType() {
        return EncryptionLevel.App;
    }

    @Override
    public boolean equals(Object obj) {
        // Arrays.equals on the Object[] calls each element's equals, so the id and frame arrays
        // match only when they are the same instances.
        return obj == this || obj != null && obj.getClass() == this.getClass() &&
                Arrays.equals(fieldValues(), ((AppPacket)obj).fieldValues());
    }

    private Object[] fieldValues() {
        return new Object[] { header, destConnId, frames, packetNumber };
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fieldValues()) * 31 + getClass().hashCode();
    }

    @Override
    public String toString() {
        Object[] values = fieldValues();
        // Labels pair by position with fieldValues, so both must keep the same length and order.
        String[] names = "g;h;i;j".isEmpty()? new String[0] : "g;h;i;j".split(";");
        StringBuilder sb = new StringBuilder();
        AbstractFrame.appendClassName(AppPacket.class, sb, "[");
        for(int index = 0; index < names.length; index++) {
            sb.append(names[index]).append("=").append(values[index]);
            if(index != names.length - 1) sb.append(", ");
        }
        return sb.append(']').toString();
    }
}
