/*
 * Wraps a long as a CBOR integer. encode picks major type 0 or 1 from the sign, and instances are
 * ordered, compared and hashed by their numeric value.
 */
package cbor;

import app.core.AbstractFrame;

import java.io.IOException;

public final class CborLong extends AbstractFrame implements CborEncodable, Comparable {
    public final long value;

    public CborLong(long value) {
        this.value = value;
    }

    @Override
    public void encode(CborWriter writer) {
        try {
            // negative values are written as major type 1 with the bits inverted
            var mask = value >> 63;
            // mask is 0 for non-negative values and all ones for negative values. So -5 gives type
            // bits 0x20 with argument ~(-5) = 4, and 7 gives type 0 with argument 7.
            writer.writeHead((int) (0x20L & mask), value ^ mask);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int compareTo(Object o) {
        var other = (CborLong) o;
        return Long.compare(value, other.value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || CborLong.class != o.getClass()) {
            return false;
        }
        var other = (CborLong) o;
        return value == other.value;
    }

    @Override
    public int hashCode() {
        // This folds the high 32 bits into the low 32 bits, the same way Long.hashCode does.
        return (int) (value ^ value >>> 32);
    }

    @Override
    public String toString() {
        return "CborLong{" + value + "}";
    }
}
