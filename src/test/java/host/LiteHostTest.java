/*
 * Starts real LiteHost instances on loopback and drives them against each other: protocol lines
 * choosing stream handlers, length-prefixed messages reassembled across chunks, the lite request
 * path, and the hole-punch exchange, which should add a direct connection or stop on a bad reply.
 * Handlers run on the hosts' threads and record into the shared seen list, which the test thread
 * polls through await. Every host made by host() is kept in hosts so that its endpoint is closed
 * after each test.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.codec.LengthPrefixedReader;
import app.holepunch.Dcutr;
import app.holepunch.HolePunchHandler;
import app.quic.ClientConnection;
import app.quic.ParserState;
import app.quic.QuicSenderBase;
import app.quic.QuicStream;
import app.quic.StreamChunk;
import app.quic.StreamDataConsumer;
import app.quic.StreamEventSink;
import app.stream.StreamEvent;
import com.google.protobuf.ByteString;
import dcutr.HolePunchType;
import holepunch.pb.Holepunch$HolePunch;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import lite.pb.MessageBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import protocol.ErrorFrames;
import protocol.StreamHandler;

class LiteHostTest {
    /**
     * Written from the hosts' threads while the test thread reads it, hence the copy-on-write
     * list; entries look like "echo open" or "/echo/1.0.0 hello".
     */
    final List<String> seen = new CopyOnWriteArrayList<>();
    final List<LiteHost> hosts = new CopyOnWriteArrayList<>();

    /**
     * Port 0 lets the system pick a free port; recording the host first means close() still shuts
     * its endpoint when the test fails.
     */
    LiteHost host() throws Exception {
        LiteHost host = new LiteHost(new InetSocketAddress("127.0.0.1", 0));
        hosts.add(host);
        return host;
    }

    @AfterEach
    void close() {
        hosts.forEach(host -> host.session.endpoint.close());
    }

    /**
     * Polls every 2 ms for at most 5000 rounds, about ten seconds, then asserts once more so that
     * a timeout fails instead of passing silently.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 5000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(2);
        }
        assertTrue(condition.getAsBoolean());
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    StreamHandler recorder(String name) {
        return new StreamHandler() {
            @Override
            public void onOpen(QuicStream stream) {
                seen.add(name + " open");
            }

            @Override
            public void onMessage(String protocol, QuicStream stream, byte[] data) {
                seen.add(protocol + " " + new String(data).trim());
            }
        };
    }

    /**
     * Searches every connection of the host's endpoint router for the stream id; gives null until
     * the peer has seen that stream.
     */
    QuicStream peerStream(LiteHost host, int streamId) {
        return host.session.endpoint.router.connections.values().stream()
                .map(c -> c.streams.get(streamId)).filter(s -> s != null).findFirst().orElse(null);
    }

    @Test
    void protocolLinesSelectHandlersAndMessagesArriveWhole() throws Exception {
        LiteHost a = host();
        LiteHost b = host();
        b.handlers.put("/echo/1.0.0", recorder("echo"));
        // Registered on a: the "na open" awaited below can only come from this handler, so it
        // fires when b's answer to the unknown protocol line reaches a.
        a.handlers.put("na", recorder("na"));
        ClientConnection connection = a.dial(b.localAddress.get(), "libp2p", 5000);
        // The protocol line and the first message go in one write: b must select /echo/1.0.0 and
        // then pass "hello" to that same handler.
        a.openStream(connection).write(concat(ErrorFrames.encodeProtocol("/echo/1.0.0"), ErrorFrames.encode("hello")), false);
        a.openStream(connection).write(ErrorFrames.encodeProtocol("/unknown/1.0.0"), false);
        await(() -> seen.containsAll(List.of("echo open", "/echo/1.0.0 hello", "na open")));

        // messages written at once: the first frame (1198 bytes) ends inside the 7th message's length prefix
        byte[] many = ErrorFrames.encodeProtocol("/echo/1.0.0");
        List<String> expected = new ArrayList<>(List.of("echo open"));
        for (int i = 0; i < 10; i++) {
            // Padding to 191 digits gives every message the same length above 127, so each length
            // prefix takes two bytes and the cut described above falls between them.
            many = concat(many, ErrorFrames.encode(String.format("%0191d", i)));
            expected.add("/echo/1.0.0 " + String.format("%0191d", i));
        }
        seen.clear();
        a.openStream(connection).write(many, false);
        // Eleven entries are the open plus ten messages; the assertEquals below also checks that
        // they arrived in write order despite the cut.
        await(() -> seen.size() == 11);
        assertEquals(expected, seen);

        // a message split across chunks reaches the handler whole; FIN, error and reset reach the sink
        List<String> events = new CopyOnWriteArrayList<>();
        StreamEventSink sink = new StreamEventSink() {
            public void onReset() { events.add("reset"); }
            public void onError(Throwable error) { events.add("error"); }
            public void onFinished(QuicStream stream) { events.add("fin"); }
        };
        QuicStream stream = a.openStream(connection);
        byte[] bytes = concat(ErrorFrames.encodeProtocol("/echo/1.0.0"), ErrorFrames.encode("split message"));
        // A consumer built by hand over b's parser state skips the network, so the test decides
        // exactly where the bytes are cut.
        StreamDataConsumer consumer = new StreamDataConsumer(sink, new LengthPrefixedReader(new ParserState(b)));
        // All but the last 5 bytes: the message body is still incomplete, so the handler must not
        // have been called yet.
        consumer.accept(new StreamChunk(stream, Arrays.copyOf(bytes, bytes.length - 5), false, false));
        assertFalse(seen.contains("/echo/1.0.0 split message"));
        // The remaining 5 bytes, with the FIN flag set, complete the message and make the sink
        // record "fin".
        consumer.accept(new StreamChunk(stream, Arrays.copyOfRange(bytes, bytes.length - 5, bytes.length), true, false));
        assertTrue(seen.contains("/echo/1.0.0 split message"));
        // A single 0 byte, a zero length prefix, makes the sink report the first "error".
        new StreamDataConsumer(sink, new LengthPrefixedReader(new ParserState(b))).accept(new StreamChunk(stream, new byte[]{0}, false, false));
        // a length of 2^30 is refused before anything is allocated for it
        new StreamDataConsumer(sink, new LengthPrefixedReader(new ParserState(b))).accept(new StreamChunk(stream, new byte[]{-128, -128, -128, -128, 4}, false, false));
        // The reset reaches the sink through a chunk carrying StreamEvent.RESET.
        new StreamDataConsumer(sink, new LengthPrefixedReader(new ParserState(b))).accept(new StreamChunk(stream, StreamEvent.RESET, false, true));
        assertEquals(List.of("fin", "error", "error", "reset"), events);
        // The failures fed above also left a's stream object marked aborted.
        assertTrue(stream.aborted.get());
    }

    @Test
    void liteRequestReachesItsHandlerAndMalformedOneAborts() throws Exception {
        LiteHost a = host();
        LiteHost b = host();
        b.handlers.put("/lite/swap/1.0.0", (protocol, stream, data) -> stream.write(("re " + new String(data)).getBytes(), true));
        ClientConnection lite = a.dial(b.localAddress.get(), "lite", 5000);
        // The echoed reply shows that the request reached the handler for /lite/swap/1.0.0,
        // although the call names no protocol.
        assertEquals("re hello", new String(LiteHost.request(lite, "hello".getBytes(), 5)));

        QuicStream bad = lite.createStream(true, null);
        // Tag 0x0a opens field 1 with a declared length of 5, but only one byte follows, so b
        // cannot parse the request.
        bad.write(new byte[]{0x0a, 0x05, 0x61}, true);
        // peerStream stays null until b has seen the stream, hence the null check before aborted
        // is read.
        await(() -> peerStream(b, bad.streamId) != null && peerStream(b, bad.streamId).aborted.get());
    }

    @Test
    void holePunchingEndsInDirectConnection() throws Exception {
        LiteHost a = host();
        LiteHost b = host();
        a.handlers.put("/libp2p/dcutr", new HolePunchHandler(a));
        b.handlers.put("/libp2p/dcutr", new Dcutr(b));
        // The connection named relayed is dialled straight to b's address; the punch must then add
        // a second connection.
        QuicSenderBase relayed = a.dial(b.localAddress.get(), "libp2p", 5000);
        a.handlers.get("/libp2p/dcutr").sendConnect(a.openStream(relayed));
        // Index 1 is the connection the hole punch added; it must also have finished connecting.
        await(() -> a.connections.size() == 2 && a.connections.get(1).isConnected());
        // Its remote address must be b's listening address.
        assertEquals(b.localAddress.get().address, a.connections.get(1).remoteAddress);
    }

    @Test
    void wrongReplyStopsBeforeSync() throws Exception {
        LiteHost a = host();
        a.handlers.put("/libp2p/dcutr", new HolePunchHandler(a));
        // An IPv6 loopback address while the hosts listen on IPv4; it is the only observed address
        // in every reply.
        byte[] ip6 = new core.Multiaddr(null, new InetSocketAddress("::1", 4001)).bytes;
        for (HolePunchType type : HolePunchType.values()) {
            LiteHost c = host();
            c.handlers.put("/libp2p/dcutr", new StreamHandler() {
                public void onOpen(QuicStream stream) {
                    // Sending the protocol line back accepts a's selection of /libp2p/dcutr on
                    // this stream.
                    stream.write(ErrorFrames.encodeProtocol("/libp2p/dcutr"), false);
                }

                public void onMessage(String protocol, QuicStream stream, byte[] data) throws Exception {
                    // Records the type of each message a sends; a second entry in one round would
                    // mean a went on after the bad reply.
                    seen.add(Holepunch$HolePunch.parseFrom(data).getType().name());
                    MessageBuilder builder = Holepunch$HolePunch.newBuilder();
                    builder.ensureMutable();
                    // SYNC is the wrong type; CONNECT carries only an address of another kind
                    Holepunch$HolePunch.setTypeOf((Holepunch$HolePunch) builder.message, type);
                    Holepunch$HolePunch.addObsAddrTo((Holepunch$HolePunch) builder.message, ByteString.copyFrom(ip6));
                    stream.write(ErrorFrames.encodeMessage(builder.build()), false);
                }
            });
            QuicStream stream = a.openStream(a.dial(c.localAddress.get(), "libp2p", 5000));
            a.handlers.get("/libp2p/dcutr").sendConnect(stream);
            // a aborts its stream on the bad reply; the 100 ms pause lets any late connection
            // attempt appear before the next round and the final count.
            await(() -> stream.aborted.get());
            Thread.sleep(100);
        }
        // Only the CONNECT opening each round is recorded, so no SYNC followed either reply.
        assertEquals(List.of("CONNECT", "CONNECT"), seen);
        // Only the dialled connections exist; neither reply led a to open a direct one.
        assertEquals(2, a.connections.size());
    }
}
