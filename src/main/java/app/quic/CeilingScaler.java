/*
 * Maps an int to (3 × value + offset + 2) / 4 in int arithmetic, and gives equality, hashing and a
 * text form based on its single offset field.
 */
package app.quic;

import app.core.AbstractFrame;

import java.util.Arrays;
import java.util.function.IntUnaryOperator;

public final class CeilingScaler extends AbstractFrame implements IntUnaryOperator {
    public final int offset;

    public CeilingScaler(int offset) {
        this.offset = offset;
    }

    @Override
    public final int applyAsInt(int value) {
        int x = value;
        int y = this.offset;
        // Example: value 10 with offset 1 gives 30 + 1 + 2 = 33, and 33 / 4 = 8. The
        // multiplication and sums wrap silently on int overflow, and the division truncates toward
        // zero for negative totals.
        int z = (x * 3) + y + 2;
        return z / 4;
    }

    @Override
    public final boolean equals(Object o) {
        if (o != null && CeilingScaler.class == o.getClass()) {
            // Each side boxes offset, so Arrays.equals compares the two Integer values by value.
            return Arrays.equals(new Object[]{offset}, new Object[]{((CeilingScaler) o).offset});
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return CeilingScaler.class.hashCode() + Arrays.hashCode(new Object[]{offset}) * 31;
    }

    @Override
    public final String toString() {
        Object[] values = {offset};
        String[] names = "g".length() == 0 ? new String[0] : "g".split(";");
        StringBuilder builder = new StringBuilder();
        AbstractFrame.appendClassName(CeilingScaler.class, builder, "[");
        // Each entry of names is paired with the entry of values at the same index, so names must
        // not be longer than values.
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
