/*
 * Identifies a peer by the SHA-256 digest of its encoded public key and prints it as lowercase
 * hex; fromPublicKey rethrows the checked NoSuchAlgorithmException as an unchecked one.
 */
package core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.HexFormat;

/**
 * A peer's identity: the SHA-256 hash of its public key.
 */
public final class PeerId {
    public final byte[] hash;

    public PeerId(byte[] hash) {
        // The array is kept as given, not copied.
        this.hash = hash;
    }

    public static PeerId fromPublicKey(PublicKey key) {
        try {
            return new PeerId(MessageDigest.getInstance("SHA-256").digest(key.getEncoded()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return HexFormat.of().formatHex(hash);
    }
}
