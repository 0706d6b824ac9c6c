/*
 * Runs streams over real loopback connections, with both endpoints' consumer factories appending
 * every chunk of any peer-opened stream to one shared list and a ClientConnection subclass
 * recording each frame the client receives. The tests cover a transfer larger than the initial
 * flow-control windows, "lite" streams delivered whole at FIN, reassembly of overlapping
 * out-of-order frames, a failing consumer, and STOP_SENDING, MAX_STREAMS and blocked-stream
 * handling.
 */
package app.quic;

import static app.quic.ConnectionTest.await;
import static org.junit.jupiter.api.Assertions.*;

import app.util.Identifier;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import quic.QuicEndpoint;

class StreamTest {
    QuicEndpoint server;
    QuicEndpoint client;
    /**
     * Shared by both endpoints and all streams; tests tell chunks apart by count or by stream id.
     */
    final List<StreamChunk> chunks = new CopyOnWriteArrayList<>();
    final List<FrameContent> seen = new CopyOnWriteArrayList<>();

    @BeforeEach
    void open() throws Exception {
        server = new QuicEndpoint(new InetSocketAddress("127.0.0.1", 0), true, new Identifier(10));
        client = new QuicEndpoint(new InetSocketAddress("127.0.0.1", 0), false, new Identifier(10));
        // Assigned after the receiver is already running; the field is volatile and no stream
        // opens before dial.
        server.dataConsumerFactory = stream -> chunks::add;
        client.dataConsumerFactory = stream -> chunks::add;
    }

    @AfterEach
    void close() {
        client.close();
        server.close();
    }

    ClientConnection dial(String name) throws Exception {
        ClientConnection c = new ClientConnection(client, (InetSocketAddress) server.socket.getLocalSocketAddress(), name) {
            @Override
            public void onPacketReceived(long now, Packet packet) throws ConnectionError {
                seen.addAll(List.of(packet.getFrames()));
                super.onPacketReceived(now, packet);
            }
        };
        c.connect(5000);
        return c;
    }

    QuicSenderBase peer(ClientConnection c) {
        return server.router.connections.get(DatagramRouter.key(c.getDestinationId()));
    }

    @Test
    void streamCarriesMoreThanBothWindowsInOrder() throws Exception {
        ClientConnection c = dial("p2p");
        // 1 MiB plus 100000 bytes: passing it needs the connection limit the server advertises to
        // grow past 1 << 20, as the last assertion checks.
        byte[] data = new byte[(1 << 20) + 100_000];
        new Random(1).nextBytes(data);
        c.createStream(true, null).write(data, true);
        // Done once the latest chunk carries FIN; concatenated, the chunks must give the input
        // back byte for byte.
        await(() -> !chunks.isEmpty() && chunks.get(chunks.size() - 1).fin());
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (StreamChunk chunk : chunks) {
            received.write(chunk.data());
        }
        assertArrayEquals(data, received.toByteArray());
        assertTrue(c.peerMaxData > 1 << 20);
    }

    @Test
    void liteAssemblesAtFinAndSendAndWaitTimesOut() throws Exception {
        ClientConnection c = dial("lite");
        QuicStream stream = c.createStream(true, null);
        stream.write(new byte[3000], false);
        stream.write(new byte[]{1}, true);
        // With the name "lite" the server holds data until FIN: 3000 bytes and then 1 byte arrive
        // as one 3001-byte chunk.
        await(() -> chunks.size() == 1);
        assertTrue(chunks.get(0).fin() && chunks.get(0).data().length == 3001 && chunks.get(0).data()[3000] == 1);
        // an empty write ends a stream whose data has all arrived
        QuicStream emptyFin = c.createStream(true, null);
        emptyFin.write(new byte[3000], false);
        // Waits until the server has read all 3000 bytes, so the FIN comes on its own, with no
        // data.
        await(() -> peer(c).streams.containsKey(emptyFin.streamId) && peer(c).streams.get(emptyFin.streamId).readOffset == 3000);
        emptyFin.write(new byte[0], true);
        await(() -> chunks.size() == 2);
        assertTrue(chunks.get(1).fin() && chunks.get(1).data().length == 3000);

        server.close();
        QuicStream silent = c.createStream(true, null);
        // With the server closed nothing comes back, and the timeout also aborts the stream.
        assertThrows(TimeoutException.class, () -> silent.sendAndWait(1, new byte[100_000]));
        assertTrue(silent.aborted.get() && silent.flow.limit == -1);
    }

    @Test
    void overlappingFramesArriveOnceAndAFailingConsumerAborts() throws Exception {
        ClientConnection c = dial("p2p");
        // The client's own stream gets a consumer here, and deliverChunk is fed frames directly as
        // if they had arrived.
        QuicStream stream = c.createStream(true, s -> chunks::add);
        byte[] data = "0123456789".getBytes();
        // (3..8) and (1..2) wait for offset 0; (0..5) delivers both, (8..10) ends the stream
        for (int[] f : new int[][]{{3, 5}, {1, 1}, {0, 5}, {8, 2}}) {
            stream.deliverChunk(new StreamFrame(stream.streamId, f[0] == 8, f[0], f[1], Arrays.copyOfRange(data, f[0], f[0] + f[1]), 0));
        }
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (StreamChunk chunk : chunks) {
            received.write(chunk.data());
        }
        // Overlapping bytes arrive once: the concatenation is exactly ten characters.
        assertEquals("0123456789", received.toString());
        // No pieces stay buffered after the last one is consumed.
        assertTrue(stream.finReceived && stream.receivedChunks.isEmpty());

        QuicStream failing = c.createStream(true, s -> chunk -> {
            throw new IllegalStateException();
        });
        failing.deliverChunk(new StreamFrame(failing.streamId, false, 0, 1, new byte[1], 0));
        // The consumer's exception does not leave deliverChunk; it aborts the stream instead.
        assertTrue(failing.aborted.get());
    }

    @Test
    void stopSendingResetMaxStreamsAndBlocked() throws Exception {
        ClientConnection c = dial("p2p");
        QuicSenderBase s = peer(c);
        QuicStream stream = c.createStream(true, null);
        stream.write(new byte[10], false);
        await(() -> chunks.size() == 1);
        // STOP_SENDING of stream 0, error 7: the client resets the stream, the server's consumer sees it
        s.sendFrame(EncryptionLevel.App, new Frame(FrameType.MaxStreamDataFrame, new byte[]{5, 0, 7}), PacketConstants.ignoreLoss);
        s.signalWaiters();
        // The client's first bidirectional stream has id 0 on both sides.
        await(() -> chunks.size() == 2 && s.streams.get(0).aborted.get());
        assertTrue(chunks.get(1).reset() && stream.aborted.get());

        // the stream the client opened raised its limit by one: MAX_STREAMS 101 gives a permit back
        await(() -> c.peerBidiLimit.get() == 101);
        // Trace: 100 permits, one taken by the stream gives 99, the raised limit returns one: 100.
        assertEquals(100, c.bidiSemaphore.availablePermits());

        // Set before the server opens the stream; its 5000-byte write then stops after 1000 bytes
        // and the client hears STREAM_DATA_BLOCKED for stream 1, the id of a server-opened
        // bidirectional stream.
        s.initialMaxStreamDataBidiLocal = 1000;
        QuicStream blocked = s.createStream(true, null);
        blocked.write(new byte[5000], true);
        await(() -> seen.stream().anyMatch(f -> f instanceof StreamDataBlockedFrame b && b.streamId == 1)
                && chunks.stream().filter(ch -> ch.stream().streamId == 1).mapToInt(ch -> ch.data().length).sum() == 1000);
    }
}
