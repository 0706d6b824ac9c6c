/*
 * Callback that reacts to a Frame according to kind. It resends the frame, resends it only while
 * the stream has no FIN received, or sends a fresh max-stream-data update, and each time gives
 * packetSender a new consumer of the repeating kind. Any other kind sends a blocked frame instead.
 */
package app.quic;

import java.util.function.Consumer;

public final class OutboundFrameConsumer implements Consumer {
    public final int kind;
    public final QuicStream stream;

    public OutboundFrameConsumer(QuicStream s, int ordinal) {
        this.kind = ordinal;
        this.stream = s;
    }


    @Override
    public final void accept(Object o) {
        // The raw Consumer takes Object, so anything other than a Frame fails here with
        // ClassCastException.
        Frame frame = (Frame) o;
        switch (this.kind) {
            case 0 -> {
                QuicStream s = this.stream;
                // Kinds 0 and 5 both hand over a kind-5 consumer, so a frame later passed back to
                // it is sent again the same way.
                OutboundFrameConsumer next = new OutboundFrameConsumer(s, 5);
                s.packetSender.send(frame, next);
            }
            case 1 -> {
                QuicStream s = this.stream;
                if (!s.finReceived) {
                    OutboundFrameConsumer next = new OutboundFrameConsumer(s, 3);
                    s.packetSender.send(frame, next);
                }
            }
            case 2 -> {
                // The incoming frame is ignored. The update reads consumedOffset at this moment,
                // so a repeat reports the current offset rather than the one first sent.
                Frame update = Frame.maxStreamDataFrame(this.stream.streamId, this.stream.consumedOffset);
                QuicStream s = this.stream;
                OutboundFrameConsumer next = new OutboundFrameConsumer(s, 4);
                s.packetSender.send(update, next);
            }
            case 3 -> {
                QuicStream s = this.stream;
                if (!s.finReceived) {
                    OutboundFrameConsumer next = new OutboundFrameConsumer(s, 3);
                    s.packetSender.send(frame, next);
                }
            }
            case 4 -> {
                Frame update = Frame.maxStreamDataFrame(this.stream.streamId, this.stream.consumedOffset);
                QuicStream s = this.stream;
                OutboundFrameConsumer next = new OutboundFrameConsumer(s, 4);
                s.packetSender.send(update, next);
            }
            case 5 -> {
                QuicStream s = this.stream;
                OutboundFrameConsumer next = new OutboundFrameConsumer(s, 5);
                s.packetSender.send(frame, next);
            }
            default -> QuicStream.sendBlockedFrame(this.stream);
        }
    }
}
