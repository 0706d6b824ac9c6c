/*
 * Int operator whose rule depends on mode: mode 0 doubles the input and any other mode adds 4,
 * e.g. 5 gives 10 or 9; both wrap on int overflow.
 */
package app.quic;

import java.util.function.IntUnaryOperator;

public final class ScaleOperator implements IntUnaryOperator {
    public final int mode;

    public ScaleOperator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int applyAsInt(int i) {
        switch (this.mode) {
            case 0:
                return i * 2;
            default:
                return i + 4;
        }
    }
}
