/*
 * Reads and writes QUIC variable-length integers in ByteBuffers; readInt narrows readLong, and the
 * write variants all go through writeLong.
 */
package app.quic;

import java.nio.ByteBuffer;

/**
 * QUIC variable-length integers (RFC 9000 §16): the top two bits of the first byte give the length.
 */
public interface VarIntCodec {
    static long readLong(ByteBuffer bb) {
        int first = bb.get() & 0xFF;
        long value = first & 0x3F;
        // Reads 2^prefix - 1 more bytes: prefix 01 reads one, so 0x40 0x25 decodes to 37.
        for (int i = (1 << (first >> 6)) - 1; i > 0; i--) {
            value = value << 8 | (bb.get() & 0xFF);
        }
        return value;
    }

    static int readInt(ByteBuffer bb) {
        return (int) readLong(bb);
    }

    static int encodedLength(long value) {
        return value < 0x40 ? 1 : value < 0x4000 ? 2 : value < 0x40000000 ? 4 : 8;
    }

    static void writeLong(long value, ByteBuffer bb) {
        int length = encodedLength(value);
        // The length's log2 goes into the top two bits: 300 needs 2 bytes, prefix 01, and is
        // written as 0x41 0x2C.
        value |= (long) Integer.numberOfTrailingZeros(length) << (8 * length - 2);
        for (int i = length - 1; i >= 0; i--) {
            bb.put((byte) (value >> (8 * i)));
        }
    }

    static void write(long value, ByteBuffer bb) {
        writeLong(value, bb);
    }

    static void writeInt(int value, ByteBuffer bb) {
        writeLong(value, bb);
    }
}
