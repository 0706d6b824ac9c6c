/*
 * Holds a DatagramSocket together with packet and error callbacks, and prepares a receive thread
 * that runs a ReceiveLoop over this receiver; the constructor does not start the thread.
 */
package app.quic;

import java.net.DatagramSocket;
import java.util.function.Consumer;

public final class UdpReceiver {
    public static final int DEFAULT_FLAGS;
    public final Consumer onError;
    public final Consumer onPacket;
    public final DatagramSocket socket;
    public final Thread thread;
    /**
     * Starts false; volatile, so a change made on one thread is visible to every other thread,
     * including the receive thread.
     */
    public volatile boolean running = false;

    static {
        DEFAULT_FLAGS = 0;
    }

    public UdpReceiver(DatagramSocket datagramSocket, Consumer onPacket, Consumer onError) {
        this.socket = datagramSocket;
        this.onError = onError;
        this.onPacket = onPacket;
        Thread receiverThread = new Thread(new ReceiveLoop(18, this), "receiver-loop");
        this.thread = receiverThread;
        // The thread is a daemon, so it does not keep the JVM alive, and it runs at the maximum
        // thread priority, 10.
        receiverThread.setDaemon(true);
        receiverThread.setPriority(10);
    }
}
