package app.crypto;

/**
 * A malformed packet; the packet is dropped.
 */
public final class PacketException extends Exception {
    public PacketException(String message) {
        super(message);
    }
}
