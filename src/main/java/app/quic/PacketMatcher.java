/*
 * Tests a ConnectionIdInfo against the stored bytes, choosing the compared field by kind.
 */
package app.quic;

import java.util.Arrays;
import java.util.function.Predicate;

/**
 * Matches connection ids by content: kind 0 compares connectionId with data, every other kind compares
 * resetToken.
 */
public final class PacketMatcher implements Predicate {
    public final int kind;
    public final byte[] data;

    public PacketMatcher(int kind, byte[] data) {
        this.kind = kind;
        this.data = data;
    }

    @Override
    public boolean test(Object o) {
        switch (kind) {
            case 0:
                // Arrays.equals compares contents, and two null arrays count as equal.
                return Arrays.equals(((ConnectionIdInfo) o).connectionId, data);
            case 1: {
                ConnectionIdInfo info = (ConnectionIdInfo) o;
                return Arrays.equals(info.resetToken, data);
            }
            // Any kind besides 0 and 1 behaves exactly like kind 1.
            default: {
                ConnectionIdInfo info = (ConnectionIdInfo) o;
                return Arrays.equals(info.resetToken, data);
            }
        }
    }
}
