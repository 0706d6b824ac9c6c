package app.quic;

/**
 * PATH_RESPONSE (wire 0x1b) with its 8 data bytes.
 */
public final class PathResponseFrame implements FrameContent {
    public final byte[] data;

    public PathResponseFrame(byte[] data) {
        this.data = data;
    }

    @Override
    public FrameType getType() {
        return FrameType.PathResponseFrame;
    }
}
