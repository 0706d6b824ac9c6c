package host;

import app.codec.LengthPrefixedReader;
import app.host.ProtocolRouter;
import app.holepunch.UdpSession;
import app.quic.ClientConnection;
import app.quic.ParserState;
import app.quic.ProtoSelectConsumer;
import app.quic.QuicSenderBase;
import app.quic.QuicStream;
import app.quic.StreamChunk;
import app.quic.StreamDataConsumer;
import app.quic.StreamEventSink;
import app.util.Identifier;

import com.google.protobuf.ByteString;

import core.AddressKind;
import core.Multiaddr;
import core.PeerId;

import lite.pb.Lite$ProtoSelect;
import lite.pb.ProtoSelectBuilder;

import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import protocol.Host;

import quic.QuicEndpoint;

import tech.kwik.agent15.engine.TlsClientEngine;

/**
 * A node: its UDP endpoint, the protocol handlers of its streams, its local address and address kind.
 * It dials other nodes and opens streams on the connections.
 */
public final class LiteHost extends ProtocolRouter implements Host, StreamEventSink {
    public final UdpSession session;
    public final AtomicReference<Multiaddr> localAddress = new AtomicReference<>();
    public final List<ClientConnection> connections = new CopyOnWriteArrayList<>();
    private final AtomicReference<AddressKind> addressKind = new AtomicReference<>();

    public LiteHost(InetSocketAddress address) throws Exception {
        QuicEndpoint endpoint = new QuicEndpoint(address, true, new Identifier(10));
        PeerId self = PeerId.fromPublicKey(endpoint.certificate.getPublicKey());
        Multiaddr local = new Multiaddr(self, new InetSocketAddress(address.getAddress(), endpoint.socket.getLocalPort()));
        localAddress.set(local);
        addressKind.set(local.kind());
        session = new UdpSession(() -> self, local, endpoint.socket, endpoint);
        endpoint.dataConsumerFactory = this::dataConsumer;
        // the dialer's header line and a refused protocol open nothing and are not answered
        handlers.put("/multistream/1.0.0", (protocol, stream, data) -> { });
        handlers.put("na", (protocol, stream, data) -> { });
    }

    public AtomicReference<AddressKind> addressKind() {
        return addressKind;
    }

    public ClientConnection dial(Multiaddr address, String name, long timeoutMillis) throws Exception {
        ClientConnection connection = session.endpoint.dial(address.address, name, timeoutMillis);
        connections.add(connection);
        return connection;
    }

    public QuicStream openStream(QuicSenderBase connection) throws InterruptedException {
        return connection.createStream(true, this::dataConsumer);
    }

    // Sends a ProtoSelect request of the default protocol on a "lite" connection and returns the reply.
    public static byte[] request(QuicSenderBase connection, byte[] data, int timeoutSeconds) throws Exception {
        QuicStream stream = connection.createStream(true, null);
        ProtoSelectBuilder builder = Lite$ProtoSelect.newBuilder();
        builder.ensureMutable();
        Lite$ProtoSelect.applyDefaultProtocol((Lite$ProtoSelect) builder.message);
        Lite$ProtoSelect.applyData((Lite$ProtoSelect) builder.message, ByteString.copyFrom(data));
        stream.sendAndWait(timeoutSeconds, builder.build().toByteArray());
        // with no data consumer, a lite stream counts finishLatch down once the whole reply is in
        if (!stream.finishLatch.await(timeoutSeconds, TimeUnit.SECONDS) || stream.aborted.get()) {
            stream.abort();
            throw new TimeoutException("no reply within " + timeoutSeconds + " s");
        }
        return stream.assembled.toByteArray();
    }

    // Lite connections carry one ProtoSelect request a stream; others length-prefixed protocol lines and messages.
    private Consumer<StreamChunk> dataConsumer(QuicStream stream) {
        if (stream.connection instanceof ClientConnection client) {
            List<X509Certificate> chain = ((TlsClientEngine) client.engine).getServerCertificateChain();
            stream.attributes.put("PEER", PeerId.fromPublicKey(chain.get(0).getPublicKey()));
        }
        if (stream.lite) {
            return new ProtoSelectConsumer(this);
        }
        return new StreamDataConsumer(this, new LengthPrefixedReader(new ParserState(this)));
    }

    // A stream that fails is already aborted by its consumer; a reset or finished one needs nothing more.
    @Override
    public void onReset() {
    }

    @Override
    public void onError(Throwable error) {
    }

    @Override
    public void onFinished(QuicStream stream) {
    }
}
