/*
 * Builds the next outgoing frame for a connection or a stream, given the largest frame size
 * allowed. Kinds 0 and 1 produce a stream-limit frame for the bidirectional or unidirectional
 * direction of a QuicConnection. Kind 2 cuts the next stream frame from a QuicStream's queued
 * buffers. On that path it checks flow control and may queue a blocked notice instead; otherwise
 * it reserves credit in the stream's FlowControl and the shared connection budget, encodes the
 * frame and advances the send offset. After the last data with fin, it closes the flow window.
 */
package app.quic;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;

import transport.PacketSender;

public final class StreamSendFunction implements Function {
    public int kind;
    /**
     * A QuicConnection for kinds 0 and 1 and a QuicStream for kind 2; the casts in createFrame
     * rely on this pairing.
     */
    public final Object target;

    public StreamSendFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public StreamSendFunction(QuicConnection connection) {
        this(0, connection);
        this.kind = 0;
    }

    /**
     * variant only selects this constructor and is not stored.
     */
    public StreamSendFunction(QuicConnection connection, int variant) {
        this(1, connection);
        this.kind = 1;
    }

    public StreamSendFunction(QuicStream stream) {
        this(2, stream);
        this.kind = 2;
    }

    /**
     * Only kind 2 reads maxLength, and it unboxes it, so it must not be null for a stream
     * function; a null result means nothing is to be sent now.
     */
    public final Frame createFrame(Integer maxLength) {
        switch (this.kind) {
            case 0: {
                QuicConnection connection = (QuicConnection) this.target;
                // Clears the pending flag, then reports the current limit divided by 4, e.g. a
                // limit of 400 yields 100.
                connection.bidiLimitPending.set(false);
                return Frame.maxStreams(connection.bidiStreamLimit.get() / 4L, true);
            }
            case 1: {
                QuicConnection connection = (QuicConnection) this.target;
                // Same as kind 0, but for the unidirectional limit and flag.
                connection.uniLimitPending.set(false);
                return Frame.maxStreams(connection.uniStreamLimit.get() / 4L, false);
            }
            default: {
                QuicStream stream = (QuicStream) this.target;
                int maxLen = maxLength;
                // An aborted stream or an empty queue yields no frame.
                if (stream.aborted.get() || stream.outgoing.isEmpty()) {
                    return null;
                }
                FlowControl flow = stream.flow;
                long flowOffset = flow.offset;
                long flowLimit = flow.limit;
                long effectiveLimit;
                // An offset or limit of -1 marks a closed window and gives -1, which returns null
                // below. Otherwise the sendable end is the offset plus the smaller of the stream
                // window and the connection budget; e.g. offset 100, limit 1000, peerMaxData 5000
                // and consumed 4700 give a window of 900, a budget of 300 and an end of 400.
                if (flowOffset != -1 && flowLimit != -1) {
                    long window = flowLimit - flowOffset;
                    long budget = flow.shared.peerMaxData - flow.shared.consumed.get();
                    effectiveLimit = (window > budget ? budget : window) + flowOffset;
                } else {
                    effectiveLimit = -1;
                }

                if (effectiveLimit < 0) {
                    return null;
                }

                int queued = stream.bytesQueued.get();
                long position = stream.sendOffset;
                // When that end is at or before the send position and bytes are waiting, no data
                // can go out.
                if (effectiveLimit <= position && queued != 0) {
                    // flow control blocks sending: queue a blocked notice once per offset
                    if (position != stream.blockedOffset) {
                        stream.blockedOffset = position;
                        PacketSender packetSender = stream.packetSender;
                        StreamFrameMapper mapper = new StreamFrameMapper(stream, 1);
                        // The notice is requested with a size of the stream id's varint length
                        // plus 9 bytes, together with a StreamFrameMapper and an
                        // OutboundFrameConsumer for the stream; waiters on the connection are then
                        // signalled.
                        packetSender.requestSend(VarIntCodec.encodedLength(stream.streamId) + 1 + 8, new OutboundFrameConsumer(stream, 6), mapper);
                        stream.connection.signalWaiters();
                    }
                    return null;
                }

                // The header takes one type byte plus the varint lengths of the stream id, the
                // offset and a zero length, and one more byte is subtracted below. If each varint
                // took one byte, a maxLen of 1200 would allow at most 1200 - 4 - 1 = 1195 bytes,
                // or fewer if less is queued.
                int headerOverhead = 1 + VarIntCodec.encodedLength(stream.streamId);
                int headerTotal = headerOverhead + VarIntCodec.encodedLength(position);
                int payloadLimit = headerTotal + VarIntCodec.encodedLength(0);
                int streamCapacity = Integer.min(queued, (maxLen - payloadLimit) - 1);

                FlowControl fc = stream.flow;
                long newLimit = stream.sendOffset + streamCapacity;
                long granted = -1;
                // Reserves credit: the grant is the smaller of what this frame would need and the
                // window and budget limit, and it is added both to the shared consumed counter and
                // to the stream offset. E.g. with offset 100, window 900, budget 300 and a wanted
                // end of 600, the grant is 300 and the offset moves to 400.
                if (fc.offset != -1 && fc.limit != -1) {
                    long window = fc.limit - fc.offset;
                    long budget = fc.shared.peerMaxData - fc.shared.consumed.get();
                    long grant = (newLimit - fc.offset) < (window > budget ? budget : window) ? (newLimit - fc.offset) : (window > budget ? budget : window);
                    if ((newLimit - fc.offset) < 0) throw new IllegalArgumentException();
                    fc.shared.consumed.getAndAdd(grant);
                    fc.offset += grant;
                    granted = fc.offset;
                }

                // Bytes allowed past the current send position, taken from the offset just
                // reserved; e.g. 400 - 100 = 300.
                int maxSendable = (int) (granted - stream.sendOffset);
                if (maxSendable < 0) return null;

                // The payload size is the smaller of that allowance and the capacity derived from
                // the frame size.
                int sendLen = Integer.min(maxSendable, streamCapacity);
                byte[] payload = new byte[sendLen];
                boolean sentAll = false;
                int total = 0;
                // Copies from the head of the outgoing queue: a buffer that fits completely is
                // drained and removed, while a larger one fills only the remaining space and stays
                // queued, with its position advanced, for the next frame.
                while (total < sendLen && !stream.outgoing.isEmpty()) {
                    ByteBuffer buf = (ByteBuffer) stream.outgoing.peek();
                    if (buf != null) {
                        if (buf.remaining() <= sendLen - total) {
                            total += buf.remaining();
                            // The destination index is evaluated before get runs, so total -
                            // remaining is where this buffer's bytes start.
                            buf.get(payload, total - buf.remaining(), buf.remaining());
                            Objects.requireNonNull((ByteBuffer) stream.outgoing.poll());
                        } else {
                            buf.get(payload, total, sendLen - total);
                            total = sendLen;
                        }
                    }
                    sentAll = true;
                }

                // If the copy loop never ran while fin is set, a zero-capacity buffer at the head
                // is removed so that the queue can empty and fin can go out.
                if (!sentAll && !stream.outgoing.isEmpty() && stream.fin) {
                    ByteBuffer head = (ByteBuffer) stream.outgoing.peek();
                    if (head != null && head.capacity() == 0) {
                        stream.outgoing.poll();
                    }
                }

                // Fin is sent only once the queue is fully drained, and a frame with no bytes is
                // still built when it carries fin.
                boolean isFin = stream.outgoing.isEmpty() ? stream.fin : false;
                if (total == 0 && !isFin) return null;

                // Only the bytes actually copied are taken off the queued count, and the payload
                // array is trimmed to them when the queue ran dry early.
                stream.bytesQueued.getAndAdd(total * -1);
                if (total < sendLen) {
                    payload = Arrays.copyOfRange(payload, 0, total);
                }

                // Writes the type byte, then the stream id, offset and payload length as varints,
                // then the payload, into a buffer sized from the same varint lengths. The type
                // byte is 0x0E, or 0x0F when fin is set.
                int sid = stream.streamId;
                long offset = stream.sendOffset;
                int dataLen = payload.length;
                int hdr = 1 + VarIntCodec.encodedLength(sid);
                int hdrOff = hdr + VarIntCodec.encodedLength(offset);
                int hdrLen = hdrOff + VarIntCodec.encodedLength(dataLen);
                ByteBuffer frameBuffer = ByteBuffer.allocate(hdrLen + dataLen);
                frameBuffer.put(isFin ? (byte)(0x0A | 0x04 | 0x01) : (byte)(0x0A | 0x04));
                VarIntCodec.write(sid, frameBuffer);
                VarIntCodec.writeLong(offset, frameBuffer);
                VarIntCodec.write(payload.length, frameBuffer);
                frameBuffer.put(payload);
                Frame frame = new Frame(FrameType.StreamFrame, frameBuffer.array());

                // The send offset moves only after the frame is encoded with the old value, so the
                // frame's offset is where its data starts.
                stream.sendOffset += total;
                // Data still queued triggers another flush on the stream.
                if (!stream.outgoing.isEmpty()) {
                    stream.flush();
                }
                // After fin, the flow offset and limit are set to -1, so any later call finds a
                // closed window and returns null; the response latch is counted down once.
                if (isFin) {
                    stream.flow.limit = -1;
                    stream.flow.offset = -1;
                    stream.responseLatch.countDown();
                }
                return frame;
            }
        }
    }

    @Override
    public final Object apply(Object obj) {
        // Every kind delegates to createFrame with the argument cast to Integer, so a non-Integer
        // argument fails with ClassCastException.
        switch (this.kind) {
            case 0:
                return this.createFrame((Integer) obj);
            case 1:
                return this.createFrame((Integer) obj);
            default:
                return this.createFrame((Integer) obj);
        }
    }
}
