/*
 * Dispatches each accepted object by kind, and kind is set by whichever constructor was used.
 */
package app.quic;

import java.net.DatagramPacket;
import java.util.function.Consumer;

/**
 * Kind 0 feeds datagrams to a DatagramRouter with the receive time. Every other kind sends frames on
 * a QuicStream.
 */
public final class PacketHandler implements Consumer {
    public int kind;
    public final Object target;

    public PacketHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public PacketHandler(DatagramRouter router) {
        this(0, router);
    }
    
    public PacketHandler(QuicStream stream) {
        this(1, stream);
    }
    

    @Override
    public void accept(Object object) {
        switch (kind) {
            case 0:
                DatagramPacket packet = (DatagramPacket) object;
                try {
                    // The receive time is read when accept runs. Any Throwable from routing is
                    // caught and dropped, so a failing datagram never leaves accept.
                    DatagramRouter.processPacket((DatagramRouter) target, System.currentTimeMillis(), packet);
                } catch (Throwable e) {
                }
                break;
            default:
                // Every kind other than 0 ends up here, so an object of the wrong type fails this
                // cast with ClassCastException.
                Frame frame = (Frame) object;
                QuicStream stream = ((QuicStream) target);
                // Frames that arrive after the stream's aborted flag is set are dropped without
                // being sent.
                if(!stream.aborted.get()) {
                    stream.packetSender.send(frame, stream.sendCallback);
                }
        }
    }
}
