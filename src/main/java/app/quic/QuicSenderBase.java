/*
 * Implements the shared machinery of a QUIC-style connection endpoint: it decodes incoming
 * datagrams into packets by encryption level, reacts to their frames, and builds and sends
 * outgoing packets over a DatagramSocket. Inbound data flows receiveDatagram → processDatagram →
 * parsePacket, which decrypts a packet, and then receivePacket, which records its number for later
 * acknowledgement. handleFrames dispatches frames to ACK, RTT and congestion bookkeeping, crypto
 * and stream delivery, flow-control limits and close handling. Outbound, sendPackets asks
 * tryFormPacket for at most one packet per level per round, then encrypts, sends and registers
 * each ack-eliciting one for ACK tracking. Several paths end in Closing or Draining and schedule a
 * delayed SenderTask after three times (smoothed RTT + 4·variance + max ACK delay).
 */
package app.quic;

import app.ack.PacketNumberTracker;
import app.util.Identifier;
import app.core.AbstractFrame;
import app.crypto.CryptoException;
import app.crypto.DecryptionException;
import app.crypto.PacketException;
import app.packet.PacketBuilder;
import app.params.RemoteParameters;
import app.queue.ConcurrencyGate;
import transport.PacketSender;
import app.stream.StreamEvent;
import app.task.ConnectionTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * Subclasses supply the connection ids, the peer parameters, error handling and the callbacks for
 * received packets, connection-id frames and handshake completion; everything else here is shared
 * by both roles.
 */
public abstract class QuicSenderBase extends QuicConnection {

    public static final int DEFAULT_FLAGS = 0;

    /**
     * Connection lifecycle: the close paths here move it to Closing or Draining, and shutdown
     * moves it to Closed; isTerminal() guards most handlers so a closing connection does not
     * restart its work.
     */
    public final AtomicReference<ConnectionState> state = new AtomicReference<>(ConnectionState.Created);
    public final AtomicReference<SenderState> senderState = new AtomicReference<>(SenderState.Initial);
    public final AtomicReference<ConnectionContext> connectionContext = new AtomicReference<>();

    /**
     * Highest packet number decrypted so far, indexed by level ordinal (0 Initial, 1 Handshake, 2
     * App, the mapping parsePacket uses). It is passed to decryption as the reference value and
     * only ever grows.
     */
    public final long[] largestReceived = new long[3];

    /**
     * Idle timeout in milliseconds; armTimer replaces the 30000 default once, with the larger of
     * the requested delay and three close-delay periods.
     */
    public final AtomicLong idleTimeout = new AtomicLong(30000L);

    /**
     * Counts packets that arrive while Closing; receivePacket runs its ConnectionTask only when
     * the counter reaches the gate's threshold, so not every such packet triggers a response.
     */
    public final ConcurrencyGate sendGate;
    /**
     * -1 until armTimer runs; afterwards refreshed on each received packet and each ack-eliciting
     * send, but only while timerArmed is set.
     */
    public final AtomicLong lastActivityTime = new AtomicLong(-1L);
    public final AtomicBoolean finished = new AtomicBoolean(false);
    public final AtomicLong lastSentTime = new AtomicLong(-1L);
    /**
     * Set by the first armTimer call; any later armTimer call sees it already set and changes
     * nothing.
     */
    public final AtomicBoolean timerArmed = new AtomicBoolean(false);
    /**
     * One tenth of the initial maxData, fixed at construction; for example 1,000,000 gives
     * 100,000.
     */
    public final long maxDataThreshold;

    public final InetSocketAddress remoteAddress;
    public final DatagramSocket socket;
    /**
     * Receives the payload of each App-level DATAGRAM frame of at most 1200 bytes.
     */
    public final Consumer datagramHandler;
    /**
     * Daemon thread running SenderTask in mode 1; the constructor creates it without starting it,
     * and shutdown interrupts it.
     */
    public final Thread senderThread;

    /**
     * Guards stateChanged; signalWaiters takes this lock before signalling, as Condition requires.
     */
    public final ReentrantLock stateLock = new ReentrantLock();
    public final Condition stateChanged = this.stateLock.newCondition();

    /**
     * Volatile so a thread other than the one calling shutdown sees the flag without taking a
     * lock.
     */
    public volatile boolean terminated = false;

    /**
     * Local flow-control limit; lastMaxData starts equal to it.
     */
    public long maxData;
    public long lastMaxData;

    /**
     * Builds the per-connection state: an 8-wide send gate, the flow-control limit with its
     * tenth-size threshold, the socket and remote address, and a sender thread that is not started
     * here.
     */
    public QuicSenderBase(Perspective perspective, Role role, long maxData,
                          int connectionIdLength, Identifier datagramHandler, DatagramSocket datagramSocket, InetSocketAddress remoteAddress) {
        super(perspective, role, connectionIdLength);

        this.datagramHandler = datagramHandler;
        this.sendGate = new ConcurrencyGate(8);
        this.maxData = maxData;
        this.lastMaxData = this.maxData;
        this.maxDataThreshold = this.maxData / 10L;
        this.socket = datagramSocket;
        this.remoteAddress = remoteAddress;
        // The same SenderTask type, with argument 0, is what the close paths schedule after their
        // delay.
        this.senderThread = new Thread(new SenderTask(this, 1), "sender-loop");
        // Daemon status lets the JVM exit while this loop is still waiting.
        this.senderThread.setDaemon(true);
    }

    public abstract void handleError(Throwable th);

    public abstract byte[] getSourceId();

    public abstract byte[] getDestinationId();

    public abstract String getDescription();

    /**
     * Hook consulted after a decryption failure; with this default of false the rest of the
     * datagram is just dropped, while a subclass returning true sends the connection into
     * Draining.
     */
    public boolean shouldCloseOnLeftover(ByteBuffer byteBuffer) {
        return false;
    }

    /**
     * Closes at App level with NO_ERROR and an empty reason, going through the same Closing
     * sequence as any error close.
     */
    public final void closeWithNoError() {
        ConnectionError connectionError = new ConnectionError(ErrorCode.NO_ERROR, "");
        this.closeWithError(EncryptionLevel.App, connectionError);
    }

    /**
     * Arms the timer with the smaller non-zero of two timeouts, treating 0 as not set. Examples:
     * (200, 500) arms 200; (0, 500) has a minimum of 0, so the maximum 500 is used; (0, 0) arms
     * Long.MAX_VALUE. armTimer only takes effect on its first call.
     */
    public final void armTimerMin(long timeout1, long timeout2) {
        long timeout = Long.min(timeout1, timeout2);
        if (timeout == 0L) {
            timeout = Long.max(timeout1, timeout2);
        }

        if (timeout != 0L) {
            this.armTimer(timeout);
        } else {
            this.armTimer(Long.MAX_VALUE);
        }

        return;
    }

    /**
     * Starts an orderly close: pending work is cancelled, a CONNECTION_CLOSE carrying the error is
     * queued at the given level, waiters are woken and the state becomes Closing. An Initial-level
     * close shuts down at once; any other level waits 3 × (srtt + 4·rttvar + maxAckDelay) before
     * the SenderTask runs. With no RTT sample yet, an initialRttMillis of 100 and a maxAckDelay of
     * 25, that is 3 × (100 + 100 + 25) = 675 ms.
     */
    public void closeWithError(EncryptionLevel encryptionLevel, ConnectionError error) {
        // Repeated closes, and closes after Draining or Closed, are no-ops, so only one close
        // frame goes out.
        if (this.state.get().isTerminal()) {
            return;
        }

        this.finished.set(false);
        this.cancelPending();
        Frame frame = Frame.connectionClose(error);
        this.sendFrame(encryptionLevel, frame, PacketConstants.ignoreLoss);
        this.signalWaiters();
        this.state.set(ConnectionState.Closing);

        // Before the handshake there is no need to linger for late packets, so Initial-level
        // closes skip the delay.
        if (encryptionLevel == EncryptionLevel.Initial) {
            this.shutdown();
        } else {
            // -1 means no RTT sample yet; the initial RTT and a quarter of it stand in for
            // smoothed RTT and variance.
            var s = smoothedRttMillis.get();
            if (s == -1) {
                s = this.initialRttMillis;
            }

            var v = this.rttVarianceMillis.get();
            if (v == -1) {
                v = this.initialRttMillis / 4;
            }

            long delay = (s + 4 * v + this.maxAckDelay);

            // A fresh single-thread scheduler per close; calling shutdown() right after schedule
            // still lets the already scheduled delayed task run (the executor's default policy),
            // after which its thread ends.
            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.schedule(new SenderTask(this, 0), 3 * delay, TimeUnit.MILLISECONDS);
            scheduler.shutdown();
        }
    }

    public final boolean isConnected() {
        return this.state.get() == ConnectionState.Connected;
    }

    /**
     * Walks a datagram that may hold several coalesced packets, parsing and delivering them one at
     * a time until the buffer is exhausted. A packet that cannot be parsed ends the walk, because
     * the next packet's start is then unknown; a ConnectionError from delivery closes the
     * connection at that packet's level.
     */
    public final void processDatagram(long now, ByteBuffer data) {
        try {
            while (data.remaining() > 0) {
                Packet packet;

                try {
                    // parsePacket advances the buffer's position past each packet it consumes,
                    // which is what moves the loop forward.
                    packet = this.parsePacket(data);
                } catch (DecryptionException decryptionException) {
                    // On a decryption failure the remaining bytes are discarded; if the hook
                    // accepts them, the connection goes straight to Draining without sending a
                    // close frame of its own, using the same delay formula as closeWithError.
                    if (this.shouldCloseOnLeftover(data)) {
                        if (this.state.get().isTerminal()) {
                            return;
                        }
                        this.cancelPending();
                        this.state.set(ConnectionState.Draining);
                        var s = this.smoothedRttMillis.get();
                        if (s == -1) {
                            s = this.initialRttMillis;
                        }

                        var v = this.rttVarianceMillis.get();
                        if (v == -1) {
                            v = this.initialRttMillis / 4;
                        }

                        long delay = (s + 4 * v + this.maxAckDelay);

                        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                        scheduler.schedule(new SenderTask(this, 0), 3 * delay, TimeUnit.MILLISECONDS);
                        scheduler.shutdown();
                        return;
                    }

                    return;
                }

                // null covers too-short or malformed headers, unsupported versions and types, and
                // discarded levels.
                if (packet == null) {
                    return;
                }

                try {
                    this.receivePacket(now, packet);
                } catch (ConnectionError error) {
                    // The close is sent at the level of the packet that caused the error.
                    this.closeWithError(packet.getLevel(), error);
                    return;
                }

                // nothing was consumed from the datagram
                if (data.position() == 0) {
                    break;
                }
            }
        } finally {
            // Runs on every exit, including the early returns, so a thread waiting on stateChanged
            // can recheck the connection after any datagram.
            this.signalWaiters();
        }
    }

    /**
     * Classifies the first byte, parses the header for its level, decrypts with that level's read
     * keys and applies any key update. Examples: 0xC3 is long header with type bits 0xC0, so
     * Initial; 0xE1 gives 0xE0, so Handshake; 0x41 is short header (0x40 under mask 0xC0), so App;
     * 0xD0 and 0xF0 give no level. Returns null to drop the packet, and throws DecryptionException
     * when keys are missing.
     */
    public final Packet parsePacket(ByteBuffer buffer) throws DecryptionException {

        EncryptionLevel encryptionLevel;
        Perspective perspective;
        int remaining;
        int offset;
        byte firstByte;

        // A header needs at least the first byte plus one more.
        if (buffer.remaining() < 2) {
            return null;
        } else {
            offset = buffer.position();
            firstByte = buffer.get();
            // Packets whose fixed bit 0x40 is clear are dropped.
            if ((firstByte & 64) != 64) {
                return null;
            } else {
                perspective = this.perspective;
                if ((firstByte & 0x80) == 0x80) {
                    remaining = buffer.remaining();
                    // The first byte has already been read, hence the +1: a long header needs at
                    // least 7 bytes counting it, of which the version takes 4.
                    if ((remaining + 1) >= 7) {
                        int version = buffer.getInt();
                        // Packets with version 0 are not parsed.
                        if (version != 0) {
                            Perspective packetVersion = new Perspective(version);
                            // The version must match this connection's Perspective; any other
                            // version leaves the level null.
                            if (packetVersion.equals(perspective)) {
                                int bits = (firstByte & 0xf0);
                                if (bits == 0xc0) {
                                    encryptionLevel = EncryptionLevel.Initial;
                                } else if (bits == 0xf0) {
                                    encryptionLevel = null;
                                } else if (bits == 0xe0) {
                                    encryptionLevel = EncryptionLevel.Handshake;
                                } else {
                                    encryptionLevel = null;
                                }
                            } else {
                                encryptionLevel = null;
                            }
                        } else {
                            encryptionLevel = null;
                        }
                    } else {
                        encryptionLevel = null;
                    }
                } else {
                    // Short header: only App packets use it.
                    if ((firstByte & 0xc0) == 0x40) {
                        encryptionLevel = EncryptionLevel.App;
                    } else {
                        encryptionLevel = null;
                    }
                }
            }
        }

        // Packets for a level whose space has been discarded are ignored before any header parsing
        // or decryption.
        if (encryptionLevel == null || isDiscarded(encryptionLevel)) {
            return null;
        }

        PacketHeader outerHeader;
        EncryptionLevel headerLevel;

        try {
            // Ordinals follow the level order Initial, Handshake, App; the final else is only
            // reachable if the enum gains another constant.
            int i = encryptionLevel.ordinal();
            if (i == 0) {
                outerHeader = PacketParser.parseInitial(buffer,
                        firstByte, offset,
                        perspective);
            } else if (i == 1) {
                outerHeader = PacketParser.parseHandshake(buffer, firstByte,
                        offset,
                        perspective);
            } else if (i == 2) {
                // A short header carries only the destination connection id, with no length field,
                // so the locally known length decides how many bytes to read.
                int length = getConnectionIdLength();
                if (buffer.remaining() >= length) {
                    byte[] address = new byte[length];
                    buffer.get(address);
                    outerHeader = new PacketHeader(EncryptionLevel.App, perspective, firstByte, offset, address, null, null);
                } else {
                    throw new PacketException("invalid packet length");
                }
            } else {
                throw new IncompatibleClassChangeError();
            }
            headerLevel = outerHeader.level;
        } catch (PacketException ignored) {
            return null;
        }

        EncryptionLevel level = outerHeader.level;

        Packet packet;
        try {
            // Missing read keys raise DecryptionException, which processDatagram handles through
            // shouldCloseOnLeftover.
            CryptoKeys unprotectionKeys = this.getReadKeys(headerLevel);
            if (unprotectionKeys == null) {
                throw new DecryptionException(encryptionLevel.name());
            }
            // The largest packet number seen so far at this level is the reference from which
            // decryption reconstructs the full packet number.
            long expectedPn = largestReceived[level.ordinal()];
            ConnectionContext context = this.connectionContext.get();
            int s = level.ordinal();
            if (s == 0) {
                packet = PacketParser.decryptPacket(outerHeader, buffer, unprotectionKeys, expectedPn, context);
            } else if (s == 1) {
                // A Handshake packet reads a variable-length length field first; an App packet
                // takes every byte left in the datagram, since a short-header packet runs to the
                // end.
                packet = PacketParser.decryptAndParseFrames(outerHeader, buffer, VarIntCodec.readInt(buffer), unprotectionKeys, expectedPn, context);
            } else if (s == 2) {
                packet = PacketParser.decryptAndParseFrames(outerHeader, buffer, buffer.limit() - buffer.position(), unprotectionKeys, expectedPn, context);
            } else {
                throw new IncompatibleClassChangeError();
            }

            // On a key update the peer's new keys are stored in the slot of the opposite role
            // (server slots when this endpoint is a client), and this side's own write keys for
            // the same level are then advanced with CryptoKeys.updateKeys.
            if (packet.isKeyUpdated()) {
                CryptoKeys keys = packet.getUpdatedKeys();
                Role role = Role.Client;
                int i = level.ordinal();
                if (this.role == role) {
                    if (i == 0) {
                        this.serverInitialKeys.set(keys);
                    } else if (i == 1) {
                        this.serverHandshakeKeys.set(keys);
                    } else if (i == 2) {
                        this.serverAppKeys.set(keys);
                    }
                } else if (i == 0) {
                    this.clientInitialKeys.set(keys);
                } else if (i == 1) {
                    this.clientHandshakeKeys.set(keys);
                } else if (i == 2) {
                    this.clientAppKeys.set(keys);
                }

                CryptoKeys writeKeys = this.getWriteKeys(level);
                CryptoKeys nextKeys = CryptoKeys.updateKeys(outerHeader.version, writeKeys);
                if (this.role == role) {
                    if (i == 0) {
                        this.clientInitialKeys.set(nextKeys);
                    } else if (i == 1) {
                        this.clientHandshakeKeys.set(nextKeys);
                    } else if (i == 2) {
                        this.clientAppKeys.set(nextKeys);
                    }
                } else if (i == 0) {
                    this.serverInitialKeys.set(nextKeys);
                } else if (i == 1) {
                    this.serverHandshakeKeys.set(nextKeys);
                } else if (i == 2) {
                    this.serverAppKeys.set(nextKeys);
                }
            }
        } catch (PacketException ignored) {
            return null;
        }

        // largestReceived only rises, so a reordered older packet leaves the reference unchanged.
        long packetNumber = packet.getPacketNumber();
        long max = largestReceived[packet.getLevel().ordinal()];
        if (packetNumber > max) {
            largestReceived[packet.getLevel().ordinal()] = packetNumber;
        }
        return packet;
    }

    public abstract void onHandshakeDone();

    public abstract void onPacketReceived(long currentTime, Packet packet) throws ConnectionError;

    public abstract void onNewConnectionId(ConnectionIdFrame f);

    public abstract void onRetireConnectionId(MaxDataFrame f, Packet packet);

    /**
     * Dispatches every frame of a packet by its type ordinal, casting to the class named in each
     * branch; ordinals 8 to 10 are accepted without action, and any ordinal without a branch is
     * skipped. Errors from handlers become closeWithError calls, and processing continues with the
     * next frame.
     */
    public final void handleFrames(long now, Packet packet) {
        FrameContent[] frames = packet.getFrames();
        for (FrameContent f : frames) {
            FrameType type = f.getType();

            int i = type.ordinal();
            if (i == 0) {
                // First pass: it finds the highest acknowledged packet number that was one of our
                // own ACK-carrying packets (ackedPackets maps such a packet to the numbers its ACK
                // covered). Those numbers are removed from receivedPackets so later ACKs stop
                // repeating them, and entries for older ACK packets are dropped. Example: our
                // packet 7 acked {3,4,5}; the peer acks range 9..6; scanning 9, 8, 7 finds 7, so
                // 3, 4 and 5 are removed.
                AckFrame ackFrame = ((AckFrame) f);

                EncryptionLevel level = packet.getLevel();
                PacketNumberTracker tracker = this.trackers[level.ordinal()];
                long[] ackRanges = ackFrame.ranges;

                long largestAcked = -1;
                // ranges holds pairs (end, start), end first; the index moves twice per pair.
                for (int index = 0; index < ackRanges.length; index++) {
                    long end = ackRanges[index];
                    index++;
                    long start = ackRanges[index];
                    for (long pn = end; pn >= start; pn--) {
                        if (tracker.ackedPackets.containsKey(pn)) {
                            largestAcked = pn;
                            break;
                        }
                    }
                    if (largestAcked >= 0) {
                        break;
                    }
                }

                if (largestAcked >= 0) {
                    Long[] acknowledged = tracker.ackedPackets.get(largestAcked);
                    if (acknowledged != null) {
                        for (Long x : acknowledged) {
                            tracker.receivedPackets.remove(x);
                        }
                    }

                    for (Long x : tracker.ackedPackets.headMap(largestAcked).keySet()) {
                        tracker.ackedPackets.remove(x);
                    }
                }
                // Once nothing is left in flight, the PTO backoff count restarts from zero.
                if (this.ptoCount.get() > 0 && !this.hasInFlightPackets()) {
                    this.ptoCount.set(0);
                }

                SpaceTracker spaceTracker = this.spaces[level.ordinal()];

                // In a discarded space, only the ACK-of-ACK pruning above runs; congestion and RTT
                // updates are skipped.
                if (spaceTracker.discarded)
                    continue;

                spaceTracker.largestAckedPacket.updateAndGet(new AckRangeUpdater(ackFrame));
                long[] ranges = ackFrame.ranges;

                SentPacket largestPkt = null;
                // Second pass over every acknowledged number: each sent packet that is neither
                // acked nor lost is marked acked and removed from sentPackets. If it was
                // ack-eliciting, it also leaves the in-flight count and bytesInFlight. largestPkt
                // keeps the first such packet met, which is the highest one because ranges are
                // walked from their top.
                for (int index = 0; index < ranges.length; index++) {
                    long end = ranges[index];
                    index += 1;
                    long start = ranges[index];
                    for (long pn = end; pn >= start; pn--) {
                        SentPacket sentPacket = spaceTracker.sentPackets.get(pn);
                        if (sentPacket != null) {
                            if (!sentPacket.acked) {
                                boolean newlyAcked = !sentPacket.acked && !sentPacket.lost;
                                if (newlyAcked) {
                                    sentPacket.acked = true;
                                }
                                if (newlyAcked) {
                                    spaceTracker.sentPackets.remove(pn);
                                    if (QuicPacket.isAckEliciting(sentPacket.packet)) {
                                        spaceTracker.ackElicitingInFlight.decrementAndGet();
                                        RecoveryState recovery = spaceTracker.recovery;
                                        // Measured before bytesInFlight shrinks: the window grows
                                        // only when it was nearly full, with at most 3 bytes of
                                        // headroom.
                                        boolean reset = recovery.congestionWindow.get() - recovery.bytesInFlight.get() <= 3;
                                        recovery.bytesInFlight.updateAndGet(new OffsetOperator(sentPacket.size));
                                        if (reset) {
                                            long priorLoss = recovery.congestionWindow.get();
                                            // Packets sent before the current recovery period
                                            // began do not grow the window.
                                            if (sentPacket.timeSent > recovery.recoveryStartTime) {
                                                recovery.congestionWindow.updateAndGet(
                                                        new LossUpdater(sentPacket, recovery.slowStartThreshold));
                                            }

                                            boolean lossChanged = recovery.congestionWindow.get() != priorLoss;
                                            if (lossChanged) {
                                                long updatedLoss = recovery.congestionWindow.get();
                                                // describeState receives 1 while the window is below
                                                // the slow-start threshold and 2 otherwise.
                                                boolean inSlowStart = updatedLoss < recovery.slowStartThreshold;
                                                int state;
                                                if (inSlowStart) {
                                                    state = 1;
                                                } else {
                                                    state = 2;
                                                }

                                                AbstractFrame.describeState(state);
                                                recovery.bytesInFlight.get();
                                            }
                                        }
                                    }

                                    if (largestPkt == null) {
                                        largestPkt = sentPacket;
                                    }
                                }
                            }
                        }
                    }
                }

                // the RTT sample is only taken when the largest acknowledged packet is newly acknowledged
                if (largestPkt != null
                        && largestPkt.packet.getPacketNumber() == ackFrame.largestAcknowledged
                        && QuicPacket.isAckEliciting(largestPkt.packet)) {
                    // RTT sample: the peer's ack delay is capped at maxAckDelay, minRtt takes the
                    // raw sample, and the delay is subtracted only if that keeps the sample at or
                    // above minRtt. Example: sent at 880, now 1000 gives 120; ackDelay 30 is
                    // capped to 25; minRtt 90, and 120 ≥ 115, so the sample is 95. The first
                    // sample sets smoothed RTT to 95 and variance to 47.
                    RecoveryState recovery = spaceTracker.recovery;
                    long packetSentTime = largestPkt.timeSent;
                    int currentDelay = ackFrame.ackDelay;
                    // If the clock reads earlier than the send time, no sample is taken.
                    if (now >= packetSentTime) {
                        if (currentDelay > recovery.maxAckDelay) {
                            currentDelay = recovery.maxAckDelay;
                        }

                        int adjustedRtt = (int) (now - packetSentTime);
                        if (adjustedRtt < recovery.minRttMillis.get()) {
                            recovery.minRttMillis.set(adjustedRtt);
                        }

                        if (adjustedRtt >= recovery.minRttMillis.get() + currentDelay) {
                            adjustedRtt -= currentDelay;
                        }

                        recovery.latestRttMillis.set(adjustedRtt);
                        if (recovery.smoothedRttMillis.get() == -1) {
                            recovery.smoothedRttMillis.set(adjustedRtt);
                            recovery.rttVarianceMillis.set(adjustedRtt / 2);
                        } else {
                            int varianceSample = Math.abs(recovery.smoothedRttMillis.get() - adjustedRtt);
                            recovery.rttVarianceMillis.updateAndGet(new CeilingScaler(varianceSample));
                            recovery.smoothedRttMillis.updateAndGet(new SmoothingUpdater(adjustedRtt));
                        }
                    }
                }

                // Loss detection runs after acknowledgements are applied, so packets just acked
                // are not counted lost; timers are then recomputed from the new state.
                spaceTracker.detectLostPackets();

                spaceTracker.recovery.updateTimers();

            } else if (i == 1) {
                // Crypto data goes to the crypto stream of the packet's own level. Failures become
                // a close at that level: CryptoException maps to CRYPTO_ERROR, a wrapped
                // ConnectionError is used as is, and anything else becomes INTERNAL_ERROR.
                CryptoFrame cryptoFrame = (CryptoFrame) f;
                try {
                    EncryptionLevel level = packet.getLevel();
                    this.cryptoStreams[level.ordinal()].receive(cryptoFrame);
                } catch (Throwable e) {
                    EncryptionLevel level = packet.getLevel();

                    ConnectionError error;
                    if (e instanceof CryptoException) {
                        error = new ConnectionError(ErrorCode.CRYPTO_ERROR, e.getMessage());
                    } else {
                        Throwable cause = e.getCause();
                        if (cause instanceof ConnectionError) {
                            error = (ConnectionError) e.getCause();
                        } else {
                            error = new ConnectionError(ErrorCode.INTERNAL_ERROR, e.getMessage());
                        }
                    }

                    this.closeWithError(level, error);
                }

            } else if (i == 2) {
                StreamFrame streamFrame = (StreamFrame) f;
                try {

                    // Stream frames go to onStreamFrame; a ConnectionError closes at App level.
                    this.onStreamFrame(this, streamFrame);

                } catch (ConnectionError e) {
                    this.closeWithError(EncryptionLevel.App, e);
                }
            } else if (i == 3) {
                // A peer close is answered once with a NO_ERROR close at the same level, then the
                // connection drains for the standard delay. Once the state is terminal, further
                // close frames are ignored.
                ConnectionCloseFrame closeFrame = (ConnectionCloseFrame) f;

                EncryptionLevel level = packet.getLevel();
                if (!this.state.get().isTerminal()) {

                    // Frame type 28 is treated as a transport close and 29 as an application
                    // close, each only with a non-zero error code.
                    boolean isTransportClose = closeFrame.frameType == 28 && closeFrame.errorCode != 0;
                    boolean isApplicationClose = closeFrame.frameType == 29 && closeFrame.errorCode != 0;

                    if (isTransportClose || isApplicationClose) {
                        String reason = "";
                        if (isTransportClose) {
                            if (closeFrame.tlsError != -1) {
                                if (closeFrame.tlsError == -1) {
                                    throw new IllegalStateException("Close does not have a TLS error");
                                }
                                if (closeFrame.reasonPhrase != null) {
                                    reason = ": " + new String(closeFrame.reasonPhrase, StandardCharsets.UTF_8);
                                }
                            } else if (closeFrame.reasonPhrase != null) {
                                reason = ": " + new String(closeFrame.reasonPhrase, StandardCharsets.UTF_8);
                            }
                        } else {
                            if (closeFrame.reasonPhrase != null) {
                                reason = ": " + new String(closeFrame.reasonPhrase, StandardCharsets.UTF_8);
                            }
                        }
                    }

                    this.cancelPending();

                    Frame output = Frame.connectionClose(new ConnectionError(ErrorCode.NO_ERROR, ""));
                    this.sendFrame(level, output, PacketConstants.ignoreLoss);
                    this.state.set(ConnectionState.Draining);

                    var s = smoothedRttMillis.get();
                    if (s == -1) {
                        s = this.initialRttMillis;
                    }

                    var v = rttVarianceMillis.get();
                    if (v == -1) {
                        v = this.initialRttMillis / 4;
                    }

                    long delay = (s + 4 * v + this.maxAckDelay);

                    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                    scheduler.schedule(new SenderTask(this, 0), 3 * delay, TimeUnit.MILLISECONDS);
                    scheduler.shutdown();
                }

            } else if (i == 6) {
                // Ordinal 6 signals handshake completion to the subclass.
                this.onHandshakeDone();
            } else if (i == 7) {
                // The peer's limit only rises. If data sent had reached the old limit exactly,
                // every stream's sender is asked to send again, so streams held back by the limit
                // resume. Example: limit 1000, sent 1000, new maximum 5000 wakes all streams; sent
                // 800 wakes none.
                MaxStreamsFrame maxStreamsFrame = (MaxStreamsFrame) f;

                long oldBase = this.peerMaxData;
                if (maxStreamsFrame.maximum > oldBase) {

                    boolean wasBlocked = (oldBase == this.dataSent.get());

                    this.peerMaxData = maxStreamsFrame.maximum;

                    if (wasBlocked) {
                        for (QuicStream s : streams.values()) {
                            s.packetSender.requestSend(20, s.flushCallback, s.sendCallback);
                        }
                    }
                }

            } else if ((i == 8) || (i == 9) || (i == 10)) {
                // nothing to do for these frames
            } else if (i == 11) {
                // The stream's consumer, if any, gets a RESET chunk before the stream is aborted;
                // frames for unknown stream ids are ignored.
                ResetStreamFrame resetStreamFrame = (ResetStreamFrame) f;
                QuicStream s = this.streams.get(resetStreamFrame.streamId);
                if (s != null) {
                    Consumer onEvent = s.dataConsumer;
                    if (onEvent != null) {
                        StreamChunk e = new StreamChunk(s, StreamEvent.RESET,
                                false, true);

                        onEvent.accept(e);
                    }

                    s.abort();
                }
            } else if (i == 12) {
                // A ConnectionError from onDataBlocked closes at App level.
                DataBlockedFrame dataBlockedFrame = (DataBlockedFrame) f;
                try {
                    this.onDataBlocked(dataBlockedFrame);
                } catch (ConnectionError e) {
                    this.closeWithError(EncryptionLevel.App, e);
                }
            } else if (i == 13) {
                // Stream limits only rise, and the difference is released as permits so that
                // waiting stream openers can proceed. Example: old 10, new 16 releases 6 permits
                // on the matching semaphore.
                StreamLimitFrame limitFrame = (StreamLimitFrame) f;

                long maximum = limitFrame.maximum;
                if (limitFrame.bidirectional) {
                    long old = this.peerBidiLimit.get();
                    if (maximum > old) {
                        int update = (int) (maximum - old);
                        this.peerBidiLimit.set(maximum);
                        this.bidiSemaphore.release(update);
                    }
                } else {
                    long old = this.peerUniLimit.get();
                    if (maximum > old) {
                        int update = (int) (maximum - old);
                        this.peerUniLimit.set(maximum);
                        this.uniSemaphore.release(update);
                    }
                }
            } else if (i == 14) {
                ConnectionIdFrame connectionIdFrame = (ConnectionIdFrame) f;
                this.onNewConnectionId(connectionIdFrame);
            } else if (i == 15) {
                // The challenge must be exactly 8 bytes. The reply is 9 bytes, type byte 27
                // followed by the echoed challenge, and is sent at App level.
                byte[] challenge = ((PathChallengeFrame) f).data;
                if (challenge == null || challenge.length != 8) {
                    this.closeWithError(EncryptionLevel.App,
                            new ConnectionError(ErrorCode.PROTOCOL_VIOLATION,
                                    "Path challenge data must be 8 bytes"));
                    // After a malformed challenge the connection is closing, but the remaining
                    // frames of the packet are still visited.
                    continue;
                }
                ByteBuffer buffer = ByteBuffer.allocate(9);
                buffer.put((byte) 27);
                buffer.put(challenge);
                Frame outboundPathResponse = new Frame(FrameType.PathResponseFrame, buffer.array());

                this.sendFrame(EncryptionLevel.App, outboundPathResponse, PacketConstants.ignoreLoss);

            } else if (i == 17) {
                // Ordinal 17 is passed to onRetireConnectionId together with its packet.
                MaxDataFrame maxDataFrame = (MaxDataFrame) f;
                this.onRetireConnectionId(maxDataFrame, packet);

            } else if (i == 18) {
                // For a known stream, the frame's maximum is stored as the stream's reset error
                // code, and getAndSet makes this happen only once per stream. A send is then
                // requested with room for varint(errorCode) + varint(streamId) + 1 + 8 bytes; for
                // stream 4 and error 0 that is 1 + 2 + 8 = 11.
                MaxStreamDataFrame maxStreamDataFrame = (MaxStreamDataFrame) f;

                QuicStream s = this.streams.get(maxStreamDataFrame.streamId);
                if (s != null) {
                    long errorCode = maxStreamDataFrame.maximum;
                    boolean wasAborted = s.aborted.getAndSet(true);
                    if (!wasAborted) {
                        s.resetErrorCode = errorCode;
                        PacketSender sender = s.packetSender;
                        StreamFrameMapper mapper = new StreamFrameMapper(s, 0);
                        int headerSize = VarIntCodec.encodedLength(s.streamId) + 1;
                        sender.requestSend(VarIntCodec.encodedLength(errorCode) + headerSize + 8,
                                new OutboundFrameConsumer(s, 0),
                                mapper);
                        s.connection.signalWaiters();
                    }
                }
            } else if (i == 20) {
                // DATAGRAM payloads go to the handler only at App level and up to 1200 bytes;
                // otherwise the connection closes with PROTOCOL_VIOLATION at App level.
                DatagramFrame datagramFrame = (DatagramFrame) f;
                if (datagramFrame.data.length <= 1200) {
                    EncryptionLevel level = packet.getLevel();
                    if (level == EncryptionLevel.App) {
                        this.datagramHandler.accept(datagramFrame.data);
                    } else {
                        this.closeWithError(EncryptionLevel.App,
                                new ConnectionError(ErrorCode.PROTOCOL_VIOLATION,
                                        "Datagram only supported on App level"));
                    }
                } else {
                    this.closeWithError(EncryptionLevel.App,
                            new ConnectionError(ErrorCode.PROTOCOL_VIOLATION,
                                    "Datagram exceeds mas datagram frame size"));
                }
            }
        }
    }

    /**
     * In a live state it notifies the subclass, whose ConnectionError propagates to
     * processDatagram, and records the packet number for the next ACK. In Closing, a packet
     * carrying CONNECTION_CLOSE moves the connection to Draining, and other packets are counted by
     * sendGate. Packets arriving in Draining or Closed are ignored.
     */
    public final void receivePacket(long time, Packet packet) throws ConnectionError {
        if (!this.state.get().isTerminal()) {
            this.onPacketReceived(time, packet);
            int s = packet.getLevel().ordinal();
            PacketNumberTracker spaceState = this.trackers[s];
            spaceState.receivedPackets.add(packet.getPacketNumber());
            boolean found = false;
            FrameContent[] frames = packet.getFrames();
            for (FrameContent f : frames) {
                FrameType type = f.getType();
                int i = type.ordinal();
                // Ordinals 0, 3 and 9 do not require an acknowledgement; any other frame makes the
                // packet ack-eliciting.
                if ((i == 0) || (i == 3) || (i == 9)) {

                } else {
                    found = true;
                    break;
                }
            }

            if (found) {
                // ackPendingSince is -1 when nothing awaits acknowledgement; tryFormPacket reads
                // it to decide whether an ACK is due.
                spaceState.ackPendingSince.updateAndGet(new TimeUpdater(time));
                EncryptionLevel level = packet.getLevel();
                if (level == EncryptionLevel.App) {
                    // Only App packets are counted: tryFormPacket acknowledges other levels at
                    // once, but waits at App level for 2 packets or 20 ms.
                    spaceState.ackPendingCount.incrementAndGet();
                }
            }

            if (this.timerArmed.get()) {
                // Activity is stamped with the wall clock, not the time passed in.
                this.lastActivityTime.set(System.currentTimeMillis());
            }
            return;
        }

        if (this.state.get() == ConnectionState.Closing) {
            FrameType closeKind = FrameType.ConnectionCloseFrame;
            boolean found = false;
            FrameContent[] frames = packet.getFrames();
            for (FrameContent f : frames) {
                FrameType type = f.getType();
                if (type == closeKind) {
                    found = true;
                    break;
                }
            }

            if (found) {
                this.state.set(ConnectionState.Draining);
            } else {
                Runnable routine = new ConnectionTask(this, 14, packet);
                ConcurrencyGate gate = this.sendGate;
                int count = gate.counter.incrementAndGet();
                AtomicInteger threshold = gate.threshold;
                // The task runs only when the count equals the threshold exactly, and the
                // threshold is then rescaled with ScaleOperator.
                if (count == threshold.get()) {
                    routine.run();
                    threshold.updateAndGet(new ScaleOperator(0));
                }
            }
        }
    }

    public abstract RemoteParameters getPeerParameters();

    /**
     * Each round builds at most one packet per live level within one 1232-byte datagram budget,
     * also capped by congestion-window headroom. Each built packet is then encrypted and sent in
     * its own DatagramPacket. Rounds repeat until one produces no packet, so the method drains
     * everything currently sendable.
     */
    public final void sendPackets() throws IOException {
        while (true) {
            byte[] destinationId = this.getDestinationId();
            byte[] sourceId = this.getSourceId();
            // Headroom is window minus bytes in flight, and it can be negative when the window is
            // exceeded.
            int congestionWindow = (int) (this.congestionWindow.get() - this.bytesInFlight.get());

            List<PacketSendTask> results = new ArrayList<>();
            int totalDatagramSize = 0;

            final int maxPayload = 1232;

            // stop filling once neither the window nor the datagram has room for another short packet
            int minSpace = sourceId.length + 19;
            int availableCwndBudget = Integer.min(congestionWindow, maxPayload);
            for (EncryptionLevel level : EncryptionLevel.levels) {
                if (isDiscarded(level)) {
                    continue;
                }
                PacketBuilder builder = this.packetBuilders[level.ordinal()];
                // Later levels get only what earlier packets in this round left of the datagram
                // budget.
                int remainingBudget = maxPayload - totalDatagramSize;
                PacketSendTask task = this.tryFormPacket(builder, availableCwndBudget, remainingBudget,
                        destinationId, sourceId);

                if (task != null) {
                    results.add(task);
                    int size = task.packet.encryptedLength();
                    totalDatagramSize += size;
                    availableCwndBudget -= size;
                }
                // Example: with an 8-byte source id, minSpace is 27; after a 1100-byte packet the
                // datagram still has 132 bytes, so filling continues even if the window budget is
                // spent.
                if (availableCwndBudget < minSpace && maxPayload - totalDatagramSize < minSpace) {
                    break;
                }
            }

            if (!results.isEmpty()) {
                for (PacketSendTask res : results) {
                    QuicPacket packet = res.packet;
                    // A packet whose level has no write keys is not sent and not tracked.
                    CryptoKeys writeKeys = this.getWriteKeys(packet.getType());

                    if (writeKeys != null) {
                        byte[] protectedData = packet.encrypt(writeKeys);
                        DatagramPacket datagram = new DatagramPacket(
                                protectedData,
                                protectedData.length,
                                remoteAddress.getAddress(),
                                remoteAddress.getPort()
                        );

                        // The send time is taken before the socket call and is the timestamp used
                        // for RTT samples and ack-eliciting bookkeeping.
                        long now = System.currentTimeMillis();
                        this.socket.send(datagram);

                        QuicPacket p = res.packet;
                        int size = protectedData.length;
                        Consumer onSent = res.callback;

                        Frame[] frames = p.getFrames();
                        boolean ackEliciting = false;
                        for (Frame frame : frames) {
                            FrameType type = frame.type;

                            int x = type.ordinal();
                            // Any frame outside ordinals 0, 3 and 9, or any padding frame, makes
                            // the packet count toward bytes in flight.
                            if (!((x == 0) || (x == 3) || (x == 9))) {
                                ackEliciting = true;
                                break;
                            }
                            if (frame.type == FrameType.PaddingFrame) {
                                ackEliciting = true;
                                break;
                            }
                        }

                        if (ackEliciting) {
                            SentPacket sentPacket = new SentPacket(p, now, size, onSent);
                            this.bytesInFlight.addAndGet(size);

                            long x = this.bytesInFlight.get();
                            long y = this.congestionWindow.get();
                            if (x > y) {
                                x = this.bytesInFlight.get();
                                y = this.congestionWindow.get();
                            }
                            // Registered by packet number in its space's sentPackets, which
                            // handleFrames consults when ACKs arrive; a discarded space keeps no
                            // record.
                            var s = spaces[p.getType().ordinal()];
                            if (!s.discarded) {
                                if (QuicPacket.isAckEliciting(p)) {
                                    s.ackElicitingInFlight.incrementAndGet();
                                    s.lastAckElicitingTime = now;
                                }

                                s.sentPackets.put(p.getPacketNumber(), sentPacket);
                            }

                            // Timers are recomputed after each tracked send so loss and probe
                            // deadlines include the new packet.
                            this.updateTimers();
                        }

                        if (this.timerArmed.get() && QuicPacket.isAckEliciting(p)) {
                            this.lastActivityTime.set(now);
                        }
                    }
                }
            }

            if (results.isEmpty()) {
                break;
            }
        }
    }

    /**
     * Forms at most one packet for the builder's level. It reserves a packet number, adds an ACK
     * when one is due, then fills the packet either with a queued retransmission flight or with
     * pending frames up to the byte budget. With nothing to send, it releases the packet number
     * and returns null.
     */
    private PacketSendTask tryFormPacket(PacketBuilder builder, int availableCwndBudget, int remainingDatagramBudget,
                                         byte[] destinationId, byte[] sourceId) {
        PacketBuildContext ctx;

        EncryptionLevel level = builder.level;

        // an Initial packet needs a nearly full datagram
        if (level == EncryptionLevel.Initial && remainingDatagramBudget < 1200) {
            // An Initial packet is formed only if at least 1200 bytes of the datagram remain.
            return null;
        }

        // Example: window budget 5000 and datagram room 1232 give 1229 bytes for new frames.
        int allowedBytes = Integer.min(availableCwndBudget, remainingDatagramBudget - 3);

        // All three levels build the same context; the post-increment reserves the packet number
        // at this point.
        switch (level) {
            case Initial -> {
                ctx = new PacketBuildContext(level, new ArrayList<>(), new ArrayList<>(),
                        builder.nextPacketNumber++,
                        destinationId,
                        sourceId
                );
            }
            case Handshake -> {
                ctx = new PacketBuildContext(level, new ArrayList<>(), new ArrayList<>(),
                        builder.nextPacketNumber++,
                        destinationId,
                        sourceId
                );
            }
            case App -> {
                ctx = new PacketBuildContext(level, new ArrayList<>(), new ArrayList<>(),
                        builder.nextPacketNumber++,
                        destinationId,
                        sourceId
                );
            }
            default -> throw new IncompatibleClassChangeError();
        }

        PacketNumberTracker tracker = builder.tracker;

        long pendingSince = tracker.ackPendingSince.get();
        // Example: an App space with one packet pending since 15 ms ago is not yet due; a second
        // packet or 20 ms elapsed makes it due; any Initial or Handshake pending ACK is due at
        // once.
        boolean ackDue = pendingSince != -1L
                && (level != EncryptionLevel.App
                || tracker.ackPendingCount.get() >= 2
                || System.currentTimeMillis() > pendingSince + 20L);

        if (ackDue) {

            Frame frame = null;
            if (!tracker.receivedPackets.isEmpty()) {
                int timeSinceData = 0;

                long since = tracker.ackPendingSince.get();
                if (since != -1L) {
                    timeSinceData = Math.max((int) (System.currentTimeMillis() - since), 0);
                }

                // The array is walked from its last element, so when the set iterates in ascending
                // order the ranges come out largest first.
                Long[] pns = tracker.receivedPackets.stream().toArray(Long[]::new);

                ArrayList<byte[]> rangesEncoded = new ArrayList<>();
                int rangesEncodedSize = 0;

                long largestPn = 0L;
                long firstSmallest = 0L;
                long previousSmallest = 0L;
                int rangeIndex = 0;

                // ranges are collected from the highest packet number down
                int index = pns.length - 1;
                // Merges consecutive numbers into ranges. Example: [1,2,3,5,6,9] gives a first
                // range 9..9, then 6..5 with gap 9−6−2 = 1 and length 1, then 3..1 with gap 5−3−2
                // = 0 and length 2.
                while (index >= 0) {
                    Long n = pns[index];
                    long smallest = n;

                    while (true) {
                        if (index - 1 < 0) {
                            break;
                        }

                        Long k = pns[index - 1];
                        if (k.longValue() == smallest - 1L) {
                            smallest = k;
                            index--;
                        } else {
                            break;
                        }
                    }

                    if (rangeIndex == 0) {
                        largestPn = n;
                        firstSmallest = smallest;
                    } else {
                        // The gap counts the missing numbers between ranges minus one, and the
                        // length is the range size minus one, both in the encoding the ACK frame
                        // expects.
                        int gapDelta = (int) (previousSmallest - n - 2L);
                        long len = n - smallest;

                        int gapDeltaLen = VarIntCodec.encodedLength(gapDelta);
                        ByteBuffer buffer = ByteBuffer.allocate(VarIntCodec.encodedLength(len) + gapDeltaLen);

                        VarIntCodec.writeInt(gapDelta, buffer);
                        VarIntCodec.write(len, buffer);

                        byte[] data = buffer.array();

                        rangesEncodedSize += data.length;
                        rangesEncoded.add(data);
                    }

                    rangeIndex++;
                    index--;
                    previousSmallest = smallest;
                }

                // Elapsed milliseconds are turned into microseconds and divided by 8; for example
                // 20 ms is written as 2500.
                long delay = timeSinceData * 1000L / 8L;
                long firstLength = largestPn - firstSmallest;

                // The capacity is one type byte plus the varint lengths of the largest number, the
                // delay, the range count and the first range, with the encoded ranges added after.
                int specRequiredCapacity = VarIntCodec.encodedLength(largestPn) + 1;
                specRequiredCapacity += VarIntCodec.encodedLength(delay);
                specRequiredCapacity += VarIntCodec.encodedLength(rangesEncoded.size());
                specRequiredCapacity += VarIntCodec.encodedLength(firstLength);

                int requiredCapacity = specRequiredCapacity + rangesEncodedSize;

                ByteBuffer buf = ByteBuffer.allocate(requiredCapacity);
                buf.put((byte) 2);

                VarIntCodec.write(largestPn, buf);

                VarIntCodec.write(delay, buf);

                VarIntCodec.writeInt(rangesEncoded.size(), buf);

                VarIntCodec.write(firstLength, buf);

                for (byte[] r : rangesEncoded) {
                    buf.put(r);
                }

                byte[] ranges = buf.array();
                frame = new Frame(FrameType.AckFrame, ranges);

                // The ACK is committed only if it fits. Then the packet number is mapped to the
                // acknowledged numbers for the first pass of handleFrames, and pending state is
                // reset; otherwise no packet is formed for this level in this round.
                if (ctx.sizeWith(ranges.length) <= remainingDatagramBudget) {
                    tracker.ackedPackets.put(ctx.packetNumber, pns);

                    tracker.ackPendingSince.set(-1L);

                    tracker.ackPendingCount.set(0);
                } else {
                    frame = null;
                }
            }

            // Also reached when an ACK is due but no received numbers are recorded.
            if (frame == null) {
                return null;
            }
            ctx.addFrame(frame, PacketConstants.ignoreLoss);
        }

        PacketSender sender = builder.sender;
        Perspective version = builder.version;

        // Queued retransmission flights take priority over new data. The whole flight is taken off
        // the queue, and if it does not fit it is replaced by a single PING, or by nothing when
        // even that cannot fit.
        Frame[] flight = sender.pendingFlights.peekFirst();
        boolean retransmit = (flight != null && (flight.length > 0));

        if (retransmit) {
            Frame[] used = sender.pollFlight();

            int payloadSize = 0;
            for (Frame frame : used) {
                payloadSize += frame.data.length;
            }

            if (ctx.sizeWith(payloadSize) > remainingDatagramBudget) {
                // not enough space, send a ping instead
                Frame ping = Frame.PING;
                if (ctx.sizeWith(ping.data.length) > remainingDatagramBudget) {
                    return null;
                }
                used = new Frame[]{ping};
            }

            for (Frame frame : used) {
                ctx.addFrame(frame, PacketConstants.ignoreLoss);
            }

            PacketBuilder.finish(ctx);
            QuicPacket q = PacketBuilder.build(version, ctx);
            // Flight packets carry a single packet-level callback instead of per-frame callbacks.
            return new PacketSendTask(q, PacketConstants.ignoreLostPacket);
        }

        Deque pendingFrames = sender.pendingFrames;
        if (!pendingFrames.isEmpty()) {
            // The packet's current size without new frames is found by asking for the size with
            // 1000 extra bytes and subtracting those 1000.
            int alloc = 1000;

            int current = ctx.sizeWith(alloc);
            int used = current - alloc;

            // Repeatedly takes the first queued frame whose minimum size fits the remaining budget
            // and asks its supplier for a frame of at most that size. A supplier returning null
            // still consumes its queue entry but adds nothing. The loop ends when no queued frame
            // fits. Example: budget 1229, used 40 offers 1189 bytes.
            while (used < allowedBytes) {

                int remainingBudget = allowedBytes - used;
                PendingFrame f = null;

                if (remainingBudget >= 1) {
                    Iterator iterator = pendingFrames.iterator();
                    while (iterator.hasNext()) {
                        PendingFrame candidate = (PendingFrame) iterator.next();
                        if (candidate.minSize <= remainingBudget) {
                            iterator.remove();
                            f = candidate;
                            break;
                        }
                    }
                }

                if (f == null) {
                    break;
                }

                Integer frameSize = remainingBudget;

                Frame outbound = f.supplier.apply(frameSize);
                if (outbound != null) {

                    int s = outbound.data.length;
                    if (s > frameSize) {
                        // Suppliers must honour the size they are offered, since the budget
                        // accounting relies on it.
                        throw new IllegalStateException("supplier does not produce frame of right (max) size: "
                                + s + " > " + frameSize + " frame: " + outbound);
                    }
                    used += s;
                    ctx.addFrame(outbound, f.callback);
                }
            }
        }

        boolean flightPending = !sender.pendingFlights.isEmpty();
        List frames = ctx.frames;
        // A pending flight that produced no frames is consumed and answered with a PING so the
        // packet still elicits an acknowledgement.
        if (flightPending && frames.isEmpty()) {
            sender.pollFlight();
            ctx.addFrame(Frame.PING, PacketConstants.ignoreLoss);
        }

        if (!frames.isEmpty()) {
            PacketBuilder.finish(ctx);
            QuicPacket q = PacketBuilder.build(version, ctx);

            List callbacks = ctx.callbacks;
            // FrameCallback relies on exactly one callback per frame in the built packet.
            if (q.getFrames().length != callbacks.size()) {
                throw new IllegalStateException();
            }

            FrameCallback onSent = new FrameCallback(callbacks);
            return new PacketSendTask(q, onSent);
        }

        // release the unused packet number
        builder.nextPacketNumber -= 1L;
        return null;
    }

    /**
     * Only the first call acts: it stamps the activity time and sets the idle timeout to the
     * larger of the requested delay and 3 × (srtt + 4·rttvar + maxAckDelay). Example: 30000
     * requested, srtt 100, rttvar 20, maxAckDelay 25 gives max(30000, 615) = 30000.
     */
    public final void armTimer(long delayMillis) {
        boolean alreadyArmed = this.timerArmed.getAndSet(true);
        if (!alreadyArmed) {
            this.lastActivityTime.set(System.currentTimeMillis());

            var s = smoothedRttMillis.get();
            if (s == -1) {
                s = this.initialRttMillis;
            }

            var v = rttVarianceMillis.get();
            if (v == -1) {
                v = this.initialRttMillis / 4;
            }

            long delay = (s + 4 * v + this.maxAckDelay);
            long value = 3 * delay;

            this.idleTimeout.set(Math.max(delayMillis, value));
            return;
        } else {
            return;
        }
    }

    public abstract int getConnectionIdLength();

    /**
     * Tears the connection down: it flags termination, interrupts the sender loop, discards every
     * packet-number space, clears all six key slots and every crypto stream's buffers, applies
     * Identifier(6) to each stream and empties the stream map before marking the state Closed.
     */
    public void shutdown() {
        this.terminated = true;
        this.senderThread.interrupt();
        for (EncryptionLevel level : EncryptionLevel.levels) {
            discardSpace(level);
        }

        this.clientHandshakeKeys.set(null);
        this.serverHandshakeKeys.set(null);
        this.clientInitialKeys.set(null);
        this.serverInitialKeys.set(null);
        this.clientAppKeys.set(null);
        this.serverAppKeys.set(null);

        for (var l : EncryptionLevel.levels) {
            CryptoStream cryptoStream = this.cryptoStreams[l.ordinal()];
            cryptoStream.received.clear();
            cryptoStream.pending.clear();
        }

        streams.values().forEach(
                new Identifier(6)
        );

        streams.clear();

        state.set(ConnectionState.Closed);
    }

    /**
     * Entry point for received datagrams; left overridable so a subclass can wrap it, while the
     * processing itself stays final.
     */
    public void receiveDatagram(long time, ByteBuffer data) {
        this.processDatagram(time, data);
    }

    /**
     * signal() wakes at most one thread waiting on stateChanged, and only while the lock is held,
     * as Condition requires.
     */
    @Override
    public final void signalWaiters() {
        ReentrantLock lock = this.stateLock;
        lock.lock();

        try {
            Condition condition = this.stateChanged;
            condition.signal();
        } finally {
            lock.unlock();
        }

        return;
    }

}
