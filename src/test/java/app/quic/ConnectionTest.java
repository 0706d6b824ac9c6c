package app.quic;

import static org.junit.jupiter.api.Assertions.*;

import app.util.Identifier;
import java.net.InetSocketAddress;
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

    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void handshakeOnLoopback() throws Exception {
        ClientConnection c = client.dial((InetSocketAddress) server.socket.getLocalSocketAddress(), "lite", 3000);
        QuicSenderBase s = server.receiver2.connections.get(UdpReceiver2.key(c.getDestinationId()));
        await(() -> {
            c.sendFrame(EncryptionLevel.App, Frame.PING, PacketConstants.handshakeSpace);
            s.sendFrame(EncryptionLevel.App, Frame.PING, PacketConstants.handshakeSpace);
            return c.smoothedRttMillis.get() != -1 && s.smoothedRttMillis.get() != -1
                    && c.senderState.get() == SenderState.Confirmed;
        });
        assertTrue(c.isConnected() && s.isConnected());
        assertEquals("lite", s.getLocalName());
        for (QuicSenderBase q : new QuicSenderBase[]{c, s}) {
            assertTrue(q.isDiscarded(EncryptionLevel.Initial) && q.isDiscarded(EncryptionLevel.Handshake));
        }
        await(() -> c.spaces[2].sentPackets.isEmpty() && s.spaces[2].sentPackets.isEmpty());
    }
}
