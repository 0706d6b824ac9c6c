/*
 * Function from an Integer to a Frame for a QuicStream. Kind 0 encodes a reset-stream frame from
 * the stream's id, error code and send offset, and any other kind delegates to
 * QuicStream.buildBlockedFrame.
 */
package app.quic;

import java.nio.ByteBuffer;
import java.util.function.Function;

public final class StreamFrameMapper implements Function {
    public final int kind;
    public final QuicStream source;


    @Override
    public final Object apply(Object o) {
        switch (this.kind) {
            case 0 -> {
                QuicStream stream = this.source;
                ((Integer) o).intValue();
                int streamId = stream.streamId;
                long errorCode = stream.resetErrorCode;
                long finalSize = stream.sendOffset;
                int idLength = VarIntCodec.encodedLength(streamId);
                int prefixLength = VarIntCodec.encodedLength(errorCode) + 1 + idLength;
                // The buffer is sized exactly: one type byte plus three variable-length fields.
                // For example, it is 1 + 1 + 1 + 2 = 5 bytes when the id and error code each
                // encode in one byte and the offset in two.
                int totalFrameLength = prefixLength + VarIntCodec.encodedLength(finalSize);
                ByteBuffer bb = ByteBuffer.allocate(totalFrameLength);
                bb.put((byte) 4);
                VarIntCodec.writeInt(streamId, bb);
                VarIntCodec.writeLong(errorCode, bb);
                VarIntCodec.writeLong(finalSize, bb);
                return new Frame(FrameType.ResetStreamFrame, bb.array());
            }
            default -> {
                ((Integer) o).intValue();
                return QuicStream.buildBlockedFrame(this.source);
            }
        }
    }

    public StreamFrameMapper(QuicStream stream, int kind) {
        this.kind = kind;
        this.source = stream;
    }
}
