/*
 * Turns a stream's delivered chunks into length-prefixed messages. accept handles reset, errors
 * and fin by closing the LengthPrefixedReader and telling the sink, and passes non-empty data to
 * readPayload. readPayload reads a varint length, fills reader.buffer and calls reader.onMessage
 * for each complete message. Prefix and buffer state live on the reader, so a message or prefix
 * split across chunks resumes in the next call.
 */
package app.quic;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.function.Consumer;

import app.codec.LengthPrefixedReader;

public record StreamDataConsumer(StreamEventSink sink, LengthPrefixedReader reader)
        implements Consumer<StreamChunk> {

    @Override
    public void accept(StreamChunk chunk) {
        QuicStream s = chunk.stream();
        if (chunk.reset()) {
            reader.buffer = null;
            reader.closed = true;
            sink.onReset();
        } else {
            try {
                byte[] data = chunk.data();
                Objects.requireNonNull(data);
                if (data.length > 0) {
                    // Empty chunks are skipped because readPayload's first get() needs a byte.
                    readPayload(reader, chunk.stream(), ByteBuffer.wrap(data));
                }
            } catch (Throwable e) {
                // Any parse or handler failure closes the reader and aborts the stream, and fin is
                // still reported afterwards if set.
                reader.buffer = null;
                reader.closed = true;
                s.abort();
                sink.onError(e);
            }
            if (chunk.fin()) {
                sink.onFinished(s);
                reader.buffer = null;
                reader.closed = true;
            }
        }
    }

    public static void readPayload(LengthPrefixedReader reader, QuicStream stream, ByteBuffer byteBuffer)
            throws Exception {
        // Once the reader is closed, further bytes are ignored.
        if (reader.closed) {
            return;
        }
        if (reader.expectedLength() == 0) {
            // unsigned varint length prefix, at most 5 bytes
            int count = reader.prefixCount;
            int value = reader.prefixValue;
            int continuation;
            do {
                // Seven bits per byte, low group first: 0xAC 0x02 gives 44 + 2 * 128 = 300.
                int current = byteBuffer.get() & 0xff;
                value |= (current & 0x7f) << count * 7;
                count++;
                continuation = current & 0x80;
            } while (continuation == 128 && count < 5 && byteBuffer.hasRemaining());
            if (continuation == 128 && count < 5) {
                // the chunk ended inside the prefix: the next one goes on with it
                reader.prefixCount = count;
                reader.prefixValue = value;
                return;
            }
            reader.prefixCount = 0;
            reader.prefixValue = 0;
            // A fifth byte that still has its continuation bit set is rejected.
            if (continuation == 128) {
                throw new IllegalStateException("invalid unsigned variant sequence");
            }
            if (value > LengthPrefixedReader.MAX_LENGTH) {
                throw new Exception("invalid length of > " + LengthPrefixedReader.MAX_LENGTH);
            }
            reader.buffer = new byte[value];
            reader.position = 0;
            // Rejects a message whose expected length comes out as zero or less.
            if (reader.expectedLength() <= 0) {
                reader.buffer = null;
                reader.position = 0;
                throw new Exception("invalid length of <= 0");
            }
            int readyForRead = Math.min(reader.expectedLength(), byteBuffer.remaining());
            for (int i = 0; i < readyForRead; i++) {
                byte b = byteBuffer.get();
                reader.buffer[reader.position++] = b;
            }
            // A message that fits entirely in this chunk is handed on at once; otherwise the
            // partial buffer waits for the next chunk.
            if (readyForRead == reader.expectedLength()) {
                byte[] data = reader.buffer;
                reader.buffer = null;
                reader.onMessage(stream, data);
            }
            if (byteBuffer.remaining() <= 0) {
                return;
            }
        } else {
            // Continues a message begun in an earlier chunk.
            byte[] data = reader.buffer;
            int readyForRead = Math.min(data.length - reader.position, byteBuffer.remaining());
            for (int i = 0; i < readyForRead; i++) {
                reader.buffer[reader.position++] = byteBuffer.get();
            }
            if (data.length - reader.position == 0) {
                reader.buffer = null;
                reader.position++;
                reader.onMessage(stream, data);
            }
            if (byteBuffer.remaining() <= 0) {
                return;
            }
        }
        // Bytes left after a finished message start the next prefix, one recursion per message in
        // the chunk.
        readPayload(reader, stream, byteBuffer);
    }
}
