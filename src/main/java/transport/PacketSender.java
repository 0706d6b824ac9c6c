package transport;

import app.quic.Frame;
import app.quic.PendingFrame;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Outgoing queue of one level: whole flights sent first, then requests that build a frame of at
 * most the size they are offered.
 */
public final class PacketSender {
    public final Deque<Frame[]> pendingFlights = new ConcurrentLinkedDeque<>();
    public final Deque<PendingFrame> pendingFrames = new ConcurrentLinkedDeque<>();

    public Frame[] pollFlight() {
        return pendingFlights.pollFirst();
    }

    public void send(Frame frame, Consumer onLost) {
        pendingFrames.add(new PendingFrame(frame.data.length, size -> frame, onLost));
    }

    public void requestSend(int minSize, Function supplier, Consumer onLost) {
        pendingFrames.add(new PendingFrame(minSize, supplier, onLost));
    }

    public void requestSend(int minSize, Consumer onLost, Function supplier) {
        requestSend(minSize, supplier, onLost);
    }
}
