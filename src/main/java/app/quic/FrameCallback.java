package app.quic;

import java.util.List;
import java.util.function.Consumer;

/**
 * Hands each frame of a lost packet to the callback it was queued with.
 */
public final class FrameCallback implements Consumer {
    public final List callbacks;

    public FrameCallback(List callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void accept(Object packet) {
        Frame[] frames = ((QuicPacket) packet).getFrames();
        for (int i = 0; i < frames.length; i++) {
            ((Consumer) callbacks.get(i)).accept(frames[i]);
        }
    }
}
