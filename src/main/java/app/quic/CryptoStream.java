/*
 * Reassembles one level's CRYPTO frames by offset, hands each complete TLS handshake message to
 * the engine, and splits outgoing messages into CRYPTO frames for the level's sender. receive and
 * send are synchronized, so offsets and leftover bytes change under one lock. Frames that arrive
 * ahead of a gap wait in the sorted set until the gap is filled.
 */
package app.quic;

import app.crypto.CryptoException;
import tech.kwik.agent15.ProtectionKeysType;
import tech.kwik.agent15.engine.MessageProcessor;
import tech.kwik.agent15.engine.TlsMessageParser;
import tech.kwik.agent15.handshake.HandshakeMessage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * CRYPTO data of one level: received frames are put in order and cut into TLS handshake messages
 * for the engine; the engine's messages go out as CRYPTO frames, sent again when lost.
 */
public final class CryptoStream extends FrameResender {
    public final QuicConnection connection;
    public final EncryptionLevel level;
    public final ConcurrentSkipListSet<CryptoFrame> received = new ConcurrentSkipListSet<>();
    // received bytes in order that do not yet make a whole message
    public final List<byte[]> pending = new ArrayList<>();
    public final TlsMessageParser parser = new TlsMessageParser();
    public volatile MessageProcessor engine;
    public long readOffset;
    public long sendOffset;

    public CryptoStream(QuicConnection connection, EncryptionLevel level) {
        super(connection.senders[level.ordinal()]);
        this.connection = connection;
        this.level = level;
    }

    public synchronized void receive(CryptoFrame frame) throws CryptoException {
        // A frame ending at or below readOffset holds nothing new and is dropped.
        if (frame.getEndOffset() <= readOffset) {
            return;
        }
        received.add(frame);
        // Leftover bytes of an unfinished message go first, so a message split across frames joins
        // up.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        pending.forEach(bytes::writeBytes);
        pending.clear();
        // Takes frames starting at or before readOffset and skips their overlap: a frame at 90 of
        // length 20 with readOffset 100 writes its last 10 bytes.
        while (!received.isEmpty() && received.first().offset <= readOffset) {
            CryptoFrame f = received.pollFirst();
            if (f.getEndOffset() > readOffset) {
                int skip = (int) (readOffset - f.offset);
                bytes.write(f.data, skip, f.length - skip);
                readOffset = f.getEndOffset();
            }
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray());
        ProtectionKeysType type = ProtectionKeysType.values()[level.ordinal()];
        // A handshake message is a 4-byte header whose low 24 bits give the body length, so a body
        // length of 300 needs 304 bytes before it is parsed.
        while (buffer.remaining() >= 4 && buffer.remaining() >= 4 + (buffer.getInt(buffer.position()) & 0xffffff)) {
            int length = 4 + (buffer.getInt(buffer.position()) & 0xffffff);
            ByteBuffer message = buffer.slice(buffer.position(), length);
            buffer.position(buffer.position() + length);
            try {
                parser.parseAndProcessHandshakeMessage(message, engine, type);
            } catch (Exception e) {
                throw new CryptoException(e.getMessage(), e);
            }
        }
        // An incomplete tail is kept for the next call.
        if (buffer.hasRemaining()) {
            byte[] rest = new byte[buffer.remaining()];
            buffer.get(rest);
            pending.add(rest);
        }
    }

    /**
     * Queues a handshake message as CRYPTO frames of at most 1000 bytes of data.
     */
    public synchronized void send(HandshakeMessage message) {
        byte[] data = message.getBytes();
        for (int start = 0; start < data.length; start += 1000) {
            int length = Math.min(1000, data.length - start);
            ByteBuffer frame = ByteBuffer.allocate(1 + 8 + 8 + length);
            frame.put((byte) 6);
            // Offsets continue from sendOffset: a 2500-byte message at 0 gives frames at 0, 1000
            // and 2000, and sendOffset becomes 2500.
            VarIntCodec.write(sendOffset + start, frame);
            VarIntCodec.write(length, frame);
            frame.put(data, start, length);
            byte[] bytes = new byte[frame.position()];
            frame.flip().get(bytes);
            sender.send(new Frame(FrameType.CryptoFrame, bytes), new PacketCallback(this, 0));
        }
        sendOffset += data.length;
        connection.signalWaiters();
    }
}
