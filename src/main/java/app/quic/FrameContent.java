/*
 * Decodes the bodies of received frames whose length depends on their contents. Each parser starts
 * right after the type byte, moves the buffer past the frame and returns a FrameContent.
 * Type-dependent bits come in as the type byte, except for ACK, which reads the type back from the
 * byte just before the position.
 */
package app.quic;

import java.nio.ByteBuffer;

/**
 * A received frame, and the parsers of the variable-length frames; each reads the body after the type byte.
 */
public interface FrameContent {
    FrameType getType();

    static PaddingFrame parsePadding(ByteBuffer bb) {
        // Starts at 1 to count the type byte already consumed, then swallows every following zero
        // byte.
        int length = 1;
        while (bb.hasRemaining() && bb.get(bb.position()) == 0) {
            bb.get();
            length++;
        }
        return new PaddingFrame(length);
    }

    static AckFrame parseAck(ByteBuffer bb, ConnectionContext context) {
        // This is the type byte just before the body; 0x3 is ACK with ECN counts.
        boolean ecn = bb.get(bb.position() - 1) == 0x3;
        long largest = VarIntCodec.readLong(bb);
        long delay = VarIntCodec.readLong(bb) << (context == null ? 3 : context.ackDelayExponent);
        // Holds largest/smallest pairs: one pair for the first range plus one for each additional
        // range count.
        long[] ranges = new long[2 * VarIntCodec.readInt(bb) + 2];
        ranges[0] = largest;
        ranges[1] = largest - VarIntCodec.readLong(bb);
        for (int i = 2; i < ranges.length; i += 2) {
            // The next largest is the previous smallest minus the gap minus 2. For example,
            // largest 10 with first range 2 gives 10..8; gap 1 with range 0 then gives 5..5.
            ranges[i] = ranges[i - 1] - VarIntCodec.readLong(bb) - 2;
            ranges[i + 1] = ranges[i] - VarIntCodec.readLong(bb);
        }
        // The three ECN counts are read only to move past them.
        for (int i = ecn ? 3 : 0; i > 0; i--) {
            VarIntCodec.readLong(bb);
        }
        return new AckFrame(ranges, largest, (int) (delay / 1000));
    }

    static CryptoFrame parseCrypto(ByteBuffer bb) {
        long offset = VarIntCodec.readLong(bb);
        byte[] data = new byte[VarIntCodec.readInt(bb)];
        bb.get(data);
        return new CryptoFrame(offset, data, data.length);
    }

    static StreamFrame parseStream(byte type, ByteBuffer bb) {
        int streamId = VarIntCodec.readInt(bb);
        long offset = (type & 0x4) != 0 ? VarIntCodec.readLong(bb) : 0;
        // Bit 0x4 marks an offset, 0x2 a length and 0x1 FIN. Without a length the data runs to the
        // end of the buffer.
        byte[] data = new byte[(type & 0x2) != 0 ? VarIntCodec.readInt(bb) : bb.remaining()];
        bb.get(data);
        return new StreamFrame(streamId, (type & 0x1) != 0, offset, data.length, data, type);
    }

    static ConnectionCloseFrame parseConnectionClose(byte type, ByteBuffer bb) {
        long errorCode = VarIntCodec.readLong(bb);
        // Only the transport close, 0x1c, carries a frame-type field, which is skipped here. The
        // application close, 0x1d, has none.
        if (type == 0x1c) {
            VarIntCodec.readLong(bb);
        }
        int length = VarIntCodec.readInt(bb);
        // A zero-length reason comes back as null rather than an empty array.
        byte[] reason = length > 0 ? new byte[length] : null;
        if (reason != null) {
            bb.get(reason);
        }
        return new ConnectionCloseFrame(type, errorCode, reason);
    }

    static ConnectionIdFrame parseNewConnectionId(ByteBuffer bb) {
        int sequence = VarIntCodec.readInt(bb);
        int retirePriorTo = VarIntCodec.readInt(bb);
        // The id length is a single unsigned byte, and the reset token that follows is always 16
        // bytes.
        byte[] connectionId = new byte[bb.get() & 0xFF];
        bb.get(connectionId);
        byte[] resetToken = new byte[16];
        bb.get(resetToken);
        return new ConnectionIdFrame(sequence, retirePriorTo, connectionId, resetToken);
    }

    static DatagramFrame parseDatagram(byte type, ByteBuffer bb) {
        boolean hasLength = (type & 0x1) != 0;
        byte[] data = new byte[hasLength ? VarIntCodec.readInt(bb) : bb.remaining()];
        bb.get(data);
        return new DatagramFrame(hasLength, data);
    }
}
