package tasks;

import core.Multiaddr;

import host.LiteHost;

import java.util.Collection;

/**
 * Dials the candidate addresses of a peer, in turn, until one connects.
 */
public final class HostTask implements Runnable {
    public final LiteHost host;
    public final int timeoutSeconds;
    public final Collection<?> addresses;

    public HostTask(LiteHost host, int timeoutSeconds, Collection<?> addresses) {
        this.host = host;
        this.timeoutSeconds = timeoutSeconds;
        this.addresses = addresses;
    }

    @Override
    public void run() {
        for (Object address : addresses) {
            try {
                host.dial((Multiaddr) address, "libp2p", timeoutSeconds * 1000L);
                return;
            } catch (Exception e) {
                // this candidate did not answer; try the next one
            }
        }
    }
}
