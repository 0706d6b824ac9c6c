/*
 * Holds a datagram frame's payload and a flag for whether it carries an explicit length. equals
 * requires exactly the DatagramFrame class. Because fieldValues wraps data in an Object[],
 * Arrays.equals compares that array by reference, and hashCode follows the same rule.
 */
package app.quic;

import app.core.AbstractFrame;
import java.util.Arrays;

@SuppressWarnings("ALL")
public final class DatagramFrame extends AbstractFrame implements FrameContent {
    public final boolean hasLength;
    public final byte[] data;

    public DatagramFrame(boolean hasLength, byte[] data) {
        this.hasLength = hasLength;
        this.data = data;
    }

    private Object[] fieldValues() {
        return new Object[] { hasLength, data };
    }

    @Override
    public FrameType getType() {
        return FrameType.DatagramFrame;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == DatagramFrame.class &&
                Arrays.equals(fieldValues(), ((DatagramFrame)obj).fieldValues());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fieldValues()) * 31 + DatagramFrame.class.hashCode();
    }

    @Override
    public String toString() {
        Object[] values = fieldValues();
        // Labels pair by position with fieldValues: the flag first, then the data.
        String[] names = "g;h".isEmpty()? new String[0] : "g;h".split(";");
        StringBuilder sb = new StringBuilder();
        AbstractFrame.appendClassName(DatagramFrame.class, sb, "[");
        for(int index = 0; index < names.length; index++) {
            sb.append(names[index]).append("=").append(values[index]);
            if(index != names.length - 1) sb.append(", ");
        }
        return sb.append(']').toString();
    }
}
