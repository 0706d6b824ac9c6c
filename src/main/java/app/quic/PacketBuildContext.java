/*
 * Holds what a packet under construction needs so it can be sized and filled: its level, packet
 * number and ids, plus frame and loss-callback lists kept side by side.
 */
package app.quic;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * A packet under construction: its frames, with one callback per frame for when it is lost.
 */
public final class PacketBuildContext {
    public final EncryptionLevel level;
    public final ArrayList frames;
    public final ArrayList callbacks;
    public final long packetNumber;
    public final byte[] destinationId;
    public final byte[] sourceId;

    public PacketBuildContext(EncryptionLevel level, ArrayList frames, ArrayList callbacks, long packetNumber,
                              byte[] destinationId, byte[] sourceId) {
        this.level = level;
        this.frames = frames;
        this.callbacks = callbacks;
        this.packetNumber = packetNumber;
        this.destinationId = destinationId;
        this.sourceId = sourceId;
    }

    /**
     * Size of the protected packet with the given payload.
     */
    public int sizeWith(int payload) {
        int pnLength = PacketProtection.encodePacketNumber(packetNumber).length;
        if (level == EncryptionLevel.App) {
            // Short header: one first byte, the destination id, the packet number, the payload and
            // a 16-byte AEAD tag.
            return 1 + destinationId.length + pnLength + payload + 16;
        }
        int length = pnLength + payload + 16;
        int token = level == EncryptionLevel.Initial ? 1 : 0;
        // 7 is the first byte, 4 version bytes and two id-length bytes; an Initial adds one byte
        // for a zero token length. For example, 8-byte ids, a 1-byte packet number and a 1162-byte
        // payload give a length of 1179, which is a 2-byte varint, for 7+8+8+1+2+1179 = 1205.
        return 7 + destinationId.length + sourceId.length + token + VarIntCodec.encodedLength(length) + length;
    }

    public void addFrame(Frame frame, Consumer callback) {
        // Frames and callbacks share an index; FrameCallback relies on that to pair each lost
        // frame with its callback.
        frames.add(frame);
        callbacks.add(callback);
    }
}
