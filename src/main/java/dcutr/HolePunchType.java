/*
 * Protobuf lite enum for hole-punch message types with wire numbers 100 and 300; forNumber maps
 * any other number to null, which the verifier reports as invalid.
 */
package dcutr;

import com.google.protobuf.Internal;

public enum HolePunchType implements Internal.EnumLite {
    CONNECT(100),
    SYNC(300);

    private final int value;

    HolePunchType(int value) {
        this.value = value;
    }

    @Override
    public int getNumber() {
        return value;
    }

    public static HolePunchType forNumber(int value) {
        return value == 100 ? CONNECT : value == 300 ? SYNC : null;
    }

    public static Internal.EnumVerifier internalGetVerifier() {
        return value -> forNumber(value) != null;
    }
}
