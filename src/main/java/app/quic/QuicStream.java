/*
 * Holds one QUIC stream's send and receive state. Writers queue buffers on outgoing, add to
 * bytesQueued and call flush, which asks packetSender for room with flushCallback and
 * sendCallback. Incoming StreamFrames go to deliverChunk, which puts them in offset order and
 * passes contiguous bytes to dataConsumer, or collects them in assembled in lite mode. As data is
 * consumed it also sends MAX_DATA and MAX_STREAM_DATA updates. abort tears the stream down and
 * releases both latches so that blocked callers return.
 */
package app.quic;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

import app.mapping.StreamStateMapper;
import transport.PacketSender;

public final class QuicStream {

    public volatile long resetErrorCode;
    public volatile boolean fin;
    public volatile boolean finReceived;

    // Receiver
    public final TreeSet<StreamFrame> receivedChunks = new TreeSet<>();
    /**
     * Offset of the next byte to hand on; every byte before it has been delivered.
     */
    public long readOffset;
    // flow control
    public final FlowControl flow;
    public final ConcurrentLinkedDeque<ByteBuffer> outgoing;
    public final QuicSenderBase connection;
    public final PacketSender packetSender;
    public final AtomicInteger bytesQueued;
    public final ReentrantLock lock = new ReentrantLock();
    public final ConcurrentHashMap<Object, Object> attributes = new ConcurrentHashMap<>();
    public final int streamId;
    public final String mode;
    public final Consumer<StreamChunk> dataConsumer;
    public final CountDownLatch responseLatch = new CountDownLatch(1);
    public final CountDownLatch finishLatch = new CountDownLatch(1);
    public final ByteArrayOutputStream assembled = new ByteArrayOutputStream();
    public final StreamSendFunction flushCallback;
    public final PacketHandler sendCallback;
    /**
     * True when the connection's local name is "lite". Received data is then collected and
     * delivered once at fin instead of chunk by chunk.
     */
    public final boolean lite;
    public final AtomicBoolean aborted = new AtomicBoolean(false);
    public long sendOffset = 0;
    public long blockedOffset;
    public long lastMaxDataSent;
    // Receiver-side flow control (advertise MAX_STREAM_DATA)
    public long consumedOffset;
    /**
     * How far consumedOffset may run past lastMaxDataSent before a new MAX_STREAM_DATA is sent.
     */
    public final long windowThreshold;


    public QuicStream(
            QuicSenderBase conn, int streamId, Function<QuicStream, Consumer<StreamChunk>> dataHandlerFactory) {
        this.outgoing = new ConcurrentLinkedDeque<>();
        this.connection = conn;
        this.packetSender = conn.senders[2];
        this.streamId = streamId;
        this.mode = conn.getLocalName();
        this.sendCallback = new PacketHandler(this);
        this.lite = Objects.equals(conn.getLocalName(), "lite");
        long limit;
        // bit 0x2 marks a unidirectional stream, bit 0x1 a server-initiated one
        if ((streamId & 2) == 2) {
            limit = conn.initialMaxStreamDataUni;
        } else if (conn.role == Role.Client && (streamId & 3) == 0
                || conn.role == Role.Server && (streamId & 3) == 1) {
            // Streams this endpoint opened (client ids ending in 00, server ids ending in 01) use
            // the local bidirectional limit. Stream 4 on a client lands here, while stream 1 on a
            // client takes the remote limit below.
            limit = conn.initialMaxStreamDataBidiLocal;
        } else if (conn.role == Role.Client && (streamId & 3) == 1
                || conn.role == Role.Server && (streamId & 3) == 0) {
            limit = conn.initialMaxStreamDataBidiRemote;
        } else {
            // Reached only when the role is neither Client nor Server.
            throw new IllegalStateException();
        }
        this.flow = new FlowControl(conn, limit);
        this.bytesQueued = new AtomicInteger();
        // Receive accounting starts at the local bidirectional initial limit, and windowThreshold
        // is 10% of it, for example 100000 for a 1000000-byte limit.
        this.consumedOffset = conn.initialMaxStreamDataBidiLocal;
        this.lastMaxDataSent = conn.initialMaxStreamDataBidiLocal;
        this.windowThreshold = (long) (conn.initialMaxStreamDataBidiLocal * 0.1f);
        if (dataHandlerFactory != null) {
            this.dataConsumer = dataHandlerFactory.apply(this);
        } else {
            this.dataConsumer = null;
        }
        this.flushCallback = new StreamSendFunction(this);
    }

    public static Frame buildBlockedFrame(QuicStream stream) {
        // Picks 2 when the stream has used its whole limit, 1 when the connection has sent exactly
        // peerMaxData, and 3 otherwise, then maps that through StreamStateMapper.toIndex. Only
        // mapped values 0 and 1 build a frame; any other value returns null.
        int t =
                StreamStateMapper.toIndex(
                        stream.flow.offset == stream.flow.limit ? 2
                                : stream.flow.connection.peerMaxData == stream.flow.connection.dataSent.get() ? 1 : 3);
        switch (t) {
            case 0 -> {
                // DataBlocked
                long limit = stream.flow.connection.peerMaxData;
                // One type byte (20) followed by the connection limit as a varint.
                ByteBuffer buffer = ByteBuffer.allocate(VarIntCodec.encodedLength(limit) + 1);
                buffer.put((byte) 20);
                VarIntCodec.write(limit, buffer);
                return new Frame(FrameType.DataBlockedFrame, buffer.array());
            }
            case 1 -> {
                // StreamDataBlocked
                int streamId = stream.streamId;
                long limit = stream.sendOffset;
                // Type byte 21, then the stream id, then sendOffset as the blocked offset.
                ByteBuffer buffer = ByteBuffer.allocate(VarIntCodec.encodedLength(limit) + VarIntCodec.encodedLength(streamId) + 1);
                buffer.put((byte) 21);
                VarIntCodec.writeInt(streamId, buffer);
                VarIntCodec.write(limit, buffer);
                return new Frame(FrameType.StreamDataBlockedFrame, buffer.array());
            }
            case 2 -> {
            }
            case 3 -> {
            }
        }
        return null;
    }

    public static void sendBlockedFrame(QuicStream stream) {
        // Room for the type byte, the stream id and 8 bytes, the longest varint.
        int size = VarIntCodec.encodedLength(stream.streamId) + 1 + 8;

        stream.packetSender.requestSend(
                size, new OutboundFrameConsumer(stream, 7), new StreamFrameMapper(stream, 2));

        stream.connection.signalWaiters();
    }

    public final void deliverChunk(StreamFrame frame) {

        // Keeps a frame that reaches past readOffset, or an empty frame exactly at readOffset that
        // carries fin or opens the stream. Anything else holds no new bytes and is not stored.
        boolean accepted =
                frame.offset + frame.length > readOffset
                        || frame.length == 0 && frame.offset == readOffset && (frame.fin || readOffset == 0);
        if (accepted) {
            // STORE
            receivedChunks.add(frame);
        }
        if (accepted) {
            int size = 0;
            boolean fin = false;
            // DELIVER IN ORDER
            Iterator<StreamFrame> iterator = receivedChunks.iterator();
            while (iterator.hasNext()) {
                StreamFrame chunk = iterator.next();
                // There is a gap before this chunk, so the loop stops and keeps it and everything
                // after it for later.
                if (chunk.offset > readOffset) {
                    break;
                }
                // A chunk ending before readOffset holds nothing new and is discarded.
                if (chunk.offset + chunk.length < readOffset) {
                    iterator.remove();
                    continue;
                }
                // only the bytes past readOffset are new
                byte[] data = chunk.offset == readOffset ? chunk.data
                        : Arrays.copyOfRange(chunk.data, (int) (readOffset - chunk.offset), chunk.length);
                size += data.length;
                try {
                    if (!lite) {
                        Objects.requireNonNull(dataConsumer, "No data consumer");
                        dataConsumer.accept(
                                new StreamChunk(this, data, chunk.fin, false));
                    } else {
                        assembled.write(data);
                    }
                } catch (Throwable e) {
                    // A failing consumer aborts the stream, but the loop still advances readOffset
                    // and removes the chunk.
                    abort();
                }
                readOffset = chunk.offset + chunk.length;
                if (chunk.fin) {
                    fin = true;
                }
                iterator.remove();
            }
            if (size > 0) {
                // WINDOW UPDATE
                consumedOffset += size;
                // connection-level window update
                connection.maxData += size;
                // MAX_DATA (type 16) is sent, with ignoreLoss, only once the connection limit has
                // moved more than maxDataThreshold past the last one advertised.
                if (connection.maxData - connection.lastMaxData > connection.maxDataThreshold) {
                    long maxData = connection.maxData;
                    ByteBuffer buffer = ByteBuffer.allocate(VarIntCodec.encodedLength(maxData) + 1);
                    buffer.put((byte) 16);
                    VarIntCodec.write(maxData, buffer);
                    Frame MAX_DATA = new Frame(FrameType.MaxDataFrame, buffer.array());
                    connection.sendFrame(EncryptionLevel.App, MAX_DATA,
                            PacketConstants.ignoreLoss);
                    connection.signalWaiters();
                    connection.lastMaxData = connection.maxData;
                }
                // Likewise, MAX_STREAM_DATA is sent once consumedOffset has grown more than
                // windowThreshold past lastMaxDataSent.
                if (consumedOffset - lastMaxDataSent
                        > windowThreshold) {
                    Frame frame1 = Frame.maxStreamDataFrame(streamId, consumedOffset);
                    packetSender.send(frame1, new OutboundFrameConsumer(this, 2));
                    connection.signalWaiters();

                    lastMaxDataSent = consumedOffset;
                }

            }
            // FIN HANDLING

            if (receivedChunks.isEmpty()) {
                // Fin takes effect only when nothing is left buffered, and finReceived takes the
                // fin seen in this call.
                this.finReceived = fin;
                // In lite mode the whole assembled body is handed over at once; with no consumer,
                // finishLatch is released instead.
                if (fin && lite) {
                    try {
                        if (dataConsumer != null) {
                            dataConsumer.accept(
                                    new StreamChunk(this, assembled.toByteArray(), true, false));
                        } else {
                            finishLatch.countDown();
                        }
                    } catch (Throwable e) {
                        abort();
                    }
                }
            }
        }
    }

    public final void sendAndWait(int timeoutSeconds, byte[] data)
            throws InterruptedException, TimeoutException {
        // Marks the stream finished with this one payload, then blocks until responseLatch is
        // counted down, which abort also does.
        this.fin = true;
        outgoing.add(ByteBuffer.wrap(data));
        this.bytesQueued.getAndAdd(data.length);
        flush();
        try {
            // On timeout or interrupt the stream is aborted before the exception leaves.
            if (!responseLatch.await(timeoutSeconds, TimeUnit.SECONDS)) {
                abort();
                throw new TimeoutException("Request timed out after " + timeoutSeconds + " s");
            }
        } catch (InterruptedException e) {
            abort();
            // Canceled
            throw e;
        }
    }

    /**
     * Works like write with fin set, using the message's serialized bytes.
     */
    public final void sendMessage(com.google.protobuf.MessageLite message) {
        this.fin = true;
        byte[] data = message.toByteArray();
        outgoing.add(ByteBuffer.wrap(data));
        this.bytesQueued.getAndAdd(data.length);
        flush();
    }

    public final void flush() {
        // The lock stops send requests from several threads from interleaving. 20 fills the size
        // argument that sendBlockedFrame sets to its frame's size.
        lock.lock();
        try {
            packetSender.requestSend(
                    20, flushCallback, sendCallback
            );
            connection.signalWaiters();
        } finally {
            lock.unlock();
        }
    }

    public final void abort() {
        // Both latches are released so that sendAndWait and other waiters return at once, and any
        // queued data is dropped.
        aborted.compareAndSet(false, true);
        finishLatch.countDown();
        responseLatch.countDown();
        outgoing.clear();
        flow.limit = -1;
        flow.offset = -1;
    }

    public final void write(byte[] data, boolean fin) {
        // fin is a stream-wide flag, so it applies to whatever flush sends next, not only to this
        // buffer.
        this.fin = fin;
        outgoing.add(ByteBuffer.wrap(data));
        this.bytesQueued.getAndAdd(data.length);
        flush();
    }

    @Override
    public final String toString() {
        return "Stream " + streamId;
    }

}
