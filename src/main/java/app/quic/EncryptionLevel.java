package app.quic;

/**
 * Packet number space and its keys.
 */
public enum EncryptionLevel {
    Initial,
    Handshake,
    App;

    public static final EncryptionLevel[] levels = values();
}
