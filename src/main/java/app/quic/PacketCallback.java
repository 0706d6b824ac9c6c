/*
 * Routes a completed send back to its owner by kind. Kind 1 passes an Integer to
 * owner.handleResult. Every other kind takes a Frame and sends it again through owner.sender with
 * a new kind-3 callback.
 */
package app.quic;

import java.util.function.Consumer;

public final class PacketCallback implements Consumer<Object> {
    public final int kind;
    public final FrameResender owner;

    public PacketCallback(FrameResender owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void accept(Object o) {
        // A kind-3 callback falls into the default branch, so any frame it receives is sent yet
        // again with another kind-3 callback.
        switch (kind) {
            case 0 -> {
                Frame frame = (Frame) o;
                PacketCallback callback = new PacketCallback(owner, 3);
                owner.sender.send(frame, callback);
            }
            case 1 -> {
                owner.handleResult((Integer) o);
            }
            case 2 -> {
                Frame frame = (Frame) o;
                PacketCallback callback = new PacketCallback(owner, 3);
                owner.sender.send(frame, callback);
            }
            default -> {
                Frame frame = (Frame) o;
                PacketCallback callback = new PacketCallback(owner, 3);
                owner.sender.send(frame, callback);
            }
        }
    }
}
