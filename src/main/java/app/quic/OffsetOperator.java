/*
 * Maps a long to its distance past a fixed offset, as a LongUnaryOperator, and compares instances
 * by that offset.
 */
package app.quic;

import app.core.AbstractFrame;
import java.util.Arrays;
import java.util.function.LongUnaryOperator;

/**
 * Subtracts the offset from the operand, never going below zero.
 */
@SuppressWarnings("ALL")
public final class OffsetOperator extends AbstractFrame implements LongUnaryOperator {
    public final long offset;

    public OffsetOperator(long offset) {
        this.offset = offset;
    }

    private Object[] fieldValues() {
        return new Object[] { offset };
    }

    @Override
    public long applyAsLong(long operand) {
        // With offset 100, the value 250 maps to 150, 100 maps to 0, and 80 maps to 0 rather than
        // -20.
        final long result = operand - offset;
        return result < 0 ? 0 : result;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only to another OffsetOperator holding the same offset.
        return obj != null && obj.getClass() == OffsetOperator.class &&
                Arrays.equals(fieldValues(), ((OffsetOperator)obj).fieldValues());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fieldValues()) * 31 + OffsetOperator.class.hashCode();
    }

    @Override
    public String toString() {
        Object[] values = fieldValues();
        String[] names = "g".isEmpty()? new String[0] : "g".split(";");
        StringBuilder sb = new StringBuilder();
        AbstractFrame.appendClassName(OffsetOperator.class, sb, "[");
        for(int index = 0; index < names.length; index++) {
            sb.append(names[index]).append("=").append(values[index]);
            if(index != names.length - 1) sb.append(", ");
        }
        return sb.append(']').toString();
    }
}
