/*
 * Creates an array on demand for the kind chosen at construction; kind 3 sizes an Object array to
 * the captured array's length.
 */
package app.constraints;

import kotlin.jvm.functions.Function0;

public final class ArrayFactory implements Function0 {
    private final int kind;
    private final Object captured;

    public ArrayFactory(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 3:
                // combine's array factory: one slot per flow
                return new Object[((Object[]) captured).length];
            default:
                // Every kind other than 3 throws.
                throw new IllegalStateException("kind " + kind);
        }
    }
}
