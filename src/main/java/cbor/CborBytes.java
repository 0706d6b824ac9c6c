/*
 * Wraps a byte array as a CBOR byte string. encode writes a major-type-2 head that carries the
 * length, then the raw bytes to the writer's output stream. Instances order by length first and
 * then by unsigned byte values, and they are equal when their array contents are equal, so they
 * can serve as sorted map keys.
 */
package cbor;

import app.core.AbstractFrame;

import java.io.IOException;
import java.util.Arrays;

public final class CborBytes extends AbstractFrame implements CborEncodable, Comparable {
    public final byte[] bytes;

    public CborBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public void encode(CborWriter writer) {
        try {
            // A null array is written as an empty byte string of length 0.
            var len = bytes == null ? 0 : bytes.length;
            writer.writeHead(
                64, // major type 2: byte string
                len
            );
            // The payload bytes follow the head directly, because the head tells a reader how many
            // bytes to take.
            for (int i = 0; i < len; i++) {
                writer.out.write(bytes[i]);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int compareTo(Object o) {
        var other = (CborBytes) o;
        // Both arrays must be non-null here, unlike in encode.
        var thisLen = bytes.length;
        var otherLen = other.bytes.length;
        if (thisLen == otherLen) {
            for (int i = 0; i < bytes.length; i++) {
                var a = bytes[i];
                var b = other.bytes[i];
                if (a != b) {
                    // Bytes compare as unsigned. 0xFF against 0x02 gives 255 - 2 = 253, so the
                    // first array sorts after the second.
                    return (a & 0xFF) - (b & 0xFF);
                }
            }
            return 0;
        }
        // A shorter array always sorts first: {0x05} against {0x00, 0x00} gives 1 - 2 = -1.
        return thisLen - otherLen;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || CborBytes.class != o.getClass()) {
            return false;
        }
        var other = (CborBytes) o;
        return Arrays.equals(bytes, other.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        var builder = new StringBuilder();
        AbstractFrame.appendClassName(CborBytes.class, builder, "[");
        builder.append("g").append("=").append(bytes);
        return builder.append("]").toString();
    }
}
