/*
 * A frame with no fields that only marks its type. Any HandshakeDoneFrame equals any other, and
 * all share one hash code, because the compared arrays are always empty.
 */
package app.quic;

import app.core.AbstractFrame;
import java.util.Arrays;

@SuppressWarnings("ALL")
public final class HandshakeDoneFrame extends AbstractFrame implements FrameContent {

    @Override
    public FrameType getType() {
        return FrameType.HandshakeDoneFrame;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == HandshakeDoneFrame.class &&
                Arrays.equals(new Object[0], new Object[0]);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[0]) * 31 + HandshakeDoneFrame.class.hashCode();
    }

    @Override
    public String toString() {
        Object[] values = new Object[0];
        // The name list is empty, so the loop never runs and only the class name and brackets are
        // written.
        String[] names = "".isEmpty()? new String[0] : "".split(";");
        StringBuilder sb = new StringBuilder();
        AbstractFrame.appendClassName(HandshakeDoneFrame.class, sb, "[");
        for(int index = 0; index < names.length; index++) {
            sb.append(names[index]).append("=").append(values[index]);
            if(index != names.length - 1) sb.append(", ");
        }
        return sb.append(']').toString();
    }
}
