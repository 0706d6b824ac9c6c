/*
 * Carries a flow-control limit, optionally tied to a stream id, and reports the DataBlockedFrame
 * type whichever constructor built it. Equality, hashing and toString use only the limit together
 * with the exact class.
 */
package app.quic;

import app.core.AbstractFrame;
import java.util.Arrays;

/**
 * DATA_BLOCKED frame holding a single limit value, or MAX_STREAM_DATA with its stream.
 */
@SuppressWarnings("ALL")
public final class DataBlockedFrame extends AbstractFrame implements FrameContent {
    public final long limit;

    public DataBlockedFrame(long limit) {
        this.limit = limit;
    }

    // the stream of a MAX_STREAM_DATA frame (wire 0x11); -1 for DATA_BLOCKED
    public int streamId = -1;

    /**
     * The field initializer runs before this body, so the -1 default is replaced by the given
     * stream id.
     */
    public DataBlockedFrame(int streamId, long limit) {
        this.limit = limit;
        this.streamId = streamId;
    }

    @Override
    public FrameType getType() {
        return FrameType.DataBlockedFrame;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == DataBlockedFrame.class &&
                Arrays.equals(new Object[] { limit }, new Object[] { ((DataBlockedFrame)obj).limit });
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { limit }) * 31 + DataBlockedFrame.class.hashCode();
    }

    @Override
    public String toString() {
        Object[] values = { limit };
        String[] names = "g".isEmpty()? new String[0] : "g".split(";");
        StringBuilder sb = new StringBuilder();
        AbstractFrame.appendClassName(DataBlockedFrame.class, sb, "[");
        for(int index = 0; index < names.length; index++) {
            sb.append(names[index]).append("=").append(values[index]);
            if(index != names.length - 1) sb.append(", ");
        }
        return sb.append(']').toString();
    }
}
