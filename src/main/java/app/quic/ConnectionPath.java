/*
 * Value object for one connection path: local and remote address and port, plus the local and
 * remote connection id bytes. equals, hashCode and toString all go through fieldValues, so the
 * field order fixed there is shared by all three methods.
 */
package app.quic;

import java.net.InetAddress;
import java.util.Arrays;

import app.core.AbstractFrame;

public final class ConnectionPath extends AbstractFrame {
    public final InetAddress localAddress;
    public final byte[] localConnectionId;
    public final int localPort;
    public final InetAddress remoteAddress;
    public final byte[] remoteConnectionId;
    public final int remotePort;

    public ConnectionPath(InetAddress localAddress, int localPort, InetAddress remoteAddress, int remotePort, byte[] localConnectionId, byte[] remoteConnectionId) {
        this.localAddress = localAddress;
        this.localPort = localPort;
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        this.localConnectionId = localConnectionId;
        this.remoteConnectionId = remoteConnectionId;
    }

    /**
     * Order is local address, local port, remote address, remote port, local id, remote id;
     * toString pairs names with values by this index, so both lists must keep six entries in step.
     */
    private Object[] fieldValues() {
        Integer localPortValue = Integer.valueOf(this.localPort);
        Integer remotePortValue = Integer.valueOf(this.remotePort);
        byte[] localId = this.localConnectionId;
        byte[] remoteId = this.remoteConnectionId;
        return new Object[]{this.localAddress, localPortValue, this.remoteAddress, remotePortValue, localId, remoteId};
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal = false;
        // The exact class check excludes subclasses; the id arrays enter Arrays.equals as plain
        // objects, so they match only when both paths hold the same array instances.
        if (obj != null && ConnectionPath.class == obj.getClass()) {
            equal = Arrays.equals(fieldValues(), ((ConnectionPath) obj).fieldValues());
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        // Class hash plus 31 times the field array hash; it uses the same field array as equals,
        // so equal paths hash alike.
        return ConnectionPath.class.hashCode() + (Arrays.hashCode(fieldValues()) * 31);
    }

    @Override
    public final String toString() {
        Object[] fieldValues = fieldValues();
        String[] names = "g;h;i;j;k;l".length() != 0 ? "g;h;i;j;k;l".split(";") : new String[0];
        Class<ConnectionPath> cls = ConnectionPath.class;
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
