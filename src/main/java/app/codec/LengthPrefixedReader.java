package app.codec;

import app.quic.ParserState;
import app.quic.QuicStream;

/**
 * The message being read from a stream after its varint length; each whole message goes to the parser state.
 */
public final class LengthPrefixedReader {
    // the longest message a length prefix may announce
    public static final int MAX_LENGTH = 1 << 20;
    public byte[] buffer;
    public int position;
    public boolean closed;
    // the length prefix read so far, when a chunk ended inside it
    public int prefixCount;
    public int prefixValue;
    public final ParserState state;

    public LengthPrefixedReader(ParserState state) {
        this.state = state;
    }

    // the whole length of the message in progress, 0 when none is
    public int expectedLength() {
        return buffer == null ? 0 : buffer.length;
    }

    public void onMessage(QuicStream stream, byte[] data) throws Exception {
        state.handleChunk(stream, data);
    }
}
