/*
 * Runs the owner-bound requests behind an agent chat screen: it opens a binding, checks agent
 * state, streams chat replies, sends speech and call-end requests, and tears down on failure or
 * expiry. `open` gets a binding through the rotation singleton on a worker, and later requests
 * capture the current screen attempt and binding. Before a send and again before delivery on the
 * activity's main handler, `current` confirms that the attempt, the binding and the rotation's
 * active binding still match, so results from a closed screen or a replaced binding are dropped.
 * Chat replies are parsed as newline-delimited JSON events with byte and character limits.
 * `unavailable` ends the session and lets a tap reopen it.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.os.SystemClock;

import com.bravonor.remote.AndroidKeys;
import com.bravonor.remote.Attempt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Owner-bound engine for the native agent transcript. */
final class NativeAgentScreen {
    /** True when the configured device fingerprint matches this device's key. */
    static boolean applies(android.content.Context context) {
        // `getIdentifier` returns 0 when no such string resource is packaged.
        int resource = context.getResources().getIdentifier(
                "agent_proof_device_fingerprint", "string",
                context.getPackageName());
        if (resource == 0) return false;
        String expected = context.getString(resource);
        try {
            // The resource must be exactly 64 lowercase hex characters and equal the device key
            // hash from `AndroidKeys`.
            return expected.matches("[0-9a-f]{64}") &&
                    expected.equals(new AndroidKeys().devicePubSha256());
        } catch (GeneralSecurityException local) {
            return false;
        }
    }
    private final AgentChatActivity activity;
    private final AgentProofSender sender = new AgentProofSender();
    /**
     * Up to three requests run at once, so a long chat stream does not block other requests.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(3);
    /**
     * Binding expiry in elapsed-realtime milliseconds; 0 while closed.
     */
    volatile long deadline;
    private volatile AgentOwnerExchange.Binding owned;
    private volatile Attempt screen;
    private final AgentProofBytes.Agent agent;

    NativeAgentScreen(AgentChatActivity agentActivity) {
        activity = agentActivity;
        // `valueOf` throws if the activity's agent key names no `Agent` constant.
        agent = AgentProofBytes.Agent.valueOf(agentActivity.agent.key);
    }

    void open() {
        // Closing first cancels any earlier attempt, so its pending callbacks fail their currency
        // checks.
        close();
        // No time limit applies; only a cancel ends this attempt.
        Attempt attempt = new Attempt(Long.MAX_VALUE, SystemClock::elapsedRealtime);
        screen = attempt;
        activity.status.setOnClickListener(null);
        activity.ready(false);
        activity.callPending = false;  // retire any stale native intent
        worker.execute(() -> {
            try {
                AgentOwnerExchange.Binding binding =
                        AgentBindingRotation.INSTANCE.replace(attempt);
                attempt.check();
                activity.main.post(() -> {
                    // Drops the result if the screen was closed or reopened meanwhile.
                    if (screen != attempt || !attempt.live()) return;
                    deadline = binding.deadlineMillis;
                    owned = binding;
                    // Tear the screen down once the binding deadline passes.
                    activity.main.postDelayed(() -> {
                        if (screen == attempt) {
                            unavailable("Agent authorization expired. Tap to reconnect.");
                        }
                    }, Math.max(0L, deadline - SystemClock.elapsedRealtime()));
                    get(AgentProofBytes.Operation.STATE, (status, bytes) -> {
                        if (status != 200) {
                            unavailable("Agent state unavailable. Tap to retry.");
                            return;
                        }
                        // The parsed object is discarded; parsing only validates the body.
                        try { new JSONObject(text(bytes)); }
                        catch (Exception parseFailure) {
                            unavailable("Agent state unavailable. Tap to retry.");
                            return;
                        }
                        activity.ready(true);
                        activity.status.setText(activity.agent.name + " is here.");
                        activity.historyAsked = false;
                        activity.loadHistory();
                    });
                });
            } catch (IOException | GeneralSecurityException ignored) {
                activity.main.post(() -> {
                    if (screen == attempt) {
                        unavailable("Agent connection unavailable. Tap to retry.");
                    }
                });
            }
        });
    }

    void close() {
        // Safe to call repeatedly; with no open screen it only resets fields.
        Attempt attempt = screen;
        screen = null;
        owned = null;
        if (attempt != null) attempt.cancel();
        deadline = 0L;
        activity.callPending = false;
        activity.callAsked = false;
    }

    void destroy() { close(); worker.shutdownNow(); }

    private void unavailable(String message) {
        activity.ready(false);
        // A live call is ended before the binding is dropped.
        if (activity.call.session.live()) {
            activity.call.session.end("authorization_ended");
        }
        close();
        activity.stopAudio();
        activity.status.setText(message);
        // Tapping the status line starts a fresh `open`.
        activity.status.setOnClickListener(v -> open());
    }

    interface Reply { void deliver(int status, byte[] bytes); }
    /** Strict UTF-8 decode; malformed input throws. */
    static String text(byte[] bytes) throws IOException {
        // The default decoder reports malformed input, throwing a `CharacterCodingException`,
        // which is an `IOException`.
        return StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(bytes)).toString();
    }
    static byte[] json(String key, String value, String session)
            throws JSONException {
        JSONObject object = new JSONObject().put(key, value);
        if (session != null) object.put("session", session);
        return object.toString().getBytes(StandardCharsets.UTF_8);
    }
    void get(AgentProofBytes.Operation operation, Reply reply) {
        // Empty body, empty call and session, and a 64 KiB result limit.
        async(operation, new byte[0], "", "", 65536, reply);
    }
    private String callId() {
        String id = activity.call.callId;
        // An empty string stands for no active call.
        return id == null ? "" : id;
    }
    void speak(String text, Reply reply) {
        try {
            // The result limit is 6 MiB (6 × 1024 × 1024); a JSON failure reports status 0 without
            // sending.
            async(AgentProofBytes.Operation.SPEAK,
                    json("text", text, null), callId(), "", 6291456, reply);
        } catch (JSONException ignored) { reply.deliver(0, new byte[0]); }
    }
    boolean current(Attempt attempt, AgentOwnerExchange.Binding binding,
            AgentProofBytes.Operation operation) {
        try {
            // Current only while this attempt is the open screen and still live, this binding is
            // still owned, and the rotation's active binding for the operation is this same one; a
            // lookup failure counts as not current.
            return attempt != null && screen == attempt && attempt.live() &&
                    owned == binding && binding != null &&
                    AgentBindingRotation.INSTANCE.active(operation) == binding;
        } catch (IOException unavailable) { return false; }
    }
    void chat(String message, String session, final int seq) {
        // Screen, binding and call id are captured on the calling thread, so later changes cannot
        // redirect this request.
        Attempt attempt = screen;
        AgentOwnerExchange.Binding binding = owned;
        AgentProofBytes.Operation operation = AgentProofBytes.Operation.STREAM;
        final String call = callId();
        worker.execute(() -> {
            try {
                if (!current(attempt, binding, operation)) return;
                byte[] bytes = json("message", message, session);
                sender.sendBound(attempt, binding, agent, operation, bytes,
                        call, "", (status, body, bound) -> {
                    // A non-200 body is read as error text of at most 64 KiB and passed to
                    // `finishPlain`.
                    if (status != 200) {
                        String failure = text(read(body, 65536));
                        activity.main.post(() -> {
                            // Stream callbacks apply only while seq is still the activity's
                            // latest sequence number.
                            if (activity.seq == seq && current(attempt, binding, operation)) {
                                activity.finishPlain(status, failure, seq);
                            }
                        });
                        return;
                    }
                    // Newline-delimited JSON events.
                    ByteArrayOutputStream current = new ByteArrayOutputStream();
                    StringBuilder full = new StringBuilder();
                    byte[] block = new byte[4096];
                    boolean terminal = false;
                    for (int n; (n = body.read(block)) != -1;) {
                        for (int i = 0; i < n; i++) {
                            boolean line = block[i] == '\n';
                            // A single line may hold at most 65,536 bytes.
                            if (!line && current.size() >= 65536) {
                                throw new IOException("agent stream line limit");
                            }
                            // Empty lines are skipped.
                            if (line && current.size() != 0) {
                                try {
                                    JSONObject event = new JSONObject(
                                            text(current.toByteArray()));
                                    current.reset();
                                    String type = event.getString("t");
                                    // Any event after a done or error event fails the stream.
                                    if (terminal) throw new IOException("unexpected terminal stream data");
                                    if ("delta".equals(type)) {
                                        full.append(event.getString("text"));
                                        // The accumulated reply may not exceed 131,072 characters.
                                        if (full.length() > 131072) throw new IOException("agent reply limit");
                                        // An immutable snapshot is taken for the main thread,
                                        // since `full` keeps growing.
                                        String text = full.toString();
                                        activity.main.post(() -> {
                                            if (activity.seq == seq && current(attempt, binding, operation)) {
                                                activity.showStream(text);
                                                activity.call.streamText(seq, text);
                                            }
                                        });
                                    } else if ("done".equals(type) || "error".equals(type)) {
                                        // The terminal event goes out together with the full
                                        // accumulated text.
                                        JSONObject finish = new JSONObject()
                                                .put("fin", event).put("text", full.toString());
                                        terminal = true;
                                        activity.main.post(() -> {
                                            if (activity.seq == seq && current(attempt, binding, operation)) {
                                                activity.streamStep(finish, seq);
                                            }
                                        });
                                    }
                                } catch (JSONException invalid) {
                                    throw new IOException("invalid agent stream", invalid);
                                }
                            } else if (line) current.reset();
                            else current.write(block[i]);
                        }
                    }
                    // The stream must end with a terminal event and no partial line; a body ending
                    // in a done event with no newline leaves bytes buffered and fails.
                    if (!terminal || current.size() != 0) throw new IOException("incomplete agent reply");
                });
            } catch (JSONException | IOException | GeneralSecurityException failure) {
                // A caught failure reports the turn as dropped, under the same sequence and
                // currency checks.
                activity.main.post(() -> {
                    if (activity.seq == seq && current(attempt, binding, operation)) {
                        activity.dropped(seq);
                    }
                });
            }
        });
    }
    void async(AgentProofBytes.Operation operation, byte[] bytes, String call,
            String session, final int limit, Reply reply) {
        Attempt attempt = screen;
        AgentOwnerExchange.Binding binding = owned;
        // With no open screen, nothing is sent and `reply` is never called.
        if (attempt == null) return;
        worker.execute(() -> {
            try {
                if (!current(attempt, binding, operation)) return;
                sender.sendBound(attempt, binding, agent, operation, bytes,
                        call, session, (status, body, bound) -> {
                    byte[] result = read(body, limit);
                    // The binding is re-checked after the body is read.
                    bound.check();
                    activity.main.post(() -> {
                        // Success needs full currency, but a failure below is delivered as status
                        // 0 whenever the screen attempt is unchanged and live.
                        if (current(attempt, binding, operation)) {
                            reply.deliver(status, result);
                        }
                    });
                });
            } catch (GeneralSecurityException | IOException failure) {
                activity.main.post(() -> {
                    if (screen == attempt && attempt.live()) reply.deliver(0, new byte[0]);
                });
            }
        });
    }
    /**
     * Sends and delivers on the caller's thread, throwing instead of reporting status 0.
     */
    void sync(AgentProofBytes.Operation operation, byte[] bytes, String call,
            String session, Reply reply) throws IOException, GeneralSecurityException {
        Attempt attempt = screen;
        if (attempt == null) throw new IOException("agent screen closed");
        AgentOwnerExchange.Binding binding = owned;
        if (!current(attempt, binding, operation)) {
            throw new IOException("agent binding changed");
        }
        sender.sendBound(attempt, binding, agent, operation, bytes, call, session,
                (status, body, bound) -> {
                    byte[] result = read(body, 65536);
                    bound.check();
                    reply.deliver(status, result);
                });
    }
    void endCall(String call) {
        AgentOwnerExchange.Binding binding = owned;
        // Requires an owned binding and a call id of 32 lowercase hex characters.
        if (binding == null || !call.matches("[0-9a-f]{32}")) return;
        // The deadline is the earlier of the binding expiry and 5 s from now; with 2 s left on the
        // binding it is 2 s.
        long after = Math.min(binding.deadlineMillis,
                SystemClock.elapsedRealtime() + 5000L);
        // Runs on its own thread, outside the worker pool; the response is read up to 4 KiB and
        // ignored, and the attempt is cancelled when done.
        new Thread(() -> {
            Attempt attempt = new Attempt(after, SystemClock::elapsedRealtime);
            try {
                sender.sendBound(attempt, binding, agent,
                        AgentProofBytes.Operation.END, new byte[0], call, "",
                        (status, body, bound) -> read(body, 4096));
            } catch (IOException | GeneralSecurityException ignored) {
            } finally { attempt.cancel(); }
        }, "agent-call-end").start();
    }
    static byte[] read(InputStream body, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] block = new byte[4096];
        for (int n; (n = body.read(block)) != -1;) {
            int accounted = out.size();
            // Checked before writing, so exactly `limit` bytes pass; with limit 4096 and 4096
            // bytes already held, one more byte throws.
            if (n > limit - accounted) throw new IOException("agent result limit");
            out.write(block, 0, n);
        }
        return out.toByteArray();
    }

}
