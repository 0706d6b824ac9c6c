/*
 * Callbacks a stream owner gets when a stream is reset, fails or finishes.
 */
package app.quic;

public interface StreamEventSink {

    void onReset();

    void onError(Throwable error);

    void onFinished(QuicStream stream);
}
