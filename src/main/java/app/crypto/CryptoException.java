package app.crypto;

/**
 * A TLS failure met while processing CRYPTO data.
 */
public class CryptoException extends Exception {
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
