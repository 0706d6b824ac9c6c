/*
 * Runs a hole-punch exchange over a QUIC stream. sendConnect writes the protocol id and a CONNECT
 * message carrying the local address, and stamps the send time on the stream under TIMER. When the
 * peer's reply arrives, onMessage uses that stamp and the PEER attribute to measure the round trip
 * and checks that the reply is CONNECT. It then answers with SYNC, waits half the round trip and
 * hands the peer's resolved addresses to a host task, so sendConnect has to run on a stream before
 * its reply is handled.
 */
package app.holepunch;

import lite.pb.MessageBuilder;

import core.AddressKind;
import core.Multiaddr;
import core.PeerId;

import dcutr.HolePunchType;

import holepunch.pb.Holepunch$HolePunch;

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

public final class HolePunchHandler implements StreamHandler {

    public final Host host;

    public HolePunchHandler(Host host) {
        this.host = host;
    }


    @Override
    public void onOpen(QuicStream stream) {
    }

    @Override
    public void onMessage(String protocol, QuicStream stream, byte[] data) throws Exception {


        PeerId peer = (PeerId) stream.attributes.get("PEER");
        Objects.requireNonNull(peer);

        Long start = (Long) stream.attributes.get("TIMER");
        // A stream on which sendConnect never ran has no TIMER, and the reply is rejected here
        // with a NullPointerException.
        Objects.requireNonNull(start, "Timer not set on stream");

        // For example, CONNECT sent at 1000 ms and this reply read at 1080 ms gives rtt 80.
        long rtt = System.currentTimeMillis() - start;
        Holepunch$HolePunch response = Holepunch$HolePunch.parseFrom(data);
        Objects.requireNonNull(response);
        if (response.getType() != HolePunchType.CONNECT) {
            throw new Exception("[A] send wrong message connect type, abort");
        }

        // candidate addresses of the peer, built from its observed addresses
        AbstractCollection mas = Multiaddr.resolveAddresses(
                peer, response.getObsAddrsList(), (AddressKind) ((LiteHost) host).addressKind().get());
        if (mas.size() == 0) {
            throw new Exception("[A] send no observed addresses, abort");
        }

        MessageBuilder builder = Holepunch$HolePunch.newBuilder();

        HolePunchType messageType = HolePunchType.SYNC;
        builder.ensureMutable();
        Holepunch$HolePunch.setTypeOf((Holepunch$HolePunch) builder.message, messageType);
        stream.write(ErrorFrames.encodeMessage((Holepunch$HolePunch) builder.build()), false);

        // wait for sync to go through
        Thread.sleep(rtt / 2);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new HostTask((LiteHost) host, 12, mas));
        // shutdown lets the one queued task finish but accepts no more, so the executor's thread
        // ends afterwards.
        executor.shutdown();
    }

    @Override
    public void sendConnect(QuicStream stream) {

        // local address announced to the peer
        Multiaddr localAddress = (Multiaddr) ((LiteHost) host).localAddress.get();


        stream.write(ErrorFrames.encodeProtocol("/libp2p/dcutr"), false);


        MessageBuilder builder = Holepunch$HolePunch.newBuilder();
        HolePunchType messageType = HolePunchType.CONNECT;
        builder.ensureMutable();
        Holepunch$HolePunch.setTypeOf((Holepunch$HolePunch) builder.message, messageType);

        builder.ensureMutable();
        Holepunch$HolePunch.addObsAddrTo((Holepunch$HolePunch) builder.message, com.google.protobuf.ByteString.copyFrom(localAddress.bytes));

        Holepunch$HolePunch connect = (Holepunch$HolePunch) builder.build();

        // Stamped just before the write, so the round trip measured in onMessage starts as CONNECT
        // leaves.
        stream.attributes.put("TIMER", System.currentTimeMillis());
        stream.write(ErrorFrames.encodeMessage(connect), false);
    }

}
