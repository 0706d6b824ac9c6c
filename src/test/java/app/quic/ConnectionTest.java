/*
 * Runs real handshakes between two QuicEndpoints bound to ephemeral loopback ports, fresh for each
 * test and closed after it. The tests find the server's side of a connection in its router by the
 * client's destination id, poll with await, and check a completed handshake, an answered path
 * challenge, ACK delays, a drained close, recovery from a lost first datagram and a dial that
 * times out.
 */
package app.quic;

import static org.junit.jupiter.api.Assertions.*;

import app.util.Identifier;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import quic.QuicEndpoint;

class ConnectionTest {
    QuicEndpoint server;
    QuicEndpoint client;

    @BeforeEach
    void open() throws Exception {
        server = new QuicEndpoint(new InetSocketAddress("127.0.0.1", 0), true, new Identifier(10));
        client = new QuicEndpoint(new InetSocketAddress("127.0.0.1", 0), false, new Identifier(10));
    }

    @AfterEach
    void close() {
        client.close();
        server.close();
    }

    /**
     * Polls up to 3000 times with 2 ms sleeps, so at least 6 s, then asserts by calling the
     * condition once more; a condition that sends runs that extra time too.
     */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(2);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void handshakeOnLoopback() throws Exception {
        ClientConnection c = client.dial((InetSocketAddress) server.socket.getLocalSocketAddress(), "lite", 5000);
        // The server's connection is keyed in its router by DatagramRouter.key of the client's
        // destination id.
        QuicSenderBase s = server.router.connections.get(DatagramRouter.key(c.getDestinationId()));
        // Each poll sends a PING both ways so both sides get packets acknowledged to sample RTT
        // from, until both leave -1.
        await(() -> {
            c.sendFrame(EncryptionLevel.App, Frame.PING, PacketConstants.ignoreLoss);
            s.sendFrame(EncryptionLevel.App, Frame.PING, PacketConstants.ignoreLoss);
            return c.smoothedRttMillis.get() != -1 && s.smoothedRttMillis.get() != -1
                    && c.senderState.get() == SenderState.Confirmed;
        });
        assertTrue(c.isConnected() && s.isConnected());
        assertEquals("lite", s.getLocalName());
        for (QuicSenderBase q : new QuicSenderBase[]{c, s}) {
            assertTrue(q.isDiscarded(EncryptionLevel.Initial) && q.isDiscarded(EncryptionLevel.Handshake));
        }
        // Waits until neither side has sent packets left on record in spaces[2].
        await(() -> c.spaces[2].sentPackets.isEmpty() && s.spaces[2].sentPackets.isEmpty());
    }

    @Test
    void closeDrainsPeerAndPathChallengeIsAnswered() throws Exception {
        List<byte[]> responses = new CopyOnWriteArrayList<>();
        List<Integer> ackDelays = new CopyOnWriteArrayList<>();
        // Wraps packet handling to record PATH_RESPONSE data and App-level ACK delays before the
        // normal processing.
        ClientConnection c = new ClientConnection(client, (InetSocketAddress) server.socket.getLocalSocketAddress(), "p2p") {
            @Override
            public void onPacketReceived(long now, Packet packet) throws ConnectionError {
                for (FrameContent f : packet.getFrames()) {
                    if (f instanceof PathResponseFrame r) {
                        responses.add(r.data);
                    }
                    if (f instanceof AckFrame a && packet.getLevel() == EncryptionLevel.App) {
                        ackDelays.add(a.ackDelay);
                    }
                }
                super.onPacketReceived(now, packet);
            }
        };
        c.connect(5000);
        QuicSenderBase s = server.router.connections.get(DatagramRouter.key(c.getDestinationId()));
        // The frame's bytes start with the type byte, so the eight bytes echoed back are
        // challenge[1..8].
        byte[] challenge = {0x1a, 1, 2, 3, 4, 5, 6, 7, 8};
        c.sendFrame(EncryptionLevel.App, new Frame(FrameType.PathChallengeFrame, challenge), PacketConstants.ignoreLoss);
        c.signalWaiters();
        await(() -> responses.size() == 1);
        assertArrayEquals(java.util.Arrays.copyOfRange(challenge, 1, 9), responses.get(0));
        // an ACK that the server held for a while says so in its delay
        ackDelays.clear();
        // Client, client, server, each after 50 ms: the server's PING can carry its pending ACK of
        // the client's PINGs, held about 50 ms, so some App ACK reports a delay above zero.
        for (QuicSenderBase q : new QuicSenderBase[]{c, c, s}) {
            Thread.sleep(50);
            q.sendFrame(EncryptionLevel.App, Frame.PING, PacketConstants.ignoreLoss);
            q.signalWaiters();
        }
        await(() -> ackDelays.stream().anyMatch(d -> d > 0));

        c.closeWithNoError();
        // The peer passes through Draining before both ends reach Closed.
        await(() -> s.state.get() == ConnectionState.Draining);
        await(() -> s.state.get() == ConnectionState.Closed && c.state.get() == ConnectionState.Closed);
    }

    @Test
    void framesOfLostPacketAreSentAgain() throws Exception {
        SocketAddress serverAddress = server.socket.getLocalSocketAddress();
        DatagramSocket relay = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        // Forwards datagrams between client and server, dropping the very first one, and stops
        // when the closed socket makes receive throw.
        Thread thread = new Thread(() -> {
            SocketAddress clientAddress = null;
            for (int n = 0; !relay.isClosed(); n++) {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
                    relay.receive(p);
                    boolean fromServer = p.getSocketAddress().equals(serverAddress);
                    // Server replies can only follow a forwarded client datagram, so clientAddress
                    // is set before it is used.
                    clientAddress = fromServer ? clientAddress : p.getSocketAddress();
                    // the client's first datagram, its ClientHello, is lost
                    if (n > 0) {
                        p.setSocketAddress(fromServer ? clientAddress : serverAddress);
                        relay.send(p);
                    }
                } catch (Exception e) {
                    return;
                }
            }
        });
        thread.start();
        InetSocketAddress relayAddress = (InetSocketAddress) relay.getLocalSocketAddress();
        try {
            // Succeeds only if the client sends its first flight again after the drop.
            ClientConnection c = client.dial(relayAddress, "lite", 5000);
            assertTrue(c.isConnected());
        } finally {
            relay.close();
        }
        // nobody answers at the relay's port now: the dial fails and its connection is shut down
        ClientConnection silent = new ClientConnection(client, relayAddress, "lite");
        assertThrows(TimeoutException.class, () -> silent.connect(500));
        // A timed-out connect leaves the connection Closed rather than half open.
        assertEquals(ConnectionState.Closed, silent.state.get());
    }
}
