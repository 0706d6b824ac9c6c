package cbor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes CBOR item heads (RFC 8949 §3) in their shortest form; items write their payload to out.
 */
public final class CborWriter {
    public final OutputStream out;

    public CborWriter(OutputStream out) {
        this.out = out;
    }

    // majorTypeBits is the major type already shifted left by 5; argument is never negative
    public void writeHead(int majorTypeBits, long argument) throws IOException {
        int size;
        if (argument < 24) {
            out.write(majorTypeBits | (int) argument);
            return;
        } else if (argument < 0x100L) {
            out.write(majorTypeBits | 24);
            size = 1;
        } else if (argument < 0x10000L) {
            out.write(majorTypeBits | 25);
            size = 2;
        } else if (argument < 0x100000000L) {
            out.write(majorTypeBits | 26);
            size = 4;
        } else {
            out.write(majorTypeBits | 27);
            size = 8;
        }
        for (int shift = (size - 1) * 8; shift >= 0; shift -= 8) {
            out.write((int) (argument >>> shift));
        }
    }
}
