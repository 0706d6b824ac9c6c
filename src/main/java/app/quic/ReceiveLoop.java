/*
 * Runs a blocking receive loop for a UdpReceiver until its running flag turns false.
 */
package app.quic;

import java.net.DatagramPacket;

/**
 * Kind 18: the receive loop of a UdpReceiver; each datagram goes to onPacket, errors to onError.
 */
public final class ReceiveLoop implements Runnable {
    public final int kind;
    public final Object target;

    public ReceiveLoop(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        UdpReceiver receiver = (UdpReceiver) target;
        while (receiver.running) {
            try {
                // A fresh buffer per datagram, since onPacket is handed the packet itself; larger
                // datagrams are cut to 1500 bytes.
                DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
                receiver.socket.receive(packet);
                receiver.onPacket.accept(packet);
            } catch (Throwable e) {
                // Errors raised after running is cleared, such as the socket closing on shutdown,
                // are not reported.
                if (receiver.running) {
                    receiver.onError.accept(e);
                }
            }
        }
    }
}
