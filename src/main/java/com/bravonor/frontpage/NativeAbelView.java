/*
 * Builds a chat panel inside the given layout, made of a scrolling transcript, a status line, an
 * input box and Send and restart buttons, and keeps it in step with a remote chat through
 * background exchanges. An exchange either submits a prompt with a client-made turn id or, with a
 * null prompt, fetches history. At most one exchange is in flight, tracked by `active`, and its
 * result is applied on the main thread only while that attempt is still current and the panel is
 * visible. Rendering the history sets the next poll delay, the pending state and a lock when the
 * last turn is uncertain. `resume` starts polling, `pause` stops it and clears the transcript, and
 * `destroy` also stops the worker.
 */
package com.bravonor.frontpage;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravonor.remote.Attempt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native text chat with Abel. */
final class NativeAbelView {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs exchanges in submission order, off the main thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ScrollView scroll;
    private final LinearLayout messages;
    private final TextView status;
    private final EditText input;
    private final Button send;
    private final Button restart;

    private boolean visible;
    private Attempt active;
    /**
     * Turn id and text of a message that was sent but not yet confirmed by the server; both are
     * null once it is confirmed or abandoned.
     */
    private String unsentId;
    private String unsentText;
    /** The latest turn whose result could not be confirmed. */
    private String uncertainTurn;
    /**
     * Uncertain turn id the user chose to restart from; it is sent as the reset marker with the
     * next prompt.
     */
    private String restartAfter;

    NativeAbelView(Activity activity, LinearLayout parent) {
        scroll = new ScrollView(activity);
        messages = new LinearLayout(activity);
        messages.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(messages);
        // Height 0 with weight 1 lets the transcript take all space left by the controls below it.
        parent.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        status = new TextView(activity);
        status.setTextColor(Color.WHITE);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        parent.addView(status);

        input = new EditText(activity);
        input.setHint("Message Abel");
        input.setMaxLines(4);
        parent.addView(input);

        send = new Button(activity);
        send.setText("Send");
        send.setEnabled(false);
        parent.addView(send);

        restart = new Button(activity);
        restart.setText("Start a new conversation");
        restart.setVisibility(View.GONE);
        parent.addView(restart);
        restart.setOnClickListener(v -> new AlertDialog.Builder(activity)
                .setMessage("Abel could not confirm the last reply. Start a fresh conversation and write a new message?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Start new", (d, w) -> {
                    // Recording the uncertain turn makes the next history render see a match and
                    // unlock, and makes the next prompt carry it as a reset.
                    restartAfter = uncertainTurn;
                    clearSubmitted();
                    input.setText("");
                    restart.setVisibility(View.GONE);
                    input.setEnabled(true);
                    send.setEnabled(true);
                    input.requestFocus();
                    status.setText("Write a new message to Abel.");
                }).show());

        send.setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (text.isEmpty()) return;
            // The limit counts UTF-8 bytes, not characters: 2000 three-byte characters make 6000
            // bytes and are rejected.
            if (text.getBytes(StandardCharsets.UTF_8).length > 4096) {
                status.setText("Message is too long.");
                return;
            }
            // Resending the same text keeps its turn id, so a retry after an unconfirmed send
            // reuses the id; edited text gets a fresh id.
            if (!text.equals(unsentText)) {
                unsentId = UUID.randomUUID().toString();
                unsentText = text;
            }
            status.setText("Sending to Abel...");
            // If an exchange is already in flight or the panel is hidden, this call does nothing.
            exchange(text, unsentId);
        });
    }

    void resume() {
        visible = true;
        // The first history fetch schedules each later poll itself.
        refresh();
    }

    void pause() {
        visible = false;
        // Drops queued polls and retries so nothing fires while hidden.
        main.removeCallbacksAndMessages(null);
        Attempt pending = active;
        // Clearing `active` makes the main-thread result of the cancelled attempt fail its
        // currency check.
        if (pending != null) pending.cancel();
        active = null;
        // Plaintext intentionally disappears when the screen is hidden.
        messages.removeAllViews();
        send.setEnabled(false);
    }

    void destroy() {
        pause();
        worker.shutdownNow();
    }

    private void refresh() {
        exchange(null, null);
    }

    private void exchange(String prompt, String turnId) {
        if (!visible || active != null) return;
        // Removes queued polls so only one poll chain is ever scheduled.
        main.removeCallbacksAndMessages(null);
        // A 60-second deadline on the elapsed-realtime clock, which wall-clock changes do not
        // affect.
        Attempt current = new Attempt(
                SystemClock.elapsedRealtime() + 60_000L,
                SystemClock::elapsedRealtime);
        active = current;
        send.setEnabled(false);
        // Only prompts carry the restart marker; history polls send null.
        String reset = prompt == null ? null : restartAfter;
        worker.execute(() -> {
            JSONObject result = null;
            try {
                // Any failure leaves `result` null and is handled like an error reply.
                result = AbelOwnerTransport.exchange(
                        current, prompt, turnId, reset);
            } catch (IOException | GeneralSecurityException
                     | RuntimeException expected) {
                // A failed poll is retried below like any other error.
            }
            JSONObject finalResult = result;
            main.post(() -> {
                // Results of a superseded or hidden attempt are dropped.
                if (active != current || !visible) return;
                active = null;
                current.cancel();
                if (finalResult == null || finalResult.has("error")) {
                    // Code 0 means no result at all; otherwise the reply's `status` field is used.
                    int code = finalResult == null ? 0
                            : finalResult.optInt("status");
                    if (code == 401 || code == 403) {
                        // Unauthorized: clear any visible history.
                        messages.removeAllViews();
                        restart.setVisibility(View.GONE);
                    }
                    status.setText(code == 401 || code == 403
                            ? "Abel chat needs handset authorization."
                            : "Checking Abel chat again shortly...");
                    // Every failure, including authorization errors, is polled again after 5 s.
                    main.postDelayed(this::refresh, 5000L);
                    return;
                }
                if (prompt != null) {
                    // Only an echo of the same turn id confirms the send; otherwise the unsent
                    // state stays so a retry reuses the id.
                    if (turnId.equals(finalResult.optString("turn_id"))) {
                        clearSubmitted();
                    }
                    // `active` is already null here, so this history fetch is allowed to run.
                    refresh();
                } else {
                    showHistory(finalResult.optJSONArray("turns"));
                }
            });
        });
    }

    private void clearSubmitted() {
        if (input.getText().toString().trim().equals(unsentText)) {
            input.setText("");
        }
        unsentId = null;
        unsentText = null;
    }

    void showHistory(JSONArray turns) {
        // A reply without a turn array is retried after 5 s, and the transcript is left as it was.
        if (turns == null) {
            status.setText("Could not read chat history.");
            main.postDelayed(this::refresh, 5000L);
            return;
        }
        messages.removeAllViews();
        boolean pending = false;
        uncertainTurn = null;
        for (int index = 0; index < turns.length(); index++) {
            JSONObject turn = turns.optJSONObject(index);
            if (turn == null) continue;
            // A turn in the history carrying the unsent id proves the server stored it.
            if (turn.optString("turn_id").equals(unsentId)) clearSubmitted();
            addLine("You", turn.optString("message"));
            String state = turn.optString("state");
            if ("answered".equals(state)) addLine("Abel", turn.optString("answer"));
            else if ("pending".equals(state) || "running".equals(state)) pending = true;
            else {
                // Every state other than answered, pending or running, including a missing one,
                // gets this placeholder.
                addLine("Abel", "No confirmed reply for this message.");
                // Only an uncertain last turn locks the conversation.
                if (index == turns.length() - 1
                        && "uncertain".equals(state)) {
                    uncertainTurn = turn.optString("turn_id");
                }
            }
        }
        // Pending wins over the retry hint, which shows only while an unsent id remains.
        status.setText(pending ? "Waiting for Abel..."
                : unsentId == null ? "" : "Message unconfirmed. Tap Send to retry.");
        // A restart marker stays only while it matches the shown uncertain turn.
        if (!java.util.Objects.equals(uncertainTurn, restartAfter)) {
            // For example, once a newer turn follows the uncertain one, `uncertainTurn` changes
            // and the marker is discarded.
            restartAfter = null;
        }
        // Only the latest uncertain marker can own this lock.
        boolean locked = uncertainTurn != null && restartAfter == null;
        if (locked) status.setText("The last reply could not be confirmed.");
        restart.setVisibility(locked ? View.VISIBLE : View.GONE);
        input.setEnabled(!locked);
        send.setEnabled(!pending && !locked);
        if (pending) scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        // Polls every 3.5 s while a reply is pending and every 15 s otherwise.
        main.postDelayed(this::refresh, pending ? 3500L : 15_000L);
    }

    private void addLine(String speaker, String text) {
        TextView line = new TextView(messages.getContext());
        line.setTextColor(Color.WHITE);
        line.setText(speaker + "\n" + text);
        messages.addView(line);
    }
}
