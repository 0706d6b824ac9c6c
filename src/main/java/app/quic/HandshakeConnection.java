/*
 * Connects the TLS engine to the QUIC connection. The constructor installs the Initial keys,
 * handshakeSecretsKnown installs the Handshake keys, handshakeFinished installs the application
 * keys and marks the connection Connected, and extensionsReceived applies the peer's transport
 * parameters. The send overloads put TLS messages on the Handshake-level crypto stream. Local ids
 * are random; remote ids start from the holder and grow through NEW_CONNECTION_ID frames, whose
 * reset tokens let an undecryptable datagram end the connection. setEngine must run before the
 * secret callbacks, which read the engine.
 */
package app.quic;

import app.params.RemoteParameters;
import quic.QuicEndpoint;
import tech.kwik.agent15.TlsProtocolException;
import tech.kwik.agent15.engine.TlsEngine;
import tech.kwik.agent15.engine.TlsStatusEventHandler;
import tech.kwik.agent15.extension.Extension;
import tech.kwik.agent15.extension.UnknownExtension;
import tech.kwik.agent15.handshake.CertificateMessage;
import tech.kwik.agent15.handshake.CertificateVerifyMessage;
import tech.kwik.agent15.handshake.FinishedMessage;
import tech.kwik.agent15.NewSessionTicket;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * What the client and server connections share: connection ids, the TLS engine's key schedule and
 * the peer's transport parameters.
 */
public abstract class HandshakeConnection extends QuicSenderBase implements TlsStatusEventHandler {
    public final QuicEndpoint endpoint;
    public final RandomConnectionId local = new RandomConnectionId();
    public final ConnectionHolder remote;
    public volatile TlsEngine engine;
    public volatile RemoteParameters peerParameters;

    public HandshakeConnection(Perspective version, Role role, QuicEndpoint endpoint, InetSocketAddress remoteAddress,
                               byte[] remoteId, byte[] initialId) {
        super(version, role, 1L << 20, 8, endpoint.datagramHandler, endpoint.socket, remoteAddress);
        this.endpoint = endpoint;
        this.remote = new ConnectionHolder(remoteId);
        // Both directions' Initial keys derive from the same initialId, so client and server
        // compute matching Initial keys without any exchange.
        clientInitialKeys.set(CryptoKeys.initial(version, initialId, Role.Client));
        serverInitialKeys.set(CryptoKeys.initial(version, initialId, Role.Server));
    }

    public final void setEngine(TlsEngine engine) {
        this.engine = engine;
        // Every crypto stream is given the same engine as the connection.
        for (CryptoStream stream : cryptoStreams) {
            stream.engine = engine;
        }
    }

    // the Handshake-level messages of both sides (ClientMessageSender, ServerMessageSender)
    public void send(FinishedMessage message) {
        // Index 1 is the Handshake level's ordinal.
        cryptoStreams[1].send(message);
    }

    public void send(CertificateMessage message) {
        cryptoStreams[1].send(message);
    }

    public void send(CertificateVerifyMessage message) {
        cryptoStreams[1].send(message);
    }

    @Override
    public void handleError(Throwable th) {
        // Any error reported by the TLS engine ends the connection.
        shutdown();
    }

    @Override
    public byte[] getSourceId() {
        return local.bytes();
    }

    @Override
    public byte[] getDestinationId() {
        return remote.bytes();
    }

    @Override
    public int getConnectionIdLength() {
        return connectionIdLength;
    }

    @Override
    public String getDescription() {
        return role + " " + localName + " " + remoteAddress;
    }

    @Override
    public RemoteParameters getPeerParameters() {
        return peerParameters;
    }

    @Override
    public void onNewConnectionId(ConnectionIdFrame f) {
        // Adds the frame's id, sequence and reset token only when no entry in remote.ids passes
        // PacketMatcher in mode 0 with that id.
        if (remote.ids.stream().noneMatch(new PacketMatcher(0, f.connectionId))) {
            remote.ids.add(new ConnectionIdInfo(f.sequence, f.connectionId, f.resetToken, 2));
        }
    }

    /**
     * RETIRE_CONNECTION_ID: retires the local id of that sequence number unless it is the one in use.
     */
    @Override
    public void onRetireConnectionId(MaxDataFrame f, Packet packet) {
        for (ConnectionIdInfo info : local.ids) {
            // f.limit carries the retired sequence number. A sequence that no local entry holds
            // changes nothing.
            if (info.sequence == f.limit && !new SignatureFilter(0, local).test(info)) {
                info.status = 3;
            }
        }
    }

    /**
     * A datagram that does not decrypt and ends with one of the peer's reset tokens is a stateless reset.
     */
    @Override
    public boolean shouldCloseOnLeftover(ByteBuffer data) {
        byte[] bytes = data.array();
        // For a datagram shorter than 16 bytes, the whole datagram is compared as the token.
        byte[] token = Arrays.copyOfRange(bytes, Math.max(0, data.limit() - 16), data.limit());
        return remote.ids.stream().anyMatch(new PacketMatcher(1, token));
    }

    @Override
    public void earlySecretsKnown() {
    }

    @Override
    public void handshakeSecretsKnown() {
        // Both directions' Handshake keys are stored before the sender state moves on.
        clientHandshakeKeys.set(CryptoKeys.fromSecret(perspective, engine.getClientHandshakeTrafficSecret()));
        serverHandshakeKeys.set(CryptoKeys.fromSecret(perspective, engine.getServerHandshakeTrafficSecret()));
        senderState.updateAndGet(new HandshakeStateTransition(2));
    }

    @Override
    public void handshakeFinished() {
        clientAppKeys.set(CryptoKeys.fromSecret(perspective, engine.getClientApplicationTrafficSecret()));
        serverAppKeys.set(CryptoKeys.fromSecret(perspective, engine.getServerApplicationTrafficSecret()));
        senderState.updateAndGet(new HandshakeStateTransition(1));
        // compareAndSet only moves a connection that is still Created, so a connection already in
        // another state keeps it.
        state.compareAndSet(ConnectionState.Created, ConnectionState.Connected);
    }

    @Override
    public void newSessionTicketReceived(NewSessionTicket ticket) {
    }

    /**
     * Takes the peer's transport parameters: its MAX_DATA, MAX_STREAMS, max_ack_delay,
     * ack_delay_exponent and idle timeout.
     */
    @Override
    public void extensionsReceived(List<Extension> extensions) throws TlsProtocolException {
        for (Extension e : extensions) {
            // 0x39 is the QUIC transport parameters TLS extension; if several are present, the
            // last one wins.
            if (e instanceof UnknownExtension u && u.getType() == 0x39) {
                peerParameters = new RemoteParameters(u.getData());
            }
        }
        RemoteParameters p = peerParameters;
        if (p == null) {
            // Without the peer's parameters the TLS handshake fails with a protocol error.
            throw new TlsProtocolException("missing transport parameters");
        }
        peerMaxData = p.get(0x04, 0);
        peerBidiLimit.set(p.get(0x08, 0));
        // One permit is released per stream the peer allows, so createStream blocks once that many
        // streams are open.
        bidiSemaphore.release((int) p.get(0x08, 0));
        peerUniLimit.set(p.get(0x09, 0));
        uniSemaphore.release((int) p.get(0x09, 0));
        // The defaults, 25 ms for max_ack_delay and 3 for ack_delay_exponent, apply when the peer
        // omits them.
        maxAckDelay = (int) p.get(0x0b, 25);
        connectionContext.set(new ConnectionContext((int) p.get(0x0a, 3)));
        armTimerMin(idleTimeout.get(), p.get(0x01, 0));
    }

    @Override
    public boolean isEarlyDataAccepted() {
        return false;
    }
}
