package app.quic;

import transport.PacketSender;

/**
 * Owner of PacketCallback: frames handed back on loss go out again through the sender.
 */
public class FrameResender {
    public final PacketSender sender;

    public FrameResender(PacketSender sender) {
        this.sender = sender;
    }

    public void handleResult(Integer size) {
    }
}
