/*
 * Frame content holding one token byte array and reported as FrameType.NewTokenFrame; PacketParser
 * builds it from type 0x7 frames.
 */
package app.quic;

import app.core.AbstractFrame;

import java.util.Arrays;

public final class NewTokenFrame extends AbstractFrame implements FrameContent {
    public final byte[] token;

    public NewTokenFrame(byte[] token) {
        this.token = token;
    }

    @Override
    public final FrameType getType() {
        return FrameType.NewTokenFrame;
    }

    @Override
    public final boolean equals(Object o) {
        if (o != null && NewTokenFrame.class == o.getClass()) {
            // Arrays.equals compares the wrapped byte arrays with Object.equals, so two frames
            // match only when they hold the same array instance.
            return Arrays.equals(new Object[]{token}, new Object[]{((NewTokenFrame) o).token});
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Adds the class hash to 31 times the hash of the wrapped array, which for a byte[]
        // element is its identity hash, so it agrees with equals.
        return NewTokenFrame.class.hashCode() + Arrays.hashCode(new Object[]{token}) * 31;
    }

    @Override
    public final String toString() {
        Object[] values = {token};
        String[] names = "g".length() == 0 ? new String[0] : "g".split(";");
        StringBuilder builder = new StringBuilder();
        AbstractFrame.appendClassName(NewTokenFrame.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
