/*
 * Consumer that ignores its argument and sends a stream-limit frame for a QuicConnection. Kind 0
 * sends the bidirectional limit and any other kind the unidirectional one. Both go through the
 * connection's third packet sender and pass along the sent callback for that direction.
 */
package app.quic;

import java.util.function.Consumer;

import transport.PacketSender;

public final class FlowControlConsumer implements Consumer {
    public int kind;
    public final QuicConnection connection;

    public FlowControlConsumer(QuicConnection connection) {
        this(connection, 0);
        this.kind = 0;
    }

    public FlowControlConsumer(QuicConnection connection, int i) {
        this.kind = i;
        this.connection = connection;
    }

    /**
     * The Object argument only selects this constructor; it is not stored, and kind ends as 1.
     */
    public FlowControlConsumer(QuicConnection connection, Object obj) {
        this(connection, 1);
        this.kind = 1;
    }

    public final void sendFlowControl() {
        int i = this.kind;
        QuicConnection connection = this.connection;
        switch (i) {
            case 0: {
                PacketSender packetSender = connection.senders[2];
                // The pending flag is cleared before the frame is queued; the frame carries the
                // current limit divided by 4, e.g. a limit of 400 becomes 100.
                connection.bidiLimitPending.set(false);
                packetSender.send(Frame.maxStreams(connection.bidiStreamLimit.get() / 4L, true), connection.onBidiLimitSent);
                return;
            }
            default: {
                PacketSender packetSender = connection.senders[2];
                connection.uniLimitPending.set(false);
                packetSender.send(Frame.maxStreams(connection.uniStreamLimit.get() / 4L, false), connection.onUniLimitSent);
                return;
            }
        }
    }

    @Override
    public final void accept(Object obj) {
        // Both branches do the same thing; sendFlowControl picks the direction from kind.
        switch (this.kind) {
            case 0:
                sendFlowControl();
                return;
            default:
                sendFlowControl();
                return;
        }
    }
}
