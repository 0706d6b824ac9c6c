/*
 * Immutable frame content holding a stream id and a maximum stream data value, typed as
 * FrameType.StreamDataBlockedFrame. Value equality, hashing and text all go through fieldValues,
 * which puts the stream id first.
 */
package app.quic;

import java.util.Arrays;

import app.core.AbstractFrame;

public final class StreamDataBlockedFrame extends AbstractFrame implements FrameContent {
    public final long maximumStreamData;
    public final int streamId;

    /**
     * Arguments come in the order stream id, then maximum, the reverse of the field declarations.
     */
    public StreamDataBlockedFrame(int streamId, long maximumStreamData) {
        this.streamId = streamId;
        this.maximumStreamData = maximumStreamData;
    }

    private Object[] fieldValues() {
        // streamId is an int and maximumStreamData is a long; both are boxed for the Arrays
        // comparison.
        return new Object[]{Integer.valueOf(this.streamId), Long.valueOf(this.maximumStreamData)};
    }

    @Override // app.quic.FrameContent
    public final FrameType getType() {
        return FrameType.StreamDataBlockedFrame;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal = false;
        if (obj != null && StreamDataBlockedFrame.class == obj.getClass()) {
            // Two frames match only with the same exact class, stream id and maximum; e.g. (4,
            // 1000) and (4, 1001) differ.
            equal = Arrays.equals(fieldValues(), ((StreamDataBlockedFrame) obj).fieldValues());
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        // Class hash plus 31 times the field array hash, so equal frames hash alike.
        return StreamDataBlockedFrame.class.hashCode() + (Arrays.hashCode(fieldValues()) * 31);
    }

    @Override
    public final String toString() {
        Object[] fieldValues = fieldValues();
        // The name list must keep as many entries as fieldValues for the index pairing to hold.
        String[] names = "g;h".length() != 0 ? "g;h".split(";") : new String[0];
        Class<StreamDataBlockedFrame> cls = StreamDataBlockedFrame.class;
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
