/*
 * Reads a protobuf ProtoSelect message from an incoming stream chunk and passes the protocol name,
 * the stream and the message's data bytes to the router. Reset chunks are dropped. Any failure
 * while parsing or dispatching aborts the stream instead of propagating to the caller.
 */
package app.quic;

import java.util.Arrays;
import java.util.function.Consumer;

import lite.pb.Lite$ProtoSelect;
import app.core.AbstractFrame;
import app.host.ProtocolRouter;

public final class ProtoSelectConsumer extends AbstractFrame implements Consumer {
    /**
     * At run time this must be a ProtocolRouter, because accept casts it before dispatching.
     */
    public final StreamRouter router;

    public ProtoSelectConsumer(StreamRouter streamRouter) {
        this.router = streamRouter;
    }

    @Override
    public final void accept(Object obj) {
        byte[] bytes;
        StreamChunk streamChunk = (StreamChunk) obj;
        QuicStream stream = streamChunk.stream();
        // A reset chunk has nothing to route, so it returns before parsing and the stream is not
        // aborted.
        if (streamChunk.reset()) {
            return;
        }
        try {
            // The whole chunk data is parsed as one message, and its data field is copied to a
            // byte array before dispatch.
            Lite$ProtoSelect parseFrom = Lite$ProtoSelect.parseFrom(streamChunk.data());
            bytes = parseFrom.getData().toByteArray();
            String protocol = parseFrom.getProtocol();
            ((ProtocolRouter) this.router).dispatch(protocol, stream, bytes);
        } catch (Throwable error) {
            // Catching Throwable means a malformed message, a failed cast or an error thrown
            // inside dispatch all end in abort.
            stream.abort();
        }
    }

    @Override
    public final boolean equals(Object obj) {
        // Equality and hash depend only on the router.
        return obj != null && ProtoSelectConsumer.class == obj.getClass() && Arrays.equals(new Object[]{this.router}, new Object[]{((ProtoSelectConsumer) obj).router});
    }

    @Override
    public final int hashCode() {
        return ProtoSelectConsumer.class.hashCode() + (Arrays.hashCode(new Object[]{this.router}) * 31);
    }

    @Override
    public final String toString() {
        // The single router value is paired with the one name in the list.
        Object[] values = {this.router};
        String[] names = "g".length() != 0 ? "g".split(";") : new String[0];
        Class<ProtoSelectConsumer> cls = ProtoSelectConsumer.class;
        StringBuilder sb = new StringBuilder();
        AbstractFrame.appendClassName(cls, sb, "[");
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]);
            sb.append("=");
            sb.append(values[i]);
            if (i != names.length - 1) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }
}
