package app.quic;

import java.net.DatagramPacket;
import java.util.function.Consumer;

/**
 * Kind 0 feeds datagrams to a UdpReceiver2 with the receive time. Every other kind sends frames on
 * a QuicStream.
 */
public final class PacketHandler implements Consumer {
    public int kind;
    public final Object target;

    public PacketHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public PacketHandler(UdpReceiver2 receiver2) {
        this(0, receiver2);
    }
    
    public PacketHandler(QuicStream stream) {
        this(1, stream);
    }
    

    @Override
    public void accept(Object object) {
        switch (kind) {
            case 0:
                DatagramPacket packet = (DatagramPacket) object;
                // Any Throwable from processing stops here and is not rethrown to the caller.
                try {
                    UdpReceiver2.processPacket((UdpReceiver2) target, System.currentTimeMillis(), packet);
                } catch (Throwable e) {
                    int __ = UdpReceiver2.logLevel;
                }
                break;
            default:
                Frame frame = (Frame) object;
                QuicStream stream = ((QuicStream) target);
                // Frames accepted after the stream is aborted are not sent.
                if(!stream.aborted.get()) {
                    stream.packetSender.send(frame, stream.sendCallback);
                    frame.toString();
                }
        }
    }
}
