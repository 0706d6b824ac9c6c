package app.quic;

import app.ack.PacketNumberTracker;
import app.packet.PacketBuilder;
import transport.PacketSender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * State of a connection per level (keys, packet numbers, loss detection, CRYPTO and send queues),
 * its streams and the limits of both sides.
 */
public abstract class QuicConnection extends RecoveryState {
    public final Perspective perspective;
    public final Role role;
    public final int connectionIdLength;

    public final AtomicReference<CryptoKeys> clientInitialKeys = new AtomicReference<>();
    public final AtomicReference<CryptoKeys> serverInitialKeys = new AtomicReference<>();
    public final AtomicReference<CryptoKeys> clientHandshakeKeys = new AtomicReference<>();
    public final AtomicReference<CryptoKeys> serverHandshakeKeys = new AtomicReference<>();
    public final AtomicReference<CryptoKeys> clientAppKeys = new AtomicReference<>();
    public final AtomicReference<CryptoKeys> serverAppKeys = new AtomicReference<>();

    public final PacketNumberTracker[] trackers = new PacketNumberTracker[3];
    public final SpaceTracker[] spaces = new SpaceTracker[3];
    public final CryptoStream[] cryptoStreams = new CryptoStream[3];
    public final PacketBuilder[] packetBuilders = new PacketBuilder[3];
    public final PacketSender[] senders = new PacketSender[3];
    public final Map<Integer, QuicStream> streams = new ConcurrentHashMap<>();

    // the peer's MAX_DATA and the bytes sent against it
    public volatile long peerMaxData;
    public final AtomicLong dataSent = new AtomicLong();
    public final AtomicLong consumed = dataSent;

    // the peer's MAX_STREAMS and the permits to open streams
    public final AtomicLong peerBidiLimit = new AtomicLong();
    public final AtomicLong peerUniLimit = new AtomicLong();
    public final Semaphore bidiSemaphore = new Semaphore(0);
    public final Semaphore uniSemaphore = new Semaphore(0);
    // streams this side has opened, per direction
    public final AtomicInteger bidiOpened = new AtomicInteger();
    public final AtomicInteger uniOpened = new AtomicInteger();

    // our MAX_STREAMS, in stream id units
    public final AtomicBoolean bidiLimitPending = new AtomicBoolean();
    public final AtomicBoolean uniLimitPending = new AtomicBoolean();
    public final AtomicLong bidiStreamLimit = new AtomicLong(400L);
    public final AtomicLong uniStreamLimit = new AtomicLong(400L);
    public final Consumer onBidiLimitSent = new FlowControlConsumer(this);
    public final Consumer onUniLimitSent = new FlowControlConsumer(this, 1);

    public long initialMaxStreamDataUni = 262144L;
    public long initialMaxStreamDataBidiLocal = 262144L;
    public long initialMaxStreamDataBidiRemote = 262144L;

    // deadline of the probe timer, 0 when nothing ack-eliciting is in flight
    public volatile long lossTimer;
    public volatile String localName;

    public QuicConnection(Perspective perspective, Role role, int connectionIdLength) {
        this.perspective = perspective;
        this.role = role;
        this.connectionIdLength = connectionIdLength;
        for (EncryptionLevel level : EncryptionLevel.levels) {
            int i = level.ordinal();
            trackers[i] = new PacketNumberTracker();
            senders[i] = new PacketSender();
            spaces[i] = new SpaceTracker(this);
            packetBuilders[i] = new PacketBuilder(level, trackers[i], senders[i], perspective);
            cryptoStreams[i] = new CryptoStream(this, level);
        }
    }

    public abstract void signalWaiters();

    public String getLocalName() {
        return localName;
    }

    public CryptoKeys getReadKeys(EncryptionLevel level) {
        return keys(level, role == Role.Client).get();
    }

    public CryptoKeys getWriteKeys(EncryptionLevel level) {
        return keys(level, role == Role.Server).get();
    }

    private AtomicReference<CryptoKeys> keys(EncryptionLevel level, boolean server) {
        return switch (level) {
            case Initial -> server ? serverInitialKeys : clientInitialKeys;
            case Handshake -> server ? serverHandshakeKeys : clientHandshakeKeys;
            case App -> server ? serverAppKeys : clientAppKeys;
        };
    }

    public void cancelPending() {
        for (PacketSender sender : senders) {
            sender.pendingFlights.clear();
            sender.pendingFrames.clear();
        }
    }

    public void sendFrame(EncryptionLevel level, Frame frame, Consumer onLost) {
        senders[level.ordinal()].send(frame, onLost);
    }

    public boolean isDiscarded(EncryptionLevel level) {
        return spaces[level.ordinal()].discarded;
    }

    /**
     * Drops a level's keys, queue and packets in flight (RFC 9001 §4.9).
     */
    public void discardSpace(EncryptionLevel level) {
        SpaceTracker space = spaces[level.ordinal()];
        space.discarded = true;
        for (SentPacket p : space.sentPackets.values()) {
            bytesInFlight.updateAndGet(new OffsetOperator(p.size));
        }
        space.sentPackets.clear();
        space.ackElicitingInFlight.set(0);
        senders[level.ordinal()].pendingFrames.clear();
        if (level != EncryptionLevel.App) {
            keys(level, true).set(null);
            keys(level, false).set(null);
        }
        updateTimers();
    }

    /**
     * Opens a stream of this side once the peer's MAX_STREAMS allows it, with the next id of this
     * role and direction (RFC 9000 §2.1).
     */
    public QuicStream createStream(boolean bidirectional, Function<QuicStream, Consumer<StreamChunk>> dataHandlerFactory)
            throws InterruptedException {
        (bidirectional ? bidiSemaphore : uniSemaphore).acquire();
        int id = 4 * (bidirectional ? bidiOpened : uniOpened).getAndIncrement()
                + (bidirectional ? 0 : 2) + (role == Role.Client ? 0 : 1);
        QuicStream stream = new QuicStream((QuicSenderBase) this, id, dataHandlerFactory);
        streams.put(id, stream);
        return stream;
    }

    /**
     * Delivers a STREAM frame, making the peer's stream with the endpoint's data-consumer factory
     * when it is new.
     */
    public void onStreamFrame(QuicSenderBase connection, StreamFrame frame) throws ConnectionError {
        Function<QuicStream, Consumer<StreamChunk>> factory = ((HandshakeConnection) connection).endpoint.dataConsumerFactory;
        streams.computeIfAbsent(frame.streamId, id -> {
            // each stream the peer opens gives it room for one more (MAX_STREAMS)
            boolean bidi = (id & 2) == 0;
            (bidi ? bidiStreamLimit : uniStreamLimit).addAndGet(4);
            if ((bidi ? bidiLimitPending : uniLimitPending).compareAndSet(false, true)) {
                senders[2].requestSend(9, bidi ? new StreamSendFunction(this) : new StreamSendFunction(this, 1),
                        bidi ? onBidiLimitSent : onUniLimitSent);
            }
            return new QuicStream(connection, id, factory);
        }).deliverChunk(frame);
    }

    /**
     * MAX_STREAM_DATA (a stream id) raises that stream's limit; DATA_BLOCKED (no stream id) is
     * ignored.
     */
    public void onDataBlocked(DataBlockedFrame frame) throws ConnectionError {
        QuicStream stream = frame.streamId < 0 ? null : streams.get(frame.streamId);
        if (stream != null && stream.flow.limit != -1 && frame.limit > stream.flow.limit) {
            stream.flow.limit = frame.limit;
            stream.flush();
        }
    }

    @Override
    public boolean hasInFlightPackets() {
        for (SpaceTracker space : spaces) {
            if (space.ackElicitingInFlight.get() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Arms the probe timer one PTO (doubled per probe already sent) after the last ack-eliciting
     * packet.
     */
    @Override
    public void updateTimers() {
        long last = 0;
        for (SpaceTracker space : spaces) {
            if (!space.discarded && space.ackElicitingInFlight.get() > 0) {
                last = Math.max(last, space.lastAckElicitingTime);
            }
        }
        lossTimer = last == 0 ? 0 : last + (probeTimeout() << Math.min(ptoCount.get(), 10));
    }
}
