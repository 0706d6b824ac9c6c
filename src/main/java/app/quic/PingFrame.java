package app.quic;

public record PingFrame() implements FrameContent {

    @Override
    public FrameType frameType() {
        return FrameType.PingFrame;
    }

}
