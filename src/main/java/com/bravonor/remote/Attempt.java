package com.bravonor.remote;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.LongSupplier;

/** One bounded discovery attempt. Owns a monotonic deadline, hands its shrinking
 *  remainder to each probe's timeout, tracks every probe socket, and can be cancelled
 *  as a whole. commit() holds the same lock cancel() takes, so once cancel wins no
 *  further commit runs. */
public final class Attempt {
    /**
     * Clock stuck at 0 under a MAX_VALUE deadline, so it never expires; timeout() and register()
     * bypass it entirely.
     */
    public static final Attempt NONE = new Attempt(Long.MAX_VALUE, () -> 0L);

    final long deadline;
    final LongSupplier mono;
    private final List<Closeable> open = new ArrayList<>();
    private boolean cancelled;

    public Attempt(long deadline, LongSupplier mono) { this.deadline = deadline; this.mono = mono; }

    /**
     * The deadline is exclusive: live is false once the clock equals it.
     */
    public synchronized boolean live() { return !cancelled && mono.getAsLong() < deadline; }

    public void check() throws IOException { if (!live()) throw new IOException("discovery attempt over"); }

    /** Next probe's timeout = the remaining budget, capped at prev; IOE once spent. */
    public int timeout(int prev) throws IOException {
        if (this == NONE) return prev;
        synchronized (this) {
            long left = deadline - mono.getAsLong();
            if (cancelled || left <= 0) throw new IOException("discovery attempt over");
            // prev 3000 with 1200 ms left gives 1200; with 10 s left gives 3000. Never below 1,
            // and the cast fits because the result is at most prev.
            return (int) Math.max(1, Math.min(prev, left));
        }
    }

    /** Track a probe socket so cancel() can close it; closes it at once if the attempt is over. */
    public void register(Closeable c) throws IOException {
        if (this == NONE) return;
        synchronized (this) { if (live()) { open.add(c); return; } }
        // Closed outside the lock, then the caller gets an IOException.
        quietly(c);
        throw new IOException("discovery attempt over");
    }

    public synchronized void release(Closeable c) { open.remove(c); }

    /** Run the callback only if still live (atomic with cancel); else return fallback. */
    public <T> T commit(java.util.concurrent.Callable<T> c, T fallback) throws IOException {
        synchronized (this) {
            if (!live()) return fallback;
            // The callback runs under the lock, so cancel() waits for it; checked exceptions come
            // out as IOException.
            try { return c.call(); } catch (IOException | RuntimeException e) { throw e; }
            catch (Exception e) { throw new IOException(e); }
        }
    }

    public void cancel() {
        List<Closeable> snapshot;
        // Sockets are closed after the lock is released, so a slow close does not block other
        // callers.
        synchronized (this) { cancelled = true; snapshot = new ArrayList<>(open); open.clear(); }
        for (Closeable c : snapshot) quietly(c);
    }

    static void quietly(Closeable c) { try { c.close(); } catch (Exception ignored) { } }
}
