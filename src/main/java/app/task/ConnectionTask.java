/*
 * Answers a packet with a CONNECTION_CLOSE frame carrying NO_ERROR and an empty reason, sent at
 * that packet's encryption level and not resent if lost, then wakes threads waiting on the
 * connection.
 */
package app.task;

import app.quic.ConnectionError;
import app.quic.ErrorCode;
import app.quic.Frame;
import app.quic.Packet;
import app.quic.PacketConstants;
import app.quic.QuicSenderBase;

/**
 * Kind 14: answers a packet received while closing with CONNECTION_CLOSE at its level.
 */
public final class ConnectionTask implements Runnable {
    public final QuicSenderBase connection;
    public final int kind;
    public final Packet packet;

    public ConnectionTask(QuicSenderBase connection, int kind, Packet packet) {
        this.connection = connection;
        this.kind = kind;
        this.packet = packet;
    }

    @Override
    public void run() {
        Frame frame = Frame.connectionClose(new ConnectionError(ErrorCode.NO_ERROR, ""));
        connection.sendFrame(packet.getLevel(), frame, PacketConstants.ignoreLoss);
        connection.signalWaiters();
    }
}
