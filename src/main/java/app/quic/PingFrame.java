/*
 * Frame content with no fields whose type is always PingFrame.
 */
package app.quic;

public record PingFrame() implements FrameContent {

    @Override
    public FrameType getType() {
        return FrameType.PingFrame;
    }

}
