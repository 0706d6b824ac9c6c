package app.crypto;

/**
 * A packet that could not be decrypted: no keys for its level, or a failed authentication tag.
 */
public final class DecryptionException extends Exception {
    public DecryptionException(String message) {
        super(message);
    }
}
