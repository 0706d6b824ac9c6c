package app.quic;

/**
 * Where the stream parsers hand protocol lines and messages.
 */
public interface StreamRouter {
}
