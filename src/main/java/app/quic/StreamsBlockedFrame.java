/*
 * Immutable frame content holding a direction flag and a maximum stream count, typed as
 * FrameType.StreamsBlockedFrame. Value equality, hashing and text are all built from fieldValues.
 */
package app.quic;

import java.util.Arrays;

import app.core.AbstractFrame;

public final class StreamsBlockedFrame extends AbstractFrame implements FrameContent {
    public final boolean bidirectional;
    public final int maximumStreams;

    public StreamsBlockedFrame(boolean bidirectional, int maximumStreams) {
        this.bidirectional = bidirectional;
        this.maximumStreams = maximumStreams;
    }

    private Object[] fieldValues() {
        // The order is direction, then count; toString pairs names with values in this order.
        return new Object[]{Boolean.valueOf(this.bidirectional), Integer.valueOf(this.maximumStreams)};
    }

    @Override // app.quic.FrameContent
    public final FrameType getType() {
        return FrameType.StreamsBlockedFrame;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal = false;
        if (obj != null && StreamsBlockedFrame.class == obj.getClass()) {
            // The exact class and both fields must match; e.g. (true, 8) and (false, 8) differ by
            // direction alone.
            equal = Arrays.equals(fieldValues(), ((StreamsBlockedFrame) obj).fieldValues());
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        // Class hash plus 31 times the field hash, so equal frames hash alike.
        return StreamsBlockedFrame.class.hashCode() + (Arrays.hashCode(fieldValues()) * 31);
    }

    @Override
    public final String toString() {
        Object[] fieldValues = fieldValues();
        // The name list must keep as many entries as fieldValues for the index pairing to hold.
        String[] names = "g;h".length() != 0 ? "g;h".split(";") : new String[0];
        Class<StreamsBlockedFrame> cls = StreamsBlockedFrame.class;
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
