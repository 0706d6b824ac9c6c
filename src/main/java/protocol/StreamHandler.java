package protocol;

import app.quic.QuicStream;

/**
 * A protocol's handler: opened when a protocol line selects it, then given each message of the protocol.
 */
public interface StreamHandler {

    default void onOpen(QuicStream stream) {
    }

    void onMessage(String protocol, QuicStream stream, byte[] data) throws Exception;

    default void sendConnect(QuicStream stream) {
    }
}
