/*
 * Keeps one encryption level's packet number counter, acknowledgement tracker and sender, and
 * offers static helpers that pad a build context's frames and turn the context into the packet
 * class of its level.
 */
package app.packet;

import app.ack.PacketNumberTracker;
import app.quic.AppPacket;
import app.quic.EncryptionLevel;
import app.quic.Frame;
import app.quic.HandshakePacket;
import app.quic.InitialPacket;
import app.quic.PacketBuildContext;
import app.quic.PacketConstants;
import app.quic.PacketHeader;
import app.quic.Perspective;
import app.quic.QuicPacket;
import transport.PacketSender;

/**
 * Assembles the packets of one level.
 */
public final class PacketBuilder {
    public final EncryptionLevel level;
    public long nextPacketNumber;
    public final PacketNumberTracker tracker;
    public final PacketSender sender;
    public final Perspective version;

    public PacketBuilder(EncryptionLevel level, PacketNumberTracker tracker, PacketSender sender, Perspective version) {
        this.level = level;
        this.tracker = tracker;
        this.sender = sender;
        this.version = version;
    }

    /**
     * Pads an Initial packet to 1200 bytes.
     */
    public static void finish(PacketBuildContext ctx) {
        // Adds up the data length of every frame already in the context.
        int payload = 0;
        for (Object frame : ctx.frames) {
            payload += ((Frame) frame).data.length;
        }
        // Only Initial packets are padded: if sizeWith gives 1150, a padding frame of 50 is added
        // with the ignoreLoss callback, so the packet reaches 1200.
        if (ctx.level == EncryptionLevel.Initial && ctx.sizeWith(payload) < 1200) {
            ctx.addFrame(Frame.padding(1200 - ctx.sizeWith(payload)), PacketConstants.ignoreLoss);
        }
    }

    public static QuicPacket build(Perspective version, PacketBuildContext ctx) {
        // Frames are copied out in the context's order.
        Frame[] frames = (Frame[]) ctx.frames.toArray(new Frame[0]);
        PacketHeader header = new PacketHeader(ctx.level, version, (byte) 0, 0, ctx.destinationId, ctx.sourceId, null);
        // The switch covers all three levels; each packet class takes the same values in its own
        // argument order.
        return switch (ctx.level) {
            case Initial -> new InitialPacket(header, ctx.destinationId, ctx.sourceId, frames, ctx.packetNumber);
            case Handshake -> new HandshakePacket(ctx.packetNumber, header, ctx.destinationId, ctx.sourceId, frames);
            case App -> new AppPacket(ctx.packetNumber, header, ctx.destinationId, frames);
        };
    }
}
