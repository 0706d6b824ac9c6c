/*
 * Converts a peer's UDP socket address to and from binary multiaddr form. The constructor encodes,
 * decode checks each protocol code in order, and resolveAddresses keeps only the received
 * addresses that decode and match the host's address family. Codes are unsigned varints, and only
 * the ip, udp, quic-v1 sequence is accepted.
 */
package core;

import com.google.protobuf.ByteString;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A peer's address in binary multiaddr form: /ip4 or /ip6, /udp, /quic-v1.
 */
public final class Multiaddr {
    private static final int IP4 = 0x04, IP6 = 0x29, UDP = 0x0111, QUIC_V1 = 0x01cc;

    public final PeerId peerId;
    public final byte[] bytes;
    public final InetSocketAddress address;

    public Multiaddr(PeerId peerId, InetSocketAddress address) {
        this.peerId = peerId;
        this.address = address;
        byte[] ip = address.getAddress().getAddress();
        ByteBuffer buffer = ByteBuffer.allocate(ip.length + 8);
        buffer.put((byte) (ip.length == 4 ? IP4 : IP6)).put(ip);
        // 0x91 0x02 is the varint of the udp code 0x0111, then the port as two big-endian bytes;
        // 0xcc 0x03 is the varint of quic-v1, 0x01cc.
        buffer.put((byte) 0x91).put((byte) 0x02).putShort((short) address.getPort());
        buffer.put((byte) 0xcc).put((byte) 0x03);
        // The layout needs only ip.length + 7 bytes, so copying up to position drops the spare
        // byte; an IPv4 address gives 11 bytes.
        this.bytes = Arrays.copyOf(buffer.array(), buffer.position());
    }

    public AddressKind kind() {
        return address.getAddress().getAddress().length == 4 ? AddressKind.IP4 : AddressKind.IP6;
    }

    // Reads /ip4|ip6/<address>/udp/<port>/quic-v1; anything else is refused.
    public static Multiaddr decode(PeerId peerId, byte[] bytes) throws UnknownHostException {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        int code = readCode(buffer);
        if (code != IP4 && code != IP6) {
            throw new IllegalArgumentException("not an ip address: " + code);
        }
        byte[] ip = new byte[code == IP4 ? 4 : 16];
        buffer.get(ip);
        if (readCode(buffer) != UDP) {
            throw new IllegalArgumentException("not a udp address");
        }
        // The port is read unsigned, so 0x9c40 gives 40000, not a negative number.
        int port = buffer.getShort() & 0xffff;
        // Bytes left after quic-v1 are refused as well.
        if (readCode(buffer) != QUIC_V1 || buffer.hasRemaining()) {
            throw new IllegalArgumentException("not a quic-v1 address");
        }
        return new Multiaddr(peerId, new InetSocketAddress(InetAddress.getByAddress(ip), port));
    }

    private static int readCode(ByteBuffer buffer) {
        int value = 0;
        // Unsigned LEB128: low 7 bits first, and a set high bit means another byte follows;
        // running past the end throws BufferUnderflowException.
        for (int shift = 0; ; shift += 7) {
            int b = buffer.get() & 0xff;
            value |= (b & 0x7f) << shift;
            if (b < 0x80) {
                return value;
            }
        }
    }

    // The observed addresses that decode and are of the host's kind, tied to the peer.
    public static ArrayList<Multiaddr> resolveAddresses(PeerId peer, List<ByteString> addresses, AddressKind kind) {
        ArrayList<Multiaddr> result = new ArrayList<>();
        for (ByteString bytes : addresses) {
            try {
                // Any decode failure only skips that entry, so one malformed address does not
                // reject the whole list.
                Multiaddr multiaddr = decode(peer, bytes.toByteArray());
                if (multiaddr.kind() == kind) {
                    result.add(multiaddr);
                }
            } catch (RuntimeException | UnknownHostException ignored) {
                // an address that does not decode is no candidate
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return (kind() == AddressKind.IP4 ? "/ip4/" : "/ip6/") + address.getAddress().getHostAddress()
                + "/udp/" + address.getPort() + "/quic-v1";
    }
}
