package app.quic;

/**
 * Frame kinds; QuicSenderBase dispatches on the ordinal. Ordinals 0, 3 and 9 are not ack-eliciting.
 */
public enum FrameType {
    AckFrame,
    CryptoFrame,
    StreamFrame,
    ConnectionCloseFrame,
    PingFrame,
    NewTokenFrame,
    HandshakeDoneFrame,
    MaxStreamsFrame,        // MAX_DATA
    StopSendingFrame,
    PaddingFrame,
    StreamDataBlockedFrame,
    ResetStreamFrame,
    DataBlockedFrame,       // MAX_STREAM_DATA and DATA_BLOCKED
    StreamLimitFrame,       // MAX_STREAMS
    ConnectionIdFrame,
    PathChallengeFrame,
    StreamsBlockedFrame,
    MaxDataFrame,           // RETIRE_CONNECTION_ID
    MaxStreamDataFrame,     // STOP_SENDING
    PathResponseFrame,
    DatagramFrame
}
