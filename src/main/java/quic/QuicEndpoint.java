/*
 * Binds a UDP socket, loads a certificate and EC private key from classpath PEM resources, and
 * starts a receive thread that passes datagrams through a PacketHandler to a DatagramRouter built
 * on this endpoint, so a constructed endpoint is already receiving. dial makes a ClientConnection
 * on it and blocks in connect up to the timeout; close stops the receiver and releases the socket.
 */
package quic;

import app.quic.ClientConnection;
import app.quic.DatagramRouter;
import app.quic.PacketHandler;
import app.quic.QuicStream;
import app.quic.StreamChunk;
import app.quic.UdpReceiver;
import app.util.Identifier;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A UDP socket with its receive loop, the connections behind it and the certificate they present.
 */
public final class QuicEndpoint {
    public final DatagramSocket socket;
    public final boolean server;
    public final Identifier datagramHandler;
    public final X509Certificate certificate;
    public final PrivateKey privateKey;
    public final DatagramRouter router;
    public final UdpReceiver receiver;
    // makes the data consumer of each stream a peer opens, on every connection of this endpoint
    public volatile Function<QuicStream, Consumer<StreamChunk>> dataConsumerFactory;

    public QuicEndpoint(InetSocketAddress address, boolean server, Identifier datagramHandler)
            throws IOException, GeneralSecurityException {
        this.server = server;
        this.datagramHandler = datagramHandler;
        // Client and server endpoints load the same two resources; the server flag plays no part
        // in choosing them.
        try (InputStream cert = QuicEndpoint.class.getResourceAsStream("/server-cert.pem");
             InputStream key = QuicEndpoint.class.getResourceAsStream("/server-key.pem")) {
            this.certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(cert);
            // Strips every -----...----- marker and all whitespace, leaving the base64 of the
            // key's DER, which PKCS8EncodedKeySpec requires to be PKCS#8.
            String pem = new String(key.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("-----[^-]+-----|\\s", "");
            this.privateKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
        // The socket is bound only after the key material loads, so a loading failure leaves no
        // port taken.
        this.socket = new DatagramSocket(address);
        this.router = new DatagramRouter(this);
        this.receiver = new UdpReceiver(socket, new PacketHandler(router), e -> { });
        // Set before start(): start() happens-before the new thread's actions, so the thread sees
        // true from its start.
        receiver.running = true;
        receiver.thread.start();
    }

    public ClientConnection dial(InetSocketAddress address, String name, long timeoutMillis) throws Exception {
        ClientConnection connection = new ClientConnection(this, address, name);
        connection.connect(timeoutMillis);
        return connection;
    }

    public void close() {
        receiver.running = false;
        socket.close();
    }
}
