package com.bravonor.frontpage;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.CookieManager;

import com.bravonor.net.NetGate;
import com.bravonor.voice.CallSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiFunction;

import org.json.JSONException;
import org.json.JSONObject;

/** Real-time audio for one Call Mode call. The state machine it drives is
 * {@link CallSession}.
 *
 * <p>Capture and uploads run on worker threads; session updates from them are
 * posted back to the main looper. */
final class CallMode implements CallSession.Host {

    /** Sent as X-Audio-Format: 16 kHz int16 little-endian mono. */
    static final int RATE = 16000;
    /**
     * Must agree with RATE and the mono 16-bit capture format.
     */
    static final String AUDIO_FORMAT = "s16le;rate=16000;channels=1";
    /** 20 ms at 16 kHz. */
    static final int FRAME = 320;
    /** Pre-roll frames uploaded before speech is declared (~300 ms). Without it
     * the first consonant is gated away. */
    static final int PREROLL = 15;
    /** Consecutive loud frames required to declare speech. */
    static final int START_FRAMES = 6;
    /** Consecutive quiet frames (~0.7 s) that end the utterance. */
    static final int END_FRAMES = 35;
    /** Hard cap: a microphone that never goes quiet cannot ship an unbounded
     * utterance. */
    static final int MAX_FRAMES = 750;
    /**
     * 30 minutes, 1800000 ms.
     */
    static final long CALL_MAX_MS = 30L * 60_000L;
    /** Speech threshold: the louder of this and FLOOR_X times the noise floor. */
    static final double MIN_RMS = 350.0;
    static final double FLOOR_X = 3.0;

    /** Speech gate helpers: frame loudness and little-endian encoding. */
    static final class Gate {
        static double rms(short[] s, int n) {
            double acc = 0;
            for (int i = 0; i < n; i++) acc += (double) s[i] * s[i];
            // max(1, n) keeps an empty read from dividing by zero.
            return Math.sqrt(acc / Math.max(1, n));
        }
        static byte[] le(short[] s, int n) {
            byte[] b = new byte[n * 2];
            // Low byte first, then the high byte by arithmetic shift: -2 (0xFFFE) becomes 0xFE,
            // 0xFF.
            for (int i = 0; i < n; i++) { b[i * 2] = (byte) s[i]; b[i * 2 + 1] = (byte) (s[i] >> 8); }
            return b;
        }
    }

    final AgentChatActivity activity;
    CallSession session;

    MediaPlayer player; CallSession.Turn playTurn; int playPart = -1;
    AudioRecord rec; AcousticEchoCanceler aec; NoiseSuppressor ns;
    volatile boolean capturing; volatile boolean startPending;
    Thread capThread; AudioFocusRequest focus; int priorMode = -1;
    volatile String callId; volatile Upload upload;

    /** The generation lets a call-start response that outlives its call close
     * the remote call instead of leaking it. */
    volatile int callGen, lastStartStatus;
    /**
     * One thread, so a call/end always runs after the call/start submitted before it.
     */
    final ExecutorService net = Executors.newSingleThreadExecutor();
    BiFunction<String, String, String> poster = (p, c) -> post(p, c, null);
    final Runnable timeLimit = this::endAtLimit;

    CallMode(AgentChatActivity activity) { this.activity = activity; session = new CallSession(this); }

    /** The call time limit ran out: a coded reason, which differs on the
     * native screen. */
    void endAtLimit() {
        session.end(activity.nativeScreen == null ? "time_limit" : "authorization_ended");
    }

    // --- call start / end ---

    @Override public void startCapture() {
        if (startPending) return;      // taps before the call exists cannot duplicate it
        startPending = true;
        final int gen = ++callGen;
        // The start request runs on the network thread.
        net.execute(() -> callStarted(gen, poster.apply("call/start", null)));
    }

    /** Network thread. A response that outlived its call (aborted, ended, or
     * superseded) must close the remote call it created, not leak it. */
    void callStarted(int gen, String id) {
        // Only the newest start clears the pending flag, so a stale response cannot re-enable
        // duplicate taps.
        if (gen == callGen) startPending = false;
        // Any start other than the latest, or one finishing after the session died, is closed
        // remotely rather than adopted.
        synchronized (this) {
            if (gen != callGen || !session.live()) {
                // A native screen ends the call itself; otherwise post the end.
                if (id != null) {
                    if (activity.nativeScreen != null) activity.nativeScreen.endCall(id);
                    else net.execute(() -> poster.apply("call/end", id));
                }
                return;
            }
            if (id == null) {
                // A failed start ends the call with a coded reason.
                final String reason = lastStartStatus == 401 || lastStartStatus == 403
                        ? "call_signed_out" : "call_start_failed";
                // Re-checked on the main looper because the call may end between the post and its run.
                activity.main.post(() -> { if (gen == callGen) session.end(reason); });
                return;
            }
            this.callId = id;
        }
        activity.main.post(() -> openMic(gen));
    }

    void openMic(int gen) {
        if (gen != callGen || !session.live()) return;
        final AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Losing focus, permanently or transiently, ends the call.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setOnAudioFocusChangeListener(c -> {
                    // Only full or transient loss ends the call; a duckable loss does not.
                    if (c == AudioManager.AUDIOFOCUS_LOSS
                            || c == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                        activity.main.post(() -> session.end("audio_focus_lost"));
                }).build();
        if (am.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            session.end("audio_focus_refused");
            return;
        }
        // Saved only once focus is granted; -1 means releaseAll has no mode to restore.
        priorMode = am.getMode();
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        try {
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min, 6400));
        } catch (SecurityException | IllegalArgumentException ex) { session.end("mic_unavailable"); return; }
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            session.end("mic_unavailable");
            return;
        }
        if (AcousticEchoCanceler.isAvailable()) {
            aec = AcousticEchoCanceler.create(rec.getAudioSessionId());
            if (aec != null) aec.setEnabled(true);
        }
        if (NoiseSuppressor.isAvailable()) {
            ns = NoiseSuppressor.create(rec.getAudioSessionId());
            if (ns != null) ns.setEnabled(true);
        }
        rec.startRecording();
        capturing = true;
        // The limit follows the native screen's deadline when there is one,
        // clamped at zero: an already-elapsed deadline ends the call at once.
        activity.main.removeCallbacks(timeLimit);
        activity.main.postDelayed(timeLimit,
                activity.nativeScreen == null ? CALL_MAX_MS
                        : Math.max(0L, activity.nativeScreen.deadline - SystemClock.elapsedRealtime()));
        (capThread = new Thread(this::captureLoop, "call-capture")).start();
    }

    // --- capture / utterance endpointing ---

    void captureLoop() {
        short[] frame = new short[FRAME];
        ArrayDeque<byte[]> preroll = new ArrayDeque<>();
        double floor = MIN_RMS / FLOOR_X;
        int loud = 0, quiet = 0;
        int state = 0 /*wait*/, spoken = 0;
        while (capturing) {
            int n = rec.read(frame, 0, FRAME);
            // Failed or empty reads are skipped; only clearing capturing ends the loop.
            if (n <= 0) continue;
            double rms = Gate.rms(frame, n);
            byte[] bytes = Gate.le(frame, n);
            // The floor starts at 350 / 3, so the first threshold is 350; a floor of 200 raises it
            // to 600.
            double thresh = Math.max(MIN_RMS, FLOOR_X * floor);
            if (state == 0) {
                preroll.addLast(bytes);
                if (preroll.size() > PREROLL) preroll.removeFirst();
                if (rms > thresh) { if (++loud >= START_FRAMES) {
                    // Declare speech, then hand the pre-roll to the new
                    // utterance's upload.
                    final ArrayDeque<byte[]> pre = new ArrayDeque<>(preroll); preroll.clear();
                    // The upload is read after voiceStart runs, so the pre-roll goes to whichever
                    // upload is current then; with none, it is dropped.
                    activity.main.post(() -> { session.voiceStart(); Upload u = upload;
                        if (u != null) for (byte[] b : pre) u.push(b); });
                    state = 1; spoken = 0; quiet = 0;
                } } else { floor = floor * 0.95 + rms * 0.05; loud = 0; }
            } else {
                final Upload u = upload; if (u != null) u.push(bytes);
                spoken++;
                // Quiet frames still go to the upload; only a long enough gap
                // ends the utterance.
                if (rms > thresh) quiet = 0; else quiet++;
                // spoken counts quiet frames too: 750 frames cap an utterance at 15 s, and 35
                // quiet frames end it after 0.7 s.
                if (quiet >= END_FRAMES || spoken >= MAX_FRAMES) {
                    // Taken on the capture thread at the moment the gap is reached, so the
                    // main-looper delay does not count toward latency.
                    final long endedUptime = SystemClock.elapsedRealtime();
                    activity.main.post(() -> session.voiceEnd(endedUptime));
                    // quiet is not cleared here; it is reset when the next utterance is declared.
                    state = 0; loud = 0;
                }
            }
        }
    }

    // --- uploads: one bounded HTTP call per utterance ---

    static int turnNumber(CallSession.Turn t) {
        return t.seq();
    }

    /** The upload's reply path, on the main looper. {@code s} is the status,
     * or 0 for a transport failure. */
    void heardReply(CallSession.Turn t, int s, String b) {
        if (s == 200) {
            // A 200 without "text" is heard as empty; an unparsable body fails the turn.
            try { session.heard(t, new JSONObject(b).optString("text", "")); }
            catch (JSONException ex2) { session.hearFailed(t); }
        } else if (s == 413) session.hearRefused(t, "That was too long; say it again shorter.");
        else if (s == 429) session.hearRefused(t, "Still hearing you… say that again in a moment.");
        else if (s == 409 && "no_call".equals(errorOf(b)) && session.isCurrent(t))
            session.end("call_lost");
        else session.hearFailed(t);
    }

    /** Opens outbound connections; the default passes the network gate first. */
    interface Opener { HttpURLConnection open(String url) throws IOException; }
    Opener opener = u -> { NetGate.check(u); return (HttpURLConnection) new URL(u).openConnection(); };

    String url(String p) { return activity.agent.base + p; }

    void headers(HttpURLConnection c) {
        String base = activity.agent.base;
        c.setRequestProperty("Origin", base.substring(0, base.indexOf('/', "https://".length())));
        String cookie = CookieManager.getInstance().getCookie(base);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
    }

    /** POST /call/start | /call/end. Returns the new id ("ok" for end), or null. */
    String post(String path, String id, byte[] audio) {
        if (id == null) lastStartStatus = 0;
        // Native mode: one write through the native screen's edge.
        if (activity.nativeScreen != null) {
            // The id is whatever the callback stored before sync returned; otherwise null.
            String[] out = new String[1];
            try {
                activity.nativeScreen.sync(id == null
                                ? AgentProofBytes.Operation.START
                                : AgentProofBytes.Operation.END,
                        new byte[0], id == null ? "" : id, "", (s, reply) -> {
                    // Only a start records its status; an end must not overwrite what the failure
                    // reason is read from.
                    if (id == null) lastStartStatus = s;
                    if (s != 200) return;
                    try { out[0] = id == null
                            ? new JSONObject(new String(reply, StandardCharsets.UTF_8)).getString("call_id")
                            : "ok"; }
                    catch (JSONException ignored) {}
                });
            } catch (IOException | GeneralSecurityException ignored) {}
            return out[0];
        }
        HttpURLConnection c = null;
        try {
            c = opener.open(url(path));
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(5000);
            c.setReadTimeout(20000);
            // Redirects are not followed; a 3xx status yields null.
            c.setInstanceFollowRedirects(false);
            headers(c);
            if (id != null) c.setRequestProperty("X-Call-Id", id);
            // The start and end requests have an empty body.
            c.setFixedLengthStreamingMode(0);
            c.getOutputStream().close();
            int s = c.getResponseCode();
            if (id == null) lastStartStatus = s;
            String body = read(s >= 400 ? c.getErrorStream() : c.getInputStream());
            if (s != 200) return null;
            // A 200 without call_id yields null, as a failed start.
            return id != null ? "ok" : new JSONObject(body).optString("call_id", null);
        } catch (IOException | JSONException ex) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    static String read(InputStream is) throws IOException {
        if (is == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream in = is) {
            // The cap is checked before each write, so up to 65536 + 4095 bytes are kept.
            int n; while ((n = in.read(buffer)) > 0 && out.size() < 65536) out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    static String errorOf(String body) {
        // A null or non-JSON body yields "".
        try { return new JSONObject(body == null ? "" : body).optString("error", ""); }
        catch (JSONException ex) { return ""; }
    }

    /** POST the utterance body as it is captured, in chunked streaming mode.
     * One reply follows. */
    final class Upload implements Runnable {
        final CallSession.Turn t;
        final LinkedBlockingQueue<byte[]> q = new LinkedBlockingQueue<>();
        volatile boolean cancelled; HttpURLConnection c;
        // Captured at construction so a connection never opens for a call
        // that has since ended or been replaced.
        final String callId = CallMode.this.callId; final int generation = callGen;
        boolean mayConnect() {
            return !cancelled && callId != null && generation == callGen && session.live();
        }

        Upload(CallSession.Turn t) { this.t = t; }

        /**
         * Frames pushed after cancel are ignored; the queue itself is unbounded.
         */
        void push(byte[] b) { if (!cancelled) q.offer(b); }
        /**
         * Captured frames are never empty (reads of n <= 0 are skipped), so an empty array is an
         * unambiguous end marker.
         */
        void finish() { q.offer(new byte[0]); }       // poison pill

        void cancel() {
            // The empty array wakes a take blocked on the queue.
            cancelled = true; q.offer(new byte[0]);
            HttpURLConnection cc = c; if (cc != null) cc.disconnect();   // unblock a stuck write
        }

        @Override public void run() {
            if (!mayConnect()) return;
            // Native mode: the utterance is buffered and sent as one write
            // through the native screen's edge.
            if (activity.nativeScreen != null) {
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    for (;;) {
                        if (!mayConnect()) return;
                        byte[] b = q.take();
                        if (b.length == 0) break;
                        // The limit is in bytes: 750 frames of 640 bytes plus 15 pre-roll frames
                        // come to 489600, so an utterance capped by MAX_FRAMES stays under 496000.
                        if (b.length > 496000 - body.size())
                            throw new IOException("utterance exceeds limit");
                        body.write(b);
                    }
                    // An utterance with no audio is never sent.
                    if (!mayConnect() || body.size() == 0) return;
                    activity.nativeScreen.sync(AgentProofBytes.Operation.UTTERANCE,
                            body.toByteArray(), callId, String.valueOf(turnNumber(t)), (s, r) -> {
                        String str = new String(r, StandardCharsets.UTF_8);
                        // A reply that arrives after its call ended or was replaced is dropped.
                        activity.main.post(() -> { if (mayConnect()) heardReply(t, s, str); });
                    });
                } catch (IOException | GeneralSecurityException | InterruptedException ex) {
                    // A cancelled upload ends silently; any other failure reports status 0.
                    if (cancelled) return;
                    activity.main.post(() -> heardReply(t, 0, null));
                }
                return;
            }
            int status = 0; String body = null;
            try {
                c = opener.open(url("call/utterance"));
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setChunkedStreamingMode(4096);
                c.setConnectTimeout(5000);
                c.setReadTimeout(40000);
                c.setInstanceFollowRedirects(false);
                headers(c);
                c.setRequestProperty("Content-Type", "application/octet-stream");
                c.setRequestProperty("X-Audio-Format", AUDIO_FORMAT);
                c.setRequestProperty("X-Call-Id", callId);
                // Checked again just before getOutputStream, which is where the connection opens.
                if (!mayConnect()) return;
                c.setRequestProperty("X-Turn", String.valueOf(turnNumber(t)));
                try (OutputStream os = c.getOutputStream()) {
                    for (;;) {
                        byte[] b = q.take();
                        // A cancel wakes take with an empty array; the check also drops any frame
                        // queued before it.
                        if (b.length == 0 || cancelled) break;
                        os.write(b);
                    }
                }
                // A cancelled upload reads no response, so its turn never gets a reply.
                if (!cancelled) {
                    int s = c.getResponseCode();
                    status = s; body = read(s >= 400 ? c.getErrorStream() : c.getInputStream());
                }
            } catch (IOException | InterruptedException ex) { body = null; status = 0; }
            finally { if (c != null) c.disconnect(); }
            if (cancelled) return;                     // the gate already advanced; nothing maps to it
            final int s = status; final String b = body;
            activity.main.post(() -> heardReply(t, s, b));
        }
    }

    @Override public void beginUtterance(CallSession.Turn t) {
        // Only one upload is current; starting a turn cancels the previous one.
        Upload u = upload; if (u != null) u.cancel();
        Upload next = upload = new Upload(t);
        new Thread(next::run, "call-upload").start();
    }
    @Override public void endUtterance(CallSession.Turn t) {
        // A finish for an older turn is ignored, so it cannot end the current upload.
        Upload u = upload; if (u != null && u.t.equals(t)) u.finish();
    }
    @Override public void cancelUtterance() {
        // Cleared first so the capture thread stops pushing into the upload being cancelled.
        Upload u = upload; upload = null; if (u != null) u.cancel();
    }

    // --- reply text: reuse send() and mirror its stream ---

    CallSession.Turn chatTurn; int chatSeq = -1, streamed;

    @Override public void sendChat(CallSession.Turn t, String q) {
        // The failure is posted, not called, so the session sees it after sendChat returns.
        if (!activity.ready || activity.busy) { activity.main.post(() -> session.replyFailed(t)); return; }
        final int gen = activity.seq;
        activity.input.setText(q);
        activity.send(true);
        // An unchanged seq means send started no request, so the turn fails.
        if (activity.seq == gen) { activity.main.post(() -> session.replyFailed(t)); return; }
        chatTurn = t; chatSeq = activity.seq; streamed = 0;
    }

    /** Forward the delta since {@code streamed}. True when the stream is ours. */
    boolean streamText(int seq, String text) {
        if (chatTurn == null || seq != chatSeq || text == null) return false;
        // Only growth is forwarded: with 5 chars streamed, "Hello world" sends " world" and
        // streamed becomes 11; shorter text sends nothing.
        if (text.length() > streamed) { session.replyChunk(chatTurn, text.substring(streamed)); streamed = text.length(); }
        return true;
    }
    /** Returns true when the ended stream is ours (so the caller resets its
     * UI). */
    boolean chatEnded(int seq, String reply) {
        CallSession.Turn t = chatTurn; if (t == null || seq != chatSeq) return false;
        chatTurn = null; chatSeq = -1;
        if (reply == null) session.replyFailed(t);
        else {
            // After streaming, only the part of the reply beyond what was
            // streamed is sent, or nothing if the reply does not extend it.
            final String suffix;
            // With 5 chars streamed, "Hello there" sends " there"; a reply of "Hi" sends nothing.
            if (streamed > 0 && reply.length() >= streamed) suffix = reply.substring(streamed);
            else if (streamed > 0) suffix = "";
            else suffix = null;                      // nothing streamed: the full reply is sent
            if (streamed > 0) {
                if (!suffix.isEmpty()) session.replyChunk(t, suffix);
                // After streaming, the text is already delivered in chunks, so none is passed
                // here.
                session.replyDone(t, null);
            } else session.replyDone(t, reply);
        }
        return true;
    }
    @Override public void cancelChat() {
        chatTurn = null; chatSeq = -1;
        activity.cancelChat();
    }

    // --- speech: reuse the web surface's tts() and harvest its bytes ---

    final ArrayDeque<Object[]> speakQueue = new ArrayDeque<>();   // {turn, part, text}
    Object[] speaking; int speakId;

    @Override public void fetchSpeech(CallSession.Turn t, int part, String text) {
        speakQueue.addLast(new Object[] { t, part, text });
        if (speaking == null) nextSpeech();
    }
    void nextSpeech() {
        if ((speaking = speakQueue.pollFirst()) == null) return;
        // Each request gets a new id; callbacks carrying an older id are ignored.
        final int gen = ++speakId; final long started = SystemClock.uptimeMillis();
        if (activity.nativeScreen != null) {
            activity.nativeScreen.speak((String) speaking[2], (s, bytes) -> {
                if (gen == speakId && speaking != null)
                    speechDone(s == 200 && bytes.length > 0, bytes);
            });
            return;
        }
        activity.web.evaluateJavascript(
                AgentChatActivity.speakJs(activity.agent.speak(), (String) speaking[2], gen, "__cs"), null);
        // Polled every 250 ms for up to 30 s, about 120 polls.
        activity.main.postDelayed(() -> pollSpeech(gen, started), 250);
    }
    void pollSpeech(int gen, long started) {
        if (gen != speakId || speaking == null || activity.isFinishing()) return;
        activity.web.evaluateJavascript("window.__cs?JSON.stringify(window.__cs):null", raw -> {
            if (gen != speakId || speaking == null) return;
            JSONObject st = null;
            try { String j = AgentChatActivity.unquote(raw); if (!j.isEmpty()) st = new JSONObject(j); }
            catch (JSONException ignored) {}
            if (st != null && st.optInt("id") == gen && st.optBoolean("end")) {
                String b64 = st.isNull("b64") ? null : st.optString("b64", null);
                boolean ok = st.optInt("s") == 200 && b64 != null && !b64.isEmpty()
                        && st.optString("type").toLowerCase(Locale.US).startsWith("audio/");
                byte[] bytes = null;
                if (ok) try { bytes = Base64.decode(b64, Base64.DEFAULT); } catch (IllegalArgumentException e) { ok = false; }
                // Empty audio and audio over 6 MiB (6291456 bytes) count as failures.
                speechDone(ok && bytes.length > 0 && bytes.length <= 6 * 1024 * 1024, bytes);
            } else if (SystemClock.uptimeMillis() - started < 30_000) {
                activity.main.postDelayed(() -> pollSpeech(gen, started), 250);
            } else speechDone(false, null);
        });
    }
    void speechDone(boolean ok, byte[] bytes) {
        // The id is bumped so a late callback for this item cannot complete it twice.
        Object[] s = speaking; speaking = null; ++speakId;
        CallSession.Turn t = (CallSession.Turn) s[0]; int part = (int) s[1];
        if (ok) {
            File f = file(t, part);
            f.getParentFile().mkdirs();
            // A partial file is deleted and the part reported failed.
            try (FileOutputStream o = new FileOutputStream(f)) { o.write(bytes); }
            catch (IOException e) { f.delete(); ok = false; }
        }
        if (ok) session.speechReady(t, part); else session.speechFailed(t, part);
        nextSpeech();
    }
    @Override public void cancelSpeech() { speakQueue.clear(); speaking = null; ++speakId; }

    File file(CallSession.Turn t, int part) {
        // Names must keep the "call-" prefix; releaseAll deletes by it.
        return new File(new File(activity.getCacheDir(), "voice"), "call-" + t + "-" + part + ".mp3");
    }

    // --- playback ---

    @Override public void play(CallSession.Turn t, int part) {
        stopPlayback();
        File f = file(t, part);
        MediaPlayer mp = new MediaPlayer();
        player = mp; playTurn = t; playPart = part;
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        // Callbacks from a player that has since been replaced or stopped are ignored; the file is
        // deleted once played.
        mp.setOnCompletionListener(p -> { if (p != player) return; f.delete();
            session.playbackDone(t, part); });
        mp.setOnErrorListener((p, w, x) -> { if (p != player) return true; f.delete();
            session.playbackDone(t, part); return true; });
        try { mp.setDataSource(f.getAbsolutePath()); mp.prepare(); mp.start();
            session.playbackStarted(t, part, SystemClock.elapsedRealtime());
        }
        catch (IOException | RuntimeException ex) {
            // Posted so playbackDone runs after play returns, as the listeners do.
            f.delete(); activity.main.post(() -> session.playbackDone(t, part));
        }
    }
    @Override public void stopPlayback() {
        MediaPlayer p = player; player = null; playTurn = null; playPart = -1;
        if (p == null) return;
        // stop can throw in some player states; release runs regardless.
        try { p.stop(); } catch (RuntimeException ignored) {}
        p.release();
    }

    // --- release: idempotent, and every resource a call created ---

    @Override public void releaseAll() {
        // Bumped first so in-flight start responses, uploads and their replies all see the call as
        // stale.
        synchronized (this) { callGen++; }
        startPending = false;
        activity.main.removeCallbacks(timeLimit);
        capturing = false;
        Thread t = capThread; capThread = null;
        // The recorder is stopped before the join so a blocked read can return and the loop can
        // see capturing is false.
        if (rec != null) { try { rec.stop(); } catch (RuntimeException ignored) {} rec.release(); rec = null; }
        if (t != null) try { t.join(500); } catch (InterruptedException ignored) {}
        if (aec != null) { aec.release(); aec = null; }
        if (ns != null) { ns.release(); ns = null; }
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (focus != null) { am.abandonAudioFocusRequest(focus); focus = null; }
        // Only MODE_IN_COMMUNICATION is restored as is; any other prior mode is restored as
        // MODE_NORMAL.
        if (priorMode >= 0) { am.setMode(priorMode == AudioManager.MODE_IN_COMMUNICATION
                ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL); priorMode = -1; }
        File[] files = new File(activity.getCacheDir(), "voice").listFiles();
        if (files != null) for (File f : files) if (f.getName().startsWith("call-")) f.delete();

        // The call handle is consumed once; a native screen ends the call
        // itself, otherwise the end is posted on the network thread.
        final String id = callId; callId = null;
        if (id != null) {
            if (activity.nativeScreen != null) activity.nativeScreen.endCall(id);
            else net.execute(() -> poster.apply("call/end", id));
        }
    }

    // --- CallSession.Host observers ---
    @Override public void onState(CallSession.State s, String reason) { activity.callState(s, reason); }
    @Override public void onLatency(long latencyMs, long recentMedianMs) { activity.callLatency(latencyMs, recentMedianMs); }
    @Override public void onNotice(String text) { activity.callNotice(text); }
}
