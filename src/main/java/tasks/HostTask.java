package tasks;

import core.Multiaddr;

import host.LiteHost;

import java.util.Collection;

/**
 * A host's task; kind 12 dials the candidate addresses of a peer, in turn, until one connects.
 */
public final class HostTask implements Runnable {
    public final LiteHost host;
    public final int kind;
    public final Collection<?> addresses;

    public HostTask(LiteHost host, int kind, Collection<?> addresses) {
        this.host = host;
        this.kind = kind;
        this.addresses = addresses;
    }

    @Override
    public void run() {
        for (Object address : addresses) {
            try {
                host.dial((Multiaddr) address, "libp2p", 5000);
                return;
            } catch (Exception e) {
                // this candidate did not answer; try the next one
            }
        }
    }
}
