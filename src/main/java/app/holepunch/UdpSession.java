/*
 * Holder of four final fields (a supplier, a multiaddress, a datagram socket and a QUIC endpoint)
 * whose equals, hashCode and toString all work from one four-element array of those fields.
 */
package app.holepunch;

import core.Multiaddr;

import app.core.AbstractFrame;

import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.function.Supplier;

import quic.QuicEndpoint;

public final class UdpSession extends AbstractFrame {
    public final Supplier supplier;
    public final Multiaddr address;
    public final DatagramSocket socket;
    public final QuicEndpoint endpoint;

    public UdpSession(Supplier supplier, Multiaddr address, DatagramSocket datagramSocket, QuicEndpoint endpoint) {
        this.supplier = supplier;
        this.address = address;
        this.socket = datagramSocket;
        this.endpoint = endpoint;
    }

    /**
     * The order is supplier, address, socket, endpoint; toString pairs these by position with its
     * names, so both orders must agree.
     */
    private Object[] fieldValues() {
        DatagramSocket datagramSocket = this.socket;
        QuicEndpoint endpoint = this.endpoint;
        return new Object[]{this.supplier, this.address, datagramSocket, endpoint};
    }

    @Override
    public final boolean equals(Object obj) {
        // Null or any other class is unequal; otherwise the four fields are compared pairwise with
        // their own equals.
        if (obj == null || UdpSession.class != obj.getClass()) {
            return false;
        }
        return Arrays.equals(fieldValues(), ((UdpSession) obj).fieldValues());
    }

    @Override
    public final int hashCode() {
        // The field-array hash is scaled by 31 and added to the class hash.
        return UdpSession.class.hashCode() + (Arrays.hashCode(fieldValues()) * 31);
    }

    @Override
    public final String toString() {
        Object[] values = fieldValues();
        int length = "g;h;i;j".length();
        String[] names;
        if (length == 0) {
            names = new String[0];
        } else {
            // Splitting gives four names, g to j, one per field value, so the output ends with
            // g=..., h=..., i=..., j=...].
            names = "g;h;i;j".split(";");
        }
        StringBuilder builder = new StringBuilder();
        // type name followed by "[name=value, ...]"
        AbstractFrame.appendClassName(UdpSession.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
