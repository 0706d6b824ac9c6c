package app.melvovia;

import app.quic.QuicStream;

import com.google.protobuf.ByteString;
import com.google.protobuf.x0_2;

import core.Multiaddr;

import dcutr.MelvoViaType;

import host.LiteHost;

import melvovia.pb.Melvovia$MelvoVia;

import protocol.ErrorFrames;
import protocol.StreamHandler;

/**
 * The peer's side of the hole-punching exchange: it accepts the protocol, answers CONNECT with its
 * own address and takes SYNC.
 */
public final class Dcutr implements StreamHandler {
    public static int mode;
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
        if (Melvovia$MelvoVia.parseFrom(data).getType() != MelvoViaType.CONNECT) {
            return; // SYNC: the dialer is on its way
        }
        Multiaddr localAddress = host.localAddress.get();
        x0_2 builder = Melvovia$MelvoVia.newBuilder();
        builder.d();
        Melvovia$MelvoVia.setTypeOf((Melvovia$MelvoVia) builder.h, MelvoViaType.CONNECT);
        Melvovia$MelvoVia.addObsAddrTo((Melvovia$MelvoVia) builder.h, ByteString.copyFrom(localAddress.bytes));
        stream.write(ErrorFrames.encodeMessage(builder.b()), false);
    }
}
