package app.quic;

/**
 * QUIC transport error codes (RFC 9000 §20.1) with their wire values.
 */
public enum ErrorCode {
    NO_ERROR(0x0),
    INTERNAL_ERROR(0x1),
    PROTOCOL_VIOLATION(0xa),
    CRYPTO_ERROR(0x100);

    public final long value;

    ErrorCode(long value) {
        this.value = value;
    }
}
