/*
 * Builds outgoing frames as fully encoded byte arrays, each tagged with the FrameType used for
 * ack-eliciting checks and loss handling. Variable-length integers are sized with VarIntCodec
 * first, so each buffer is allocated at its exact length.
 */
package app.quic;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * An outgoing frame: its encoded bytes, type byte included, and its kind.
 */
public final class Frame {
    public static final Frame PING = new Frame(FrameType.PingFrame, new byte[]{1});

    public final FrameType type;
    public final byte[] data;

    public Frame(FrameType type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public static Frame padding(int length) {
        // Each padding frame is one zero byte, so length zero bytes make length padding frames.
        return new Frame(FrameType.PaddingFrame, new byte[length]);
    }

    public static Frame maxStreams(long maximum, boolean bidirectional) {
        ByteBuffer bb = ByteBuffer.allocate(1 + VarIntCodec.encodedLength(maximum));
        // 0x12 limits bidirectional streams and 0x13 limits unidirectional ones.
        bb.put((byte) (bidirectional ? 0x12 : 0x13));
        VarIntCodec.write(maximum, bb);
        return new Frame(FrameType.StreamLimitFrame, bb.array());
    }

    public static Frame maxStreamDataFrame(int streamId, long maximum) {
        ByteBuffer bb = ByteBuffer.allocate(1 + VarIntCodec.encodedLength(streamId) + VarIntCodec.encodedLength(maximum));
        bb.put((byte) 0x11);
        VarIntCodec.writeInt(streamId, bb);
        VarIntCodec.write(maximum, bb);
        return new Frame(FrameType.MaxStreamDataFrame, bb.array());
    }

    public static Frame connectionClose(ConnectionError error) {
        byte[] reason = error.getMessage().getBytes(StandardCharsets.UTF_8);
        long code = error.error.value;
        // The 2 covers the type byte 0x1c and the frame-type field, written as a one-byte 0. For
        // example, code 0xa with reason "bad" gives 2 + 1 + 1 + 3 = 7 bytes.
        ByteBuffer bb = ByteBuffer.allocate(2 + VarIntCodec.encodedLength(code) + VarIntCodec.encodedLength(reason.length) + reason.length);
        bb.put((byte) 0x1c);
        VarIntCodec.write(code, bb);
        bb.put((byte) 0);
        VarIntCodec.write(reason.length, bb);
        bb.put(reason);
        return new Frame(FrameType.ConnectionCloseFrame, bb.array());
    }
}
