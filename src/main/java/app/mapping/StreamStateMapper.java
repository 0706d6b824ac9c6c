package app.mapping;

/**
 * Maps a blocked state (1 connection, 2 stream, 3 none) to its case index.
 */
public final class StreamStateMapper {
    public static int toIndex(int state) {
        return state - 1;
    }
}
