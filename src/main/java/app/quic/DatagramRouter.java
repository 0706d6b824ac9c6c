/*
 * Routes each received UDP datagram to a connection by its destination connection id, looked up as
 * a hex string in a shared concurrent map. processPacket copies the datagram's bytes and reads the
 * id from a long or short header. On a server endpoint, a long-header datagram of at least 1200
 * bytes with an unknown id creates and registers a new ServerConnection. A datagram that still
 * matches no connection is dropped without a reply.
 */
package app.quic;

import quic.QuicEndpoint;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands each datagram to the connection its destination id names; on a server endpoint a new
 * Initial packet makes a new connection.
 */
public final class DatagramRouter {
    public final QuicEndpoint endpoint;
    public final Map<String, QuicSenderBase> connections = new ConcurrentHashMap<>();

    public DatagramRouter(QuicEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Hex strings serve as map keys because byte arrays compare by identity, so two arrays holding
     * the same id would not find each other.
     */
    public static String key(byte[] connectionId) {
        return HexFormat.of().formatHex(connectionId);
    }

    public static void processPacket(DatagramRouter router, long now, DatagramPacket datagram) {
        // Only the received range is copied, so the parsed bytes do not depend on the receive
        // buffer being left alone afterwards.
        byte[] data = Arrays.copyOfRange(datagram.getData(), datagram.getOffset(), datagram.getOffset() + datagram.getLength());
        boolean longHeader = (data[0] & 0x80) != 0;
        // A long header gives the id length at byte 5 and the id from byte 6. A short header
        // carries no length, so an 8-byte id at bytes 1 to 8 is assumed.
        byte[] dcid = longHeader ? Arrays.copyOfRange(data, 6, 6 + data[5]) : Arrays.copyOfRange(data, 1, 9);
        QuicSenderBase connection = router.connections.get(key(dcid));
        // a client's first datagram fills at least 1200 bytes (RFC 9000 §14.1)
        if (connection == null && longHeader && router.endpoint.server && data.length >= 1200) {
            // The source id length byte follows the destination id: with an 8-byte dcid it sits at
            // 14 and the source id starts at 15.
            int scidStart = 7 + dcid.length;
            byte[] scid = Arrays.copyOfRange(data, scidStart, scidStart + data[scidStart - 1]);
            Perspective version = new Perspective(ByteBuffer.wrap(data, 1, 4).getInt());
            connection = new ServerConnection(router.endpoint, (InetSocketAddress) datagram.getSocketAddress(), version, dcid, scid);
            // The connection is stored under both the client-chosen id and its own source id, so
            // later packets addressed to either one reach it.
            router.connections.put(key(dcid), connection);
            router.connections.put(key(connection.getSourceId()), connection);
        }
        if (connection != null) {
            connection.receiveDatagram(now, ByteBuffer.wrap(data));
        }
    }
}
