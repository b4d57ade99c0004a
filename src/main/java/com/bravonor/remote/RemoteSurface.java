/*
 * Holds what the Remote screen shows about the link, the picture and the menu. Every method is
 * synchronized, so protocol threads and the UI see one consistent state. begin mints a generation
 * and clears the per-visit facts, and current makes the update methods ignore calls that carry an
 * older generation or arrive after leave. Confirmation times feed healthy, which gates
 * tilesEnabled, pictureLive and the status, picture and menu lines; a confirmation STALE_MS old or
 * older makes all of them report the link as not live.
 */
package com.bravonor.remote;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Pure, thread-safe presentation model for the Remote's two data paths.
 *  Protocol threads may update these headline facts off the Android UI thread.
 *  A page generation is minted on entry and retired on leave. */
public final class RemoteSurface {
    public static final long STALE_MS = 15_000L;

    int gen;
    boolean visible;
    boolean linkUp;
    boolean menuFresh;
    boolean menuPending;
    long confirmedMono = -1L;
    long menuWallMs = -1L;
    boolean everConnected;
    String refusalLine;

    String endpoint = "";
    int frames;
    long lastFrameMono = -1L;
    long lastGapMs = -1L;
    String pictureNote;

    /**
     * Keeps everConnected, menuWallMs and endpoint across visits, so a later visit says
     * "Reconnecting" and can still show the old menu time.
     */
    public synchronized int begin() {
        gen++;
        visible = true;
        linkUp = menuFresh = menuPending = false;
        refusalLine = pictureNote = null;
        confirmedMono = -1L;
        frames = 0;
        lastFrameMono = lastGapMs = -1L;
        return gen;
    }

    /**
     * Bumping gen invalidates the number begin returned, so late callbacks from the closed page
     * change nothing.
     */
    public synchronized void leave() {
        gen++;
        visible = linkUp = false;
    }

    public synchronized boolean current(final int generation) {
        return visible && generation == gen;
    }

    /** Time since the last confirmation; 0 when nothing was confirmed yet. */
    public synchronized long msSinceConfirmed(final long monotonicMs) {
        // E.g. confirmed at 2 000 and asked at 7 500 gives 5 500; a clock reading earlier than the
        // confirmation gives 0 rather than a negative age.
        return confirmedMono >= 0 ? Math.max(0L, monotonicMs - confirmedMono) : 0L;
    }

    public synchronized int generation() { return gen; }

    public synchronized void connected(final int generation) {
        if (!current(generation)) return;
        linkUp = true;
        everConnected = true;
        refusalLine = null;
    }

    public synchronized boolean hasRefusal() { return refusalLine != null; }

    public synchronized String refusal() { return refusalLine; }

    public synchronized void refused(final int generation, final String line) {
        if (!current(generation)) return;
        linkUp = menuFresh = false;
        refusalLine = line;
    }

    /** @return true exactly when a menu read must be started. */
    public synchronized boolean pictureConfirmed(final int generation, final long confirmedAtMono) {
        if (!current(generation)) return false;
        confirmedMono = confirmedAtMono;
        linkUp = true;
        everConnected = true;
        refusalLine = null;
        // A menu that is already fresh or being read blocks a second read, so only the first
        // confirmation after a reset returns true; begin, linkFailed and noPicture clear both
        // flags.
        if (menuFresh || menuPending) return false;
        menuPending = true;
        return true;
    }

    /** Sets the host label shown in the proof line. */
    public synchronized void endpoint(final String label) { endpoint = label; }

    public synchronized void newFrame(final int generation, final long frameMono) {
        if (!current(generation)) return;
        // The first frame of a visit only sets the baseline; from the second frame on, lastGapMs
        // holds the time between the last two frames.
        if (lastFrameMono >= 0) lastGapMs = frameMono - lastFrameMono;
        lastFrameMono = frameMono;
        frames++;
    }

    public synchronized String proofLine() {
        // Locale.US keeps a dot as the decimal mark; e.g. a gap of 1 234 ms shows as "1.2 s".
        final String gap = lastGapMs < 0 ? "–"
                : String.format(Locale.US, "%.1f s", lastGapMs / 1000.0);
        return "Direct to the TV at " + endpoint + " · new frames " + frames
                + " · last gap " + gap;
    }

    /** A completed remote press: the key label (or "Sent.") and its round trip in ms. */
    public static String pressLine(final String keyLabel, final long ackMs) {
        return (keyLabel == null || keyLabel.isEmpty() ? "Sent." : keyLabel)
                + " (" + ackMs + " ms)";
    }

    public synchronized void linkFailed(final int generation) {
        if (!current(generation)) return;
        linkUp = menuFresh = menuPending = false;
    }

    /** Marks the link connected, records the confirmation and loads the menu in one step. */
    public synchronized void menuConfirmed(final int generation, final long loadedAtWall,
                                           final long confirmedAtMono) {
        if (!current(generation)) return;
        // connected must run first so that linkUp is already true when menuLoaded copies it into
        // menuFresh.
        connected(generation);
        confirmedMono = confirmedAtMono;
        menuLoaded(generation, loadedAtWall);
    }

    public synchronized void menuLoaded(final int generation, final long loadedAtWall) {
        if (!current(generation)) return;
        menuWallMs = loadedAtWall;
        // A menu that lands while the link is down keeps its time for menuLine but does not enable
        // the tiles.
        menuFresh = linkUp;
        menuPending = false;
    }

    synchronized boolean healthy(final long monotonicMs) {
        // The age must be strictly under STALE_MS: a link confirmed at 0 is still healthy at 14
        // 999 and stale at 15 000.
        return linkUp && confirmedMono >= 0 && monotonicMs - confirmedMono < STALE_MS;
    }

    public synchronized boolean tilesEnabled(final long monotonicMs) {
        return healthy(monotonicMs) && menuFresh;
    }

    public synchronized boolean pictureLive(final long monotonicMs) {
        return healthy(monotonicMs);
    }

    public synchronized String statusLine(final long monotonicMs) {
        if (refusalLine != null) return refusalLine;
        if (healthy(monotonicMs)) return "Connected to the TV.";
        return everConnected ? "Reconnecting to the TV…" : "Connecting to the TV…";
    }

    public synchronized void noPicture(final int generation, final String line) {
        if (!current(generation)) return;
        linkUp = menuFresh = menuPending = false;
        pictureNote = line;
    }

    public synchronized String pictureLine(final long monotonicMs) {
        if (pictureNote != null && !healthy(monotonicMs)) return pictureNote;
        if (confirmedMono < 0) return "No picture yet.";
        // Whole seconds, truncated: confirmed at 1 000 and asked at 13 500 reads "12 s ago".
        final long age = Math.max(0L, (monotonicMs - confirmedMono) / 1000L);
        return healthy(monotonicMs)
                ? "Live picture · confirmed " + age + " s ago"
                : "Picture NOT live · last confirmed " + age + " s ago";
    }

    public synchronized String menuLine(final long nowMono) {
        if (tilesEnabled(nowMono)) return "";
        if (menuWallMs < 0) return "Waiting for the TV's menu…";
        // A new formatter is built on each call and uses the device's default time zone, printing
        // e.g. "3:05 PM".
        final String moment = new SimpleDateFormat("h:mm a", Locale.US)
                .format(new Date(menuWallMs));
        return "Menu from " + moment
                + " · reconnecting, taps paused until the TV answers.";
    }
}
