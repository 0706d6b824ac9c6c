/*
 * Immutable pair of a QuicPacket and the Consumer callback that goes with it, with value equality.
 * equals, hashCode and toString all read fieldValues, which lists the packet before the callback.
 */
package app.quic;

import java.util.Arrays;
import java.util.function.Consumer;

import app.core.AbstractFrame;

public final class PacketSendTask extends AbstractFrame {
    public final Consumer callback;
    public final QuicPacket packet;

    public PacketSendTask(QuicPacket packet, Consumer callback) {
        this.packet = packet;
        this.callback = callback;
    }

    private Object[] fieldValues() {
        return new Object[]{this.packet, this.callback};
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal = false;
        if (obj != null && PacketSendTask.class == obj.getClass()) {
            // Exact class match required; each field is compared with its own equals, so a
            // callback without its own equals matches only itself.
            equal = Arrays.equals(fieldValues(), ((PacketSendTask) obj).fieldValues());
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        // Class hash plus 31 times the field array hash, so two equal tasks hash alike.
        return PacketSendTask.class.hashCode() + (Arrays.hashCode(fieldValues()) * 31);
    }

    @Override
    public final String toString() {
        Object[] fieldValues = fieldValues();
        // Names are split from a fixed list and paired by index with fieldValues; both must stay
        // the same length, or the loop reads past the value array.
        String[] names = "g;h".length() != 0 ? "g;h".split(";") : new String[0];
        Class<PacketSendTask> cls = PacketSendTask.class;
        StringBuilder sb = new StringBuilder();
        AbstractFrame.appendClassName(cls, sb, "[");
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]);
            sb.append("=");
            sb.append(fieldValues[i]);
            if (i != names.length - 1) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }
}
