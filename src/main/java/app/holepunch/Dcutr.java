package app.holepunch;

import app.quic.QuicStream;

import com.google.protobuf.ByteString;

import core.Multiaddr;

import dcutr.HolePunchType;

import holepunch.pb.Holepunch$HolePunch;

import host.LiteHost;

import lite.pb.MessageBuilder;

import protocol.ErrorFrames;
import protocol.StreamHandler;

/**
 * The peer's side of the hole-punching exchange: it accepts the protocol, answers CONNECT with its
 * own address and takes SYNC.
 */
public final class Dcutr implements StreamHandler {
    public final LiteHost host;

    public Dcutr(LiteHost host) {
        this.host = host;
    }

    @Override
    public void onOpen(QuicStream stream) {
        stream.write(ErrorFrames.encodeProtocol("/libp2p/dcutr"), false);
    }

    @Override
    public void onMessage(String protocol, QuicStream stream, byte[] data) throws Exception {
        if (Holepunch$HolePunch.parseFrom(data).getType() != HolePunchType.CONNECT) {
            return; // SYNC: the dialer is on its way
        }
        Multiaddr localAddress = host.localAddress.get();
        MessageBuilder builder = Holepunch$HolePunch.newBuilder();
        builder.ensureMutable();
        Holepunch$HolePunch.setTypeOf((Holepunch$HolePunch) builder.message, HolePunchType.CONNECT);
        Holepunch$HolePunch.addObsAddrTo((Holepunch$HolePunch) builder.message, ByteString.copyFrom(localAddress.bytes));
        stream.write(ErrorFrames.encodeMessage(builder.build()), false);
    }
}
