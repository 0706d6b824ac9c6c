/*
 * Immutable frame content holding an error code and a stream id, typed as
 * FrameType.StopSendingFrame. equals, hashCode and toString share fieldValues, which lists the
 * error code before the stream id.
 */
package app.quic;

import java.util.Arrays;

import app.core.AbstractFrame;

public final class StopSendingFrame extends AbstractFrame implements FrameContent {
    public final int errorCode;
    public final long streamId;

    public StopSendingFrame(int errorCode, long streamId) {
        this.errorCode = errorCode;
        this.streamId = streamId;
    }

    private Object[] fieldValues() {
        // Boxing lets both fields go through the generic Arrays equality and hashing.
        return new Object[]{Integer.valueOf(this.errorCode), Long.valueOf(this.streamId)};
    }

    @Override // app.quic.FrameContent
    public final FrameType getType() {
        return FrameType.StopSendingFrame;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal = false;
        // Exact class check, then a field-by-field match; e.g. error 5 on stream 4 equals only
        // another frame with error 5 on stream 4.
        if (obj != null && StopSendingFrame.class == obj.getClass()) {
            equal = Arrays.equals(fieldValues(), ((StopSendingFrame) obj).fieldValues());
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        // Class hash plus 31 times the field hash, consistent with equals.
        return StopSendingFrame.class.hashCode() + (Arrays.hashCode(fieldValues()) * 31);
    }

    @Override
    public final String toString() {
        Object[] fieldValues = fieldValues();
        // Names pair with values by index, so the list must have exactly as many entries as
        // fieldValues.
        String[] names = "g;h".length() != 0 ? "g;h".split(";") : new String[0];
        Class<StopSendingFrame> cls = StopSendingFrame.class;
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
