/*
 * Opens a QUIC connection as the client. The constructor configures the TLS engine with one cipher
 * suite, ALPN, transport parameters and a self-signature check; connect registers the connection,
 * starts the sender thread and the handshake, then polls until connected. Engine callbacks drive
 * the rest: the ClientHello goes out on the first crypto stream, handshake completion discards the
 * Initial space and onHandshakeDone the Handshake space.
 */
package app.quic;

import quic.QuicEndpoint;
import tech.kwik.agent15.TlsConstants.CipherSuite;
import tech.kwik.agent15.engine.ClientMessageSender;
import tech.kwik.agent15.engine.TlsClientEngine;
import tech.kwik.agent15.engine.TlsClientEngineFactory;
import tech.kwik.agent15.extension.ApplicationLayerProtocolNegotiationExtension;
import tech.kwik.agent15.handshake.ClientHello;
import tls.TransportParams;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.X509TrustManager;

/**
 * The dialing side. The peer's certificate is accepted when it is validly self-signed: peers are
 * known by their ids, not by a CA.
 */
public class ClientConnection extends HandshakeConnection implements ClientMessageSender {

    public ClientConnection(QuicEndpoint endpoint, InetSocketAddress remoteAddress, String name) {
        this(endpoint, remoteAddress, name, new RandomConnectionId().bytes());
    }

    private ClientConnection(QuicEndpoint endpoint, InetSocketAddress remoteAddress, String name, byte[] dcid) {
        // The one random id is passed twice, so both id arguments start out equal.
        super(new Perspective(1), Role.Client, endpoint, remoteAddress, dcid, dcid);
        this.localName = name;
        TlsClientEngine tls = TlsClientEngineFactory.createClientEngine(this, this);
        tls.addSupportedCiphers(List.of(CipherSuite.TLS_AES_128_GCM_SHA256));
        tls.setServerName(remoteAddress.getHostString());
        tls.add(new ApplicationLayerProtocolNegotiationExtension(name));
        tls.add(new TransportParams(this));
        tls.setTrustManager(new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    // Only the first certificate is checked, against its own public key; a failed
                    // signature becomes a CertificateException.
                    chain[0].verify(chain[0].getPublicKey());
                } catch (GeneralSecurityException e) {
                    throw new CertificateException(e);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        });
        // Every host name passes; only the self-signature check decides.
        tls.setHostnameVerifier((host, certificate) -> true);
        // Offers the endpoint's own certificate and key when the server requests a client
        // certificate.
        tls.setClientCertificateCallback(new CertificateChainFunction(endpoint.certificate, endpoint.privateKey));
        setEngine(tls);
    }

    /**
     * Starts the handshake and waits until it completes.
     */
    public void connect(long timeoutMillis) throws IOException, InterruptedException, TimeoutException {
        // Registered under its source id before anything is sent, so the server's first replies
        // can reach it.
        endpoint.router.connections.put(DatagramRouter.key(getSourceId()), this);
        senderThread.start();
        ((TlsClientEngine) engine).startHandshake();
        long deadline = System.currentTimeMillis() + timeoutMillis;
        // Polls every 5 ms; a terminal state or a passed deadline shuts down and throws, e.g.
        // timeout 3000 started at 1000 gives up after 4000.
        while (!isConnected()) {
            if (state.get().isTerminal() || System.currentTimeMillis() > deadline) {
                shutdown();
                throw new TimeoutException("handshake with " + remoteAddress + " not completed");
            }
            Thread.sleep(5);
        }
    }

    @Override
    public void send(ClientHello message) {
        cryptoStreams[0].send(message);
    }

    @Override
    public void handshakeFinished() {
        super.handshakeFinished();
        // The Initial space is discarded only after the superclass has done its own completion
        // work.
        discardSpace(EncryptionLevel.Initial);
    }

    @Override
    public void onHandshakeDone() {
        discardSpace(EncryptionLevel.Handshake);
        senderState.updateAndGet(new HandshakeStateTransition(0));
    }

    /**
     * The first long header packet of the server gives the id to send to from then on.
     */
    @Override
    public void onPacketReceived(long now, Packet packet) throws ConnectionError {
        // State 0 means the server's id is not learned yet: the first non-App packet puts its
        // source id into slot 0 with status 2, in use, and state 1 keeps later packets from
        // changing it.
        if (remote.state == 0 && packet.getLevel() != EncryptionLevel.App) {
            remote.ids.set(0, new ConnectionIdInfo(0, packet.getHeader().scid, null, 2));
            remote.state = 1;
        }
        handleFrames(now, packet);
    }
}
