package app.quic;

/**
 * PATH_CHALLENGE (wire 0x1a) with its 8 data bytes.
 */
public final class PathChallengeFrame implements FrameContent {
    public final byte[] data;

    public PathChallengeFrame(byte[] data) {
        this.data = data;
    }

    @Override
    public FrameType getType() {
        return FrameType.PathChallengeFrame;
    }
}
