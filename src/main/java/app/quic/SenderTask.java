/*
 * Runs either the one-time shutdown of a connection or its sender loop. The loop waits up to 10 ms
 * on the connection's state condition, so a signal wakes it early and otherwise it polls. It then
 * checks the idle timeout, handles an expired loss timer and sends whatever is queued, until the
 * connection is terminated.
 */
package app.quic;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Kind 1: the sender loop (sends what is queued, fires the probe and idle timers); kind 0: the
 * final shutdown after the closing or draining period.
 */
public final class SenderTask implements Runnable {
    public final QuicSenderBase connection;
    public final int kind;

    public SenderTask(QuicSenderBase connection, int kind) {
        this.connection = connection;
        this.kind = kind;
    }

    @Override
    public void run() {
        QuicSenderBase c = this.connection;
        if (kind == 0) {
            c.shutdown();
            return;
        }
        while (!c.terminated) {
            c.stateLock.lock();
            try {
                // await needs the lock held; a signal and the 10 ms timeout both just go on to the
                // checks below.
                c.stateChanged.await(10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            } finally {
                c.stateLock.unlock();
            }
            long now = System.currentTimeMillis();
            if (c.timerArmed.get() && now - c.lastActivityTime.get() > c.idleTimeout.get()) {
                c.shutdown();
                return;
            }
            long timer = c.lossTimer;
            // A lossTimer of 0 means none is set. Once it expires, each level first runs loss
            // detection; a level that is not discarded and still has ack-eliciting packets in
            // flight gets a flight of frames queued. updateTimers then rearms the timer.
            if (timer != 0 && now >= timer) {
                c.ptoCount.incrementAndGet();
                for (EncryptionLevel level : EncryptionLevel.levels) {
                    SpaceTracker space = c.spaces[level.ordinal()];
                    space.detectLostPackets();
                    if (!space.discarded && space.ackElicitingInFlight.get() > 0) {
                        c.senders[level.ordinal()].pendingFlights.add((Frame[]) new ErrorSupplier(1).get());
                    }
                }
                c.updateTimers();
            }
            try {
                c.sendPackets();
            } catch (IOException e) {
                c.handleError(e);
            }
        }
    }
}
