package app.quic;

import java.nio.ByteBuffer;
import java.util.function.Function;

/**
 * kind 0 builds a reset frame from the stream's state; any other kind builds a blocked frame. The
 * argument must be an Integer, but its value is ignored.
 */
public final class StreamFrameMapper implements Function {
    public final int kind;
    public final QuicStream source;


    @Override
    public final Object apply(Object o) {
        switch (this.kind) {
            case 0 -> {
                QuicStream s0 = this.source;
                ((Integer) o).intValue();
                int a = s0.streamId;
                long b = s0.lastOffset;
                long peerLimit = s0.peerLimit;
                int idLength = VarIntCodec.encodedLength(a);
                int prefixLength = VarIntCodec.encodedLength(b) + 1 + idLength;
                int totalFrameLength = prefixLength + VarIntCodec.encodedLength(peerLimit);
                // Sized to the exact encoded total (one type byte plus three varints), so array()
                // returns no trailing bytes.
                ByteBuffer bb = ByteBuffer.allocate(totalFrameLength);
                bb.put((byte) 4);
                VarIntCodec.writeInt(a, bb);
                VarIntCodec.writeLong(b, bb);
                VarIntCodec.writeLong(peerLimit, bb);
                return new Frame(FrameType.ResetStreamFrame, bb.array());
            }
            default -> {
                ((Integer) o).intValue();
                return QuicStream.buildBlockedFrame(this.source);
            }
        }
    }

    public StreamFrameMapper(QuicStream conn, int switchingTypeField) {
        this.kind = switchingTypeField;
        this.source = conn;
    }
}
