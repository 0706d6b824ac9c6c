package app.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.quic.QuicStream;
import app.quic.StreamRouter;
import protocol.StreamHandler;

/**
 * Protocol handlers by protocol name; hands each message to the handler of its protocol.
 */
public class ProtocolRouter implements StreamRouter {
    public final Map<String, StreamHandler> handlers = new ConcurrentHashMap<>();

    public void dispatch(String protocol, QuicStream stream, byte[] data) throws Exception {
        StreamHandler handler = protocol == null ? null : handlers.get(protocol);
        if (handler == null) {
            throw new Exception("no handler for protocol " + protocol);
        }
        handler.onMessage(protocol, stream, data);
    }
}
