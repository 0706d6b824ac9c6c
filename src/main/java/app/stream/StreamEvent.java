package app.stream;

public final class StreamEvent {
    /**
     * The data of a reset chunk.
     */
    public static final byte[] RESET = new byte[0];
}
