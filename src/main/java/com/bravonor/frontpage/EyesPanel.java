/*
 * Builds a panel that shows a remote picture, refreshes it about once a second, and forwards taps
 * on it. start marks the panel active and calls poll, which runs Transport.poll on one daemon
 * worker thread and posts the result to the main looper; that handler shows or clears the frame
 * and schedules the next poll. A tap on the displayed fresh frame goes through the same worker,
 * one at a time. Results are checked against the generation captured when the work was queued, so
 * stop, resumed(false), visible(false) and destroy discard work that finishes later.
 */
package com.bravonor.frontpage;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class EyesPanel {
    interface Transport {
        Frame poll(boolean heartbeat) throws Exception;
        String tap(String frameId, int x, int y, String requestId) throws Exception;
        default void cancel() {}
        void stop() throws Exception;
    }

    static final class Frame {
        final Bitmap bitmap;
        final String id;
        final long ageMs;
        /**
         * Stamped when the frame object is built, on the worker for polled frames, so ageMs plus
         * the time since this gives the frame's age when it reaches the main thread.
         */
        final long producedAt = SystemClock.elapsedRealtime();
        final String message;
        Frame(Bitmap bitmap, String id, long ageMs, String message) {
            this.bitmap = bitmap; this.id = id; this.ageMs = ageMs; this.message = message;
        }
    }

    final RemotePage remote;
    final LinearLayout panel;
    final TextView toggle;
    final TextView status;
    final EyesFrameView picture;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs polls, taps and transport.stop in the order they were submitted; daemon
     * so it cannot keep the process alive.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "eyes-view"); thread.setDaemon(true); return thread;
    });
    /**
     * One shared instance, so removeCallbacks(refresh) in stop can cancel a pending scheduled
     * poll.
     */
    final Runnable refresh = this::poll;

    Transport transport;
    volatile boolean active, resumed, visible, closed;
    /**
     * Incremented by start, stop and destroy; queued work captures it and current() rejects
     * results once it has moved on.
     */
    volatile int generation;
    /**
     * Zero means no heartbeat has been sent in this session yet.
     */
    long heartbeatAt;
    /**
     * While a press awaits its reply, poll results stop overwriting the status text and further
     * taps are ignored.
     */
    boolean tapBusy;

    EyesPanel(RemotePage remote, Transport transport) {
        this.remote = remote;
        this.transport = transport;
        panel = new LinearLayout(remote.dashboard); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setTag("eyes-panel");
        toggle = remote.pill("Open Eyes"); toggle.setTag("eyes-toggle");
        toggle.setContentDescription("Open Eyes: see and tap the TV picture");
        toggle.setOnClickListener(view -> { if (active) stop(); else start(); });
        panel.addView(toggle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, remote.dp(48)));
        status = remote.label("See the box picture here and tap a control in it.", 13);
        status.setTag("eyes-status"); status.setGravity(Gravity.CENTER);
        panel.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        picture = new EyesFrameView(remote.dashboard); picture.setVisibility(View.GONE); picture.press = this::tap;
        panel.addView(picture, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, remote.dp(250)));
    }

    void start() {
        // resumed and visible start false, so nothing happens until both resumed(true) and
        // visible(true) have been called.
        if (closed || !resumed || !visible) return;
        // Resetting heartbeatAt makes the first poll of each session a heartbeat.
        active = true; generation++; heartbeatAt = 0; toggle.setText("Close Eyes");
        picture.setVisibility(View.VISIBLE); status.setText("Waiting for the box picture\u2026"); poll();
    }

    void stop() {
        boolean wasActive = active;
        active = false; generation++; tapBusy = false; main.removeCallbacks(refresh); picture.clear();
        picture.setVisibility(View.GONE); toggle.setText("Open Eyes"); status.setText("Eyes closed.");
        // cancel runs on the calling thread so it can reach a transport call in progress, while
        // stop is queued behind any pending worker tasks; both happen only if the panel was
        // active.
        if (wasActive) transport.cancel();
        if (wasActive && !closed) worker.execute(() -> { try { transport.stop(); } catch (Exception ignored) {} });
    }

    void resumed(boolean value) { resumed = value; if (!value) stop(); }
    void visible(boolean value) { visible = value; if (!value) stop(); }
    boolean current(int value) { return !closed && active && resumed && visible && generation == value; }

    void poll() {
        if (!active || !resumed || !visible || closed) return;
        int value = generation;
        // True for the first poll or once 10 s have passed, e.g. heartbeatAt 3000 and now 13000
        // gives 10000, a heartbeat; now 12999 does not.
        boolean heartbeat = SystemClock.elapsedRealtime() - heartbeatAt >= 10_000 || heartbeatAt == 0;
        if (heartbeat) heartbeatAt = SystemClock.elapsedRealtime();
        worker.execute(() -> {
            // State may have changed while this task waited in the queue.
            if (!current(value)) return;
            Frame frame;
            // Any failure becomes a frame with no bitmap, so the picture is cleared and the
            // message shown.
            try { frame = transport.poll(heartbeat); } catch (Exception unavailable) {
                frame = new Frame(null, "", 0,
                        "Eyes is unavailable. Check the house connection and the box Eyes switch.");
            }
            Frame delivered = frame;
            main.post(() -> {
                // A result for a stale generation is dropped; its bitmap is recycled because it
                // will never be displayed.
                if (!current(value)) { if (delivered.bitmap != null) delivered.bitmap.recycle(); return; }
                // Age is ageMs plus the time since producedAt, e.g. ageMs 4200 and 900 ms in
                // transit gives 5100, so the picture is cleared.
                long now = SystemClock.elapsedRealtime();
                // Frames older than five seconds are not shown.
                if (delivered.bitmap == null || delivered.id.isEmpty() || delivered.ageMs < 0
                        || delivered.ageMs + now - delivered.producedAt > 5000) {
                    picture.clear();
                    if (!tapBusy) status.setText(delivered.message);
                } else {
                    // Passes the estimated capture time, producedAt minus ageMs, in
                    // elapsedRealtime terms.
                    picture.frame(delivered.bitmap, delivered.id, delivered.producedAt - delivered.ageMs);
                    if (!tapBusy) status.setText(delivered.message);
                }
                // The next poll is scheduled only after this result is handled, so at most one
                // poll is in flight and the period is one second plus the poll time.
                main.postDelayed(refresh, 1000);
            });
        });
    }

    void tap(String frameId, int x, int y) {
        // Only a press on the frame currently shown, while it is still fresh, is sent.
        if (!active || !resumed || !visible || closed || tapBusy || !picture.fresh()
                || !frameId.equals(picture.frameId)) return;
        tapBusy = true;
        // Each press gets a new random request id.
        int value = generation; String request = UUID.randomUUID().toString();
        status.setText("Sending press to the box\u2026");
        worker.execute(() -> {
            if (!current(value)) return;
            String message;
            try { message = transport.tap(frameId, x, y, request); } catch (Exception failed) {
                message = "The box has not confirmed the press. Check the TV before trying again.";
            }
            String confirmed = message;
            main.post(() -> {
                // A stale reply leaves tapBusy set; stop already reset it to false.
                if (!current(value)) return;
                tapBusy = false; status.setText(confirmed);
            });
        });
    }

    void destroy() {
        // stop runs before closed is set so transport.stop is still queued; shutdown lets that
        // queued call finish.
        stop(); closed = true; generation++; main.removeCallbacksAndMessages(null); worker.shutdown();
    }

    /**
     * Placeholder transport that never contacts anything and only returns explanatory messages.
     */
    static Transport unavailable() {
        return new Transport() {
            public Frame poll(boolean heartbeat) { return new Frame(null, "", 0, "Eyes connection is not ready yet."); }
            public String tap(String frameId, int x, int y, String requestId) {
                return "Eyes connection is not ready. No press was sent.";
            }
            public void stop() {}
        };
    }
}
