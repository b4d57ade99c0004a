/*
 * Gives a caller's screen Attempt a child I/O Attempt whose deadline is the earlier of the
 * requested deadline and the screen's own timeout. The child is cancelled when the screen is
 * cancelled or when a shared timer fires at that deadline. Streams wrapped by guard check the
 * child around every read. close must run, usually through try-with-resources, to stop the timer,
 * cancel the child and unregister from the screen.
 */
package com.bravonor.frontpage;

import com.bravonor.remote.Attempt;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

final class AgentIoLease implements Closeable {
    /**
     * Two daemon threads serve the deadlines of all leases, and being daemons they never keep the
     * process alive.
     */
    private static final ScheduledThreadPoolExecutor TIMER =
            new ScheduledThreadPoolExecutor(2, r -> {
                Thread t = new Thread(r, "agent-io-deadline");
                t.setDaemon(true);
                return t;
            });
    static {
        // Makes each close remove its cancelled deadline from the queue right away instead of
        // leaving it there until its delay runs out.
        TIMER.setRemoveOnCancelPolicy(true);
    }

    private final Attempt screen;
    final Attempt io;
    private final Closeable cancel;
    private final ScheduledFuture<?> timer;

    AgentIoLease(Attempt screen, long deadline, LongSupplier clock) throws IOException {
        if (screen == Attempt.NONE) {
            throw new IllegalArgumentException("screen cancellation required");
        }
        this.screen = screen;
        long d = Math.min(deadline, clock.getAsLong()
                + screen.timeout(Integer.MAX_VALUE));
        io = new Attempt(d, clock);
        cancel = io::cancel;
        // Cancelling the screen attempt also cancels this I/O attempt.
        screen.register(cancel);
        timer = TIMER.schedule(io::cancel,
                Math.max(0, d - clock.getAsLong()), TimeUnit.MILLISECONDS);
    }

    InputStream guard(InputStream raw) {
        if (raw == null) return null;
        return new FilterInputStream(raw) {
            @Override public int read() throws IOException {
                io.check();
                int v = in.read();
                // Checked again after the read, so bytes read while the child was being cancelled
                // are not handed back as good data.
                io.check();
                return v;
            }

            @Override public int read(byte[] b, int o, int l) throws IOException {
                io.check();
                int n = in.read(b, o, l);
                io.check();
                return n;
            }
        };
    }

    @Override public void close() {
        // The child is cancelled here even if its deadline never came, so a stream still held
        // after close fails on its next read.
        timer.cancel(false);
        io.cancel();
        screen.release(cancel);
    }
}
