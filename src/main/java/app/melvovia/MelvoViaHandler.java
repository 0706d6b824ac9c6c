package app.melvovia;

import lite.pb.MessageBuilder;

import core.AddressKind;
import core.Multiaddr;
import core.PeerId;

import dcutr.MelvoViaType;

import melvovia.pb.Melvovia$MelvoVia;

import host.LiteHost;

import java.util.AbstractCollection;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import protocol.ErrorFrames;
import protocol.Host;
import protocol.StreamHandler;

import app.quic.QuicStream;

import tasks.HostTask;

public final class MelvoViaHandler implements StreamHandler {

    public final Host host;

    public MelvoViaHandler(Host host) {
        this.host = host;
    }


    @Override
    public void onOpen(QuicStream stream) {

        Objects.toString(stream.connection.remoteAddress);
    }

    /**
     * Handles the peer's CONNECT reply. It checks the reply's type and addresses, answers with
     * SYNC, waits half the measured round trip, then passes the candidate addresses to a HostTask
     * on a new thread.
     */
    @Override
    public void onMessage(String protocol, QuicStream stream, byte[] data) throws Exception {


        // A missing PEER attribute throws here.
        PeerId peer = (PeerId) stream.attributes.get("PEER");
        Objects.requireNonNull(peer);
        int mode = Dcutr.mode;
        Objects.toString(peer);

        // sendConnect stores TIMER just before it writes CONNECT. If this stream never sent one,
        // the value is missing and the check throws.
        Long start = (Long) stream.attributes.get("TIMER");
        Objects.requireNonNull(start, "Timer not set on stream");

        // Round trip in milliseconds. For example, CONNECT sent at 1000 and the reply handled at
        // 1080 gives 80, so the sleep below lasts 40.
        long rtt = System.currentTimeMillis() - start;
        Melvovia$MelvoVia response = Melvovia$MelvoVia.parseFrom(data);
        Objects.requireNonNull(response);
        // Any reply type other than CONNECT aborts before SYNC is written.
        if (response.getType() != MelvoViaType.CONNECT) {
            throw new Exception("[A] send wrong message connect type, abort");
        }

        // candidate addresses of the peer, built from its observed addresses
        AbstractCollection mas = Multiaddr.resolveAddresses(
                peer, response.getObsAddrsList(), (AddressKind) ((LiteHost) host).addressKind().get());
        // An empty candidate set aborts, and no SYNC is sent.
        if (mas.size() == 0) {
            throw new Exception("[A] send no observed addresses, abort");
        }

        MessageBuilder builder = Melvovia$MelvoVia.newBuilder();

        MelvoViaType messageType = MelvoViaType.SYNC;
        builder.ensureMutable();
        Melvovia$MelvoVia.setTypeOf((Melvovia$MelvoVia) builder.message, messageType);
        stream.write(ErrorFrames.encodeMessage((Melvovia$MelvoVia) builder.build()), false);

        // wait for sync to go through
        Thread.sleep(rtt / 2);


        mas.toString();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new HostTask((LiteHost) host, 12, mas));
        executor.shutdown();
    }

    /**
     * Writes the protocol header, then a CONNECT message whose only observed address is the local
     * address.
     */
    @Override
    public void sendConnect(QuicStream stream) {


        int mode = Dcutr.mode;


        // local address announced to the peer
        Multiaddr localAddress = (Multiaddr) ((LiteHost) host).localAddress.get();


        stream.write(ErrorFrames.encodeProtocol("/libp2p/dcutr"), false);


        MessageBuilder builder = Melvovia$MelvoVia.newBuilder();
        MelvoViaType messageType = MelvoViaType.CONNECT;
        builder.ensureMutable();
        Melvovia$MelvoVia.setTypeOf((Melvovia$MelvoVia) builder.message, messageType);
        Objects.toString(localAddress);

        builder.ensureMutable();
        Melvovia$MelvoVia.addObsAddrTo((Melvovia$MelvoVia) builder.message, com.google.protobuf.ByteString.copyFrom(localAddress.bytes));

        Melvovia$MelvoVia connect = (Melvovia$MelvoVia) builder.build();

        // The timestamp is stored before the write, so it is already present when the reply is
        // handled.
        stream.attributes.put("TIMER", System.currentTimeMillis());
        stream.write(ErrorFrames.encodeMessage(connect), false);
    }

}
