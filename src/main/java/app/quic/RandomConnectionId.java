/*
 * Session built around a fresh 8-byte connection id drawn from SecureRandom, so each instance gets
 * its own random id.
 */
package app.quic;

import java.security.SecureRandom;

import session.BaseSession;

public final class RandomConnectionId extends BaseSession {
    public static final int VERSION;

    static {
        VERSION = 0;
    }

    public RandomConnectionId() {
        super(new ConnectionIdInfo(0, randomBytes(), null, 2));
    }

    private static byte[] randomBytes() {
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
