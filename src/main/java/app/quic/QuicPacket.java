/*
 * Packet contract giving its frames, number, level and encryption, with helpers that decide from
 * the frame types whether the packet elicits an acknowledgement or carries only ACKs.
 */
package app.quic;

public interface QuicPacket {
    static byte[] paddingFrame = {0};

    static boolean isAckEliciting(QuicPacket packet) {
        for (final Frame frame : packet.getFrames()) {
            // frame types at ordinals 0, 3 and 9 don't elicit an acknowledgement
            final int ordinal = frame.type.ordinal();
            if(ordinal != 0 && ordinal != 3 && ordinal != 9) return true;
        }
        return false;
    }
    
    /**
     * Sums the unencrypted frame bytes, so frames of 3 and 5 bytes give 8.
     */
    default int getPayloadLength() {
        int total = 0;
        for (final Frame frame : getFrames()) {
            total += frame.data.length;
        }
        return total;
    }

    int encryptedLength();
    
    byte[] encrypt(CryptoKeys ctx);

    long getPacketNumber();

    Frame[] getFrames();

    EncryptionLevel getType();
    
    /**
     * A packet with no frames counts as ack-only.
     */
    default boolean isAckOnly() {
        for (Frame frame : getFrames()) {
            if(frame.type != FrameType.AckFrame) return false;
        }
        return true;
    }
}
