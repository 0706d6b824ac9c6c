/*
 * Demo running two hosts in one process. After a lite request and reply, A dials B again for
 * libp2p and sends CONNECT on a new stream. It then polls A's connection list until a third
 * connection appears and reports on it.
 */
package host;

import app.holepunch.Dcutr;
import app.holepunch.HolePunchHandler;
import app.quic.ClientConnection;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Starts two hosts on loopback: A sends B a lite ProtoSelect request, then opens the hole-punching
 * exchange with B, which ends in a new direct connection from A to B.
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick free ports; localAddress holds the port actually bound.
        LiteHost a = new LiteHost(new InetSocketAddress("127.0.0.1", 0));
        LiteHost b = new LiteHost(new InetSocketAddress("127.0.0.1", 0));
        System.out.println("host A " + a.localAddress.get() + ", host B " + b.localAddress.get());

        b.handlers.put("/lite/swap/1.0.0", (protocol, stream, data) ->
                stream.write(("B got " + new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8), true));
        ClientConnection lite = a.dial(b.localAddress.get(), "lite", 5000);
        byte[] reply = LiteHost.request(lite, "hello".getBytes(StandardCharsets.UTF_8), 5);
        System.out.println("lite reply: " + new String(reply, StandardCharsets.UTF_8));

        a.handlers.put("/libp2p/dcutr", new HolePunchHandler(a));
        b.handlers.put("/libp2p/dcutr", new Dcutr(b));
        ClientConnection relayed = a.dial(b.localAddress.get(), "libp2p", 5000);
        // The lookup returns the HolePunchHandler put just above, and sendConnect starts the
        // exchange on a fresh stream of the relayed connection.
        a.handlers.get("/libp2p/dcutr").sendConnect(a.openStream(relayed));
        // Waits up to 500 * 20 ms = 10 s. The lite and relayed dials are the first two
        // connections, so a third, at index 2, is the direct one.
        for (int i = 0; i < 500 && a.connections.size() < 3; i++) {
            Thread.sleep(20);
        }
        if (a.connections.size() < 3) {
            System.out.println("no direct connection");
            System.exit(1);
        }
        ClientConnection direct = a.connections.get(2);
        System.out.println("direct connection: " + direct.getDescription()
                + (direct.isConnected() ? ", connected" : ", not connected"));
        System.exit(0);
    }
}
