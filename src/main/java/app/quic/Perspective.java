package app.quic;

/**
 * The QUIC version of a connection: 1 (RFC 9000) or 0x6b3343cf (v2, RFC 9369).
 */
public record Perspective(int version) {
    public boolean isV2() {
        return version == 0x6b3343cf;
    }
}
