/*
 * Frame content that records a run of padding by its length, reported as FrameType.PaddingFrame
 * and compared, hashed and printed by that length alone.
 */
package app.quic;

import app.core.AbstractFrame;

import java.util.Arrays;

public final class PaddingFrame extends AbstractFrame implements FrameContent {
    public final int paddingLength;

    @Override
    public final FrameType getType() {
        return FrameType.PaddingFrame;
    }

    public PaddingFrame(int paddingLength) {
        this.paddingLength = paddingLength;
    }

    @Override
    public final boolean equals(Object o) {
        if (o != null && PaddingFrame.class == o.getClass()) {
            // The boxed lengths are compared by value, so two padding frames of equal length are
            // equal.
            return Arrays.equals(new Object[]{paddingLength}, new Object[]{((PaddingFrame) o).paddingLength});
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return PaddingFrame.class.hashCode() + Arrays.hashCode(new Object[]{paddingLength}) * 31;
    }

    @Override
    public final String toString() {
        Object[] values = {paddingLength};
        // The single name is paired with paddingLength. The output ends with that pair and a
        // closing bracket after whatever appendClassName writes.
        String[] names = "g".length() == 0 ? new String[0] : "g".split(";");
        StringBuilder builder = new StringBuilder();
        AbstractFrame.appendClassName(PaddingFrame.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
