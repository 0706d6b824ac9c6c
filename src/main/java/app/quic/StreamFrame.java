/*
 * Immutable stream data frame content: stream id, fin flag, byte offset, length, payload bytes and
 * a mark value, typed as FrameType.StreamFrame. Frames sort by position. Equality and hashing
 * cover the first five fields and ignore mark, while toString prints all six.
 */
package app.quic;

import java.util.Arrays;

import app.core.AbstractFrame;

public final class StreamFrame extends AbstractFrame implements FrameContent, Comparable {
    public final byte[] data;
    public final boolean fin;
    public final int length;
    /**
     * mark is left out of equals and hashCode, so frames that differ only in mark count as equal.
     */
    public final int mark;
    public final long offset;
    public final int streamId;

    public StreamFrame(int streamId, boolean fin, long offset, int length, byte[] data, int mark) {
        this.streamId = streamId;
        this.fin = fin;
        this.offset = offset;
        this.length = length;
        this.data = data;
        this.mark = mark;
    }

    private Object[] fieldValues() {
        return new Object[]{Integer.valueOf(this.streamId), Boolean.valueOf(this.fin), Long.valueOf(this.offset), Integer.valueOf(this.length), this.data, Integer.valueOf(this.mark)};
    }

    @Override // app.quic.FrameContent
    public final FrameType getType() {
        return FrameType.StreamFrame;
    }

    /**
     * Orders by offset, then by length when offsets tie; e.g. (offset 0, length 10) sorts before
     * (0, 20), which sorts before (5, 1). The stream id is not compared, so compareTo can return 0
     * for frames that are not equal.
     */
    @Override
    public final int compareTo(Object obj) {
        StreamFrame other = (StreamFrame) obj;
        long otherOffset = other.offset;
        long ownOffset = this.offset;
        return ownOffset == otherOffset ? Long.compare((long) this.length, (long) other.length) : Long.compare(ownOffset, otherOffset);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The class is final, so instanceof here accepts exactly StreamFrame instances.
        if (!(obj instanceof StreamFrame)) {
            return false;
        }
        StreamFrame other = (StreamFrame) obj;
        // Payloads are compared by content with Arrays.equals.
        if (this.streamId != other.streamId || this.offset != other.offset || this.length != other.length || this.fin != other.fin || !Arrays.equals(this.data, other.data)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // the fields equals compares, the data by content
        return StreamFrame.class.hashCode() + (Arrays.deepHashCode(Arrays.copyOf(fieldValues(), 5)) * 31);
    }

    @Override
    public final String toString() {
        Object[] fieldValues = fieldValues();
        // Names pair by index with all six values; the data array prints as its default array
        // string, not its bytes.
        String[] names = "g;h;i;j;k;l".length() != 0 ? "g;h;i;j;k;l".split(";") : new String[0];
        Class<StreamFrame> cls = StreamFrame.class;
        StringBuilder sb = new StringBuilder();
        AbstractFrame.appendClassName(cls, sb, "[");
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]);
            sb.append("=");
            sb.append(fieldValues[i]);
            if (i != names.length - 1) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }
}
