package app.quic;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A queued request: the supplier builds a frame of at most the given size (or null), the callback
 * gets the frame when its packet is lost.
 */
public final class PendingFrame {
    public final int minSize;
    public final Function<Integer, Frame> supplier;
    public final Consumer callback;

    public PendingFrame(int minSize, Function<Integer, Frame> supplier, Consumer callback) {
        this.minSize = minSize;
        this.supplier = supplier;
        this.callback = callback;
    }
}
