/*
 * Holds a run of handshake bytes at an offset and gives such frames a total order for sorting.
 * compareTo and getEndOffset both work from the length field, not from data.length.
 */
package app.quic;

import app.core.AbstractFrame;
import java.util.Arrays;

/**
 * Crypto frame carrying handshake data at an offset; ordered by offset, then by length.
 */
@SuppressWarnings("ALL")
public final class CryptoFrame extends AbstractFrame implements FrameContent, Comparable {
    public final long offset;
    public final byte[] data;
    public final int length;

    public CryptoFrame(long offset, byte[] data, int length) {
        this.offset = offset;
        this.data = data;
        this.length = length;
    }

    @Override
    public FrameType getType() {
        return FrameType.CryptoFrame;
    }

    @Override
    public int compareTo(Object o) {
        // The cast throws ClassCastException for anything but a CryptoFrame. When offsets are
        // equal the length decides, so (100,20) sorts before (100,30), which sorts before (120,5).
        final CryptoFrame that = (CryptoFrame) o;
        return offset == that.offset ? Long.compare(length, that.length) : Long.compare(offset, that.offset);
    }

    public long getEndOffset() {
        // This is the first offset past the frame's bytes; offset 100 with length 20 gives 120.
        return offset + length;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || obj != null && obj.getClass() == this.getClass() &&
                Arrays.equals(fieldValues(), ((CryptoFrame)obj).fieldValues());
    }

    private Object[] fieldValues() {
        return new Object[] { offset, data, length };
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fieldValues()) * 31 + getClass().hashCode();
    }

    @Override
    public String toString() {
        Object[] values = fieldValues();
        String[] names = "g;h;i".isEmpty()? new String[0] : "g;h;i".split(";");
        StringBuilder sb = new StringBuilder();
        AbstractFrame.appendClassName(CryptoFrame.class, sb, "[");
        for(int index = 0; index < names.length; index++) {
            sb.append(names[index]).append("=").append(values[index]);
            if(index != names.length - 1) sb.append(", ");
        }
        return sb.append(']').toString();
    }
}
