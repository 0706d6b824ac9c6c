/*
 * Halves a long, truncating toward zero, and raises any result below 2400 to 2400; for example,
 * 3000 gives 2400 and 10000 gives 5000.
 */
package app.quic;

import java.util.function.LongUnaryOperator;

public final class HalvingClamp implements LongUnaryOperator {

    @Override
    public final long applyAsLong(long value) {
        long result = value / 2;
        if (result < 2400) {
            result = 2400L;
        }
        return result;
    }
}
