/*
 * Per-stream parser state that tells short control lines apart from data. A control line picks a
 * handler by name and opens it, and later chunks are dispatched under the remembered name.
 */
package app.quic;

import app.host.ProtocolRouter;
import protocol.ErrorFrames;
import protocol.StreamHandler;

public final class ParserState {

    public final StreamRouter router;
    public String name = null;
    public byte[] buffer = null;
    public int frameIndex = 0;
    public boolean reset = false;

    public ParserState(StreamRouter router) {
        this.router = router;
    }

    public final void handleChunk(QuicStream stream, byte[] bytes) throws Exception {
        // Control lines are longer than 2 bytes and either start with '/' and end with a newline,
        // or start with "na\n" or "ls\n". The name drops the final byte, so "/echo\n" becomes
        // "/echo".
        boolean controlMessage =
                bytes.length > 2
                        && ((bytes[0] == '/' && bytes[bytes.length - 1] == '\n')
                        || (bytes[0] == 'n' && bytes[1] == 'a' && bytes[2] == '\n')
                        || (bytes[0] == 'l' && bytes[1] == 's' && bytes[2] == '\n'));
        if (controlMessage) {
            name = new String(bytes, 0, bytes.length - 1);
            StreamHandler handler = (StreamHandler) ((ProtocolRouter) router).handlers.get(name);
            if (handler != null) {
                handler.onOpen(stream);
            } else {
                // Not Supported
                stream.write(ErrorFrames.encode("na"), false);
            }
        } else {
            ((ProtocolRouter) router).dispatch(name, stream, bytes);
        }
    }

    /**
     * Only clears buffer and raises the flag; name and frameIndex keep their values.
     */
    public final void reset() {
        buffer = null;
        reset = true;
    }

    @Override
    public final String toString() {
        return "State{"
                +
                "frameIndex=" + frameIndex +
                ", reset=" + reset +
                '}';
    }
}
