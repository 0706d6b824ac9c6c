/*
 * Server end of a QUIC connection. It builds a TLS server engine from the endpoint's certificate
 * and key, starts the sender thread and receives the engine's callbacks. During the handshake it
 * takes the application protocol from the client's ALPN list and adds its own ALPN and transport
 * parameter extensions. Each TLS message goes to its own crypto stream, and the Initial and
 * Handshake spaces are dropped as the handshake moves on.
 */
package app.quic;

import quic.QuicEndpoint;
import tech.kwik.agent15.TlsConstants.CipherSuite;
import tech.kwik.agent15.TlsConstants.SignatureScheme;
import tech.kwik.agent15.TlsProtocolException;
import tech.kwik.agent15.alert.NoApplicationProtocolAlert;
import tech.kwik.agent15.engine.CertificateWithPrivateKey;
import tech.kwik.agent15.engine.ServerMessageSender;
import tech.kwik.agent15.engine.TlsServerEngine;
import tech.kwik.agent15.engine.impl.TlsServerEngineImpl;
import tech.kwik.agent15.engine.impl.TlsSessionRegistryImpl;
import tech.kwik.agent15.extension.ApplicationLayerProtocolNegotiationExtension;
import tech.kwik.agent15.extension.Extension;
import tech.kwik.agent15.handshake.EncryptedExtensions;
import tech.kwik.agent15.handshake.NewSessionTicketMessage;
import tech.kwik.agent15.handshake.ServerHello;
import tls.TransportParams;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/**
 * The accepting side, made by the endpoint for a new Initial packet. Its local name is the
 * protocol the client offers first.
 */
public class ServerConnection extends HandshakeConnection implements ServerMessageSender {

    public ServerConnection(QuicEndpoint endpoint, InetSocketAddress remoteAddress, Perspective version,
                            byte[] originalId, byte[] clientId) {
        // The base class gets the client id before the original id, the reverse of this
        // constructor's parameter order.
        super(version, Role.Server, endpoint, remoteAddress, clientId, originalId);
        CertificateWithPrivateKey identity = new CertificateWithPrivateKey(endpoint.certificate, endpoint.privateKey);
        // Only signature schemes that SignatureFilter accepts for this certificate and key are
        // offered to the engine.
        List<SignatureScheme> schemes = Arrays.stream(SignatureScheme.values()).filter(new SignatureFilter(1, identity)).toList();
        TlsServerEngineImpl tls = new TlsServerEngineImpl(endpoint.certificate, endpoint.privateKey, schemes, this, this,
                new TlsSessionRegistryImpl());
        tls.addSupportedCiphers(List.of(CipherSuite.TLS_AES_128_GCM_SHA256));
        setEngine(tls);
        senderThread.start();
    }

    @Override
    public void extensionsReceived(List<Extension> extensions) throws TlsProtocolException {
        super.extensionsReceived(extensions);
        for (Extension e : extensions) {
            // Takes the first protocol of each non-empty ALPN extension, so if several are present
            // the last one wins.
            if (e instanceof ApplicationLayerProtocolNegotiationExtension alpn && !alpn.getProtocols().isEmpty()) {
                localName = alpn.getProtocols().get(0);
            }
        }
        // With no usable ALPN, the handshake fails with a no_application_protocol alert before any
        // server extension is added.
        if (localName == null) {
            throw new NoApplicationProtocolAlert();
        }
        ((TlsServerEngine) engine).addServerExtensions(new ApplicationLayerProtocolNegotiationExtension(localName));
        ((TlsServerEngine) engine).addServerExtensions(new TransportParams(this));
    }

    @Override
    public void send(ServerHello message) {
        cryptoStreams[0].send(message);
    }

    @Override
    public void send(EncryptedExtensions message) {
        cryptoStreams[1].send(message);
    }

    @Override
    public void send(NewSessionTicketMessage message) {
        cryptoStreams[2].send(message);
    }

    /**
     * The handshake is confirmed: HANDSHAKE_DONE goes to the client (sent again if lost) and the
     * Handshake space is dropped.
     */
    @Override
    public void handshakeFinished() {
        super.handshakeFinished();
        // HANDSHAKE_DONE is the single byte 0x1e, sent in the App space; its PacketCallback over
        // crypto stream 2 handles the frame if its packet is lost.
        sendFrame(EncryptionLevel.App, new Frame(FrameType.HandshakeDoneFrame, new byte[]{0x1e}), new PacketCallback(cryptoStreams[2], 0));
        discardSpace(EncryptionLevel.Handshake);
        // senderState advances through HandshakeStateTransition, and signalWaiters then wakes
        // threads waiting on the connection state.
        senderState.updateAndGet(new HandshakeStateTransition(0));
        signalWaiters();
    }

    /**
     * Left empty: on the server, completion is handled in handshakeFinished.
     */
    @Override
    public void onHandshakeDone() {
    }

    /**
     * The first Handshake packet of the client ends the Initial space.
     */
    @Override
    public void onPacketReceived(long now, Packet packet) throws ConnectionError {
        // The isDiscarded check makes the discard happen once; every packet, of any level, then
        // goes to handleFrames.
        if (packet.getLevel() == EncryptionLevel.Handshake && !isDiscarded(EncryptionLevel.Initial)) {
            discardSpace(EncryptionLevel.Initial);
        }
        handleFrames(now, packet);
    }
}
