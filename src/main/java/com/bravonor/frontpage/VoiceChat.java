/*
 * Adapts the VoiceSession host callbacks to one chat activity. The speech recognizer runs as an
 * activity for result, keyed by the session's generation number, and the watchdog runs on the
 * activity's main handler, which also carries most failure reports. A screen-off receiver forwards
 * to the session. A chat turn goes out through the activity's own input and send path and is
 * matched back by sequence number in chatEnded. Speech is requested from the page, polled every
 * 250 ms for up to 30 s, decoded into a cache file, and later played by a single MediaPlayer that
 * play and stopPlayback replace and release.
 */
package com.bravonor.frontpage;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.bravonor.voice.VoiceSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds the {@link VoiceSession} state machine to one AgentChatActivity:
 * the recognizer launcher, watchdog, screen-off receiver, an exclusive chat
 * request, in-page speech synthesis, and local audio playback.
 */
final class VoiceChat implements VoiceSession.Host {
    static final String TAG = "VoiceChat";

    final AgentChatActivity activity;
    final VoiceSession session;

    /**
     * Non-null only while a receiver is registered, so unregisterScreenOff can be called any
     * number of times.
     */
    private BroadcastReceiver screenOff;
    /**
     * The pending watchdog runnable, or null; startWatchdog replaces it and the runnable clears it
     * when it fires.
     */
    private Runnable watchdog;

    // ---- the one chat request. chatSeq/chatTurn name which turn the
    // activity's chat completion is delivered to.
    private VoiceSession.Turn chatTurn;
    /**
     * -1 means no chat turn is waiting; chatEnded compares completions against this value.
     */
    private int chatSeq = -1;

    // ---- the one speech request, guarded by speechId. The page writes its
    // answer to window.__vs, which is polled until the request ends.
    int speechId;
    /**
     * Null when no speech request is outstanding; speechFailed reports to the session only while
     * it is set.
     */
    private VoiceSession.Turn speechTurn;
    private int speechPart;
    private String speechFile;
    /**
     * Uptime when the request started; pollSpeech gives up 30 000 ms after it.
     */
    private long speechAt;

    // ---- playback
    private MediaPlayer player;

    /**
     * Any activity agent other than KANE maps to the NAUS session agent.
     */
    VoiceChat(AgentChatActivity a) {
        activity = a;
        session = new VoiceSession(
                a.agent == AgentChatActivity.KANE ? VoiceSession.Agent.KANE : VoiceSession.Agent.NAUS,
                this);
    }

    /**
     * Voice mode counts as active in every session state except IDLE.
     */
    boolean active() {
        return session.state() != VoiceSession.State.IDLE;
    }

    File dir() {
        return new File(activity.getCacheDir(), "voice");
    }

    // Only names of the form <n>-<n>-<n>.wav|mp3 inside the voice cache dir are accepted.
    File file(String name) {
        // The pattern allows only digits, two dashes and one of two extensions, so no separator or
        // .. can move the file out of the cache dir: 3-12-0.wav resolves inside it, while ../a.wav
        // or 3-12.wav gives null.
        if (name == null || !name.matches("[0-9]+-[0-9]+-[0-9]+\\.(wav|mp3)")) return null;
        return new File(dir(), name);
    }

    // ---- Host: recognition ------------------------------------------------

    @Override
    public void launchRecognizer(VoiceSession.Turn turn, int gen) {
        // The generation number doubles as the request code, which finishRecognizer passes to
        // finishActivity to close the same recognizer.
        try {
            activity.startActivityForResult(
                    AgentChatActivity.speechIntent(activity.agent.name), gen);
        } catch (ActivityNotFoundException | SecurityException e) {
            // Launch failure is reported synchronously, unlike the chat and playback failures,
            // which are posted.
            session.onLaunchFailed(gen);
        }
    }

    @Override
    public void finishRecognizer(int gen) {
        activity.finishActivity(gen);
    }

    // ---- Host: watchdog ---------------------------------------------------

    @Override
    public void startWatchdog(final VoiceSession.Turn turn, long ms) {
        // Cancelling first keeps at most one watchdog queued.
        cancelWatchdog();
        watchdog = new Runnable() {
            @Override
            public void run() {
                // Clearing only when still current keeps a newer watchdog reachable by
                // cancelWatchdog.
                if (watchdog == this) watchdog = null;
                session.onWatchdog(turn);
            }
        };
        activity.main.postDelayed(watchdog, ms);
    }

    @Override
    public void cancelWatchdog() {
        if (watchdog != null) {
            activity.main.removeCallbacks(watchdog);
            watchdog = null;
        }
    }

    // ---- Host: screen state -----------------------------------------------

    @Override
    public void registerScreenOff() {
        // Dropping any earlier receiver first keeps a repeated call from registering two.
        unregisterScreenOff();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                if (Intent.ACTION_SCREEN_OFF.equals(i.getAction())) session.onScreenOff();
            }
        };
        IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // From API 33 the receiver is registered with the not-exported flag; older releases use
        // the two-argument overload.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(r, f);
        }
        screenOff = r;
    }

    @Override
    public void unregisterScreenOff() {
        if (screenOff == null) return;
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is no longer
            // registered; the field is cleared in either case.
            activity.unregisterReceiver(screenOff);
        } catch (IllegalArgumentException e) {
            // already gone
        }
        screenOff = null;
    }

    // ---- Host: chat bridge ------------------------------------------------

    @Override
    public void sendChat(VoiceSession.Turn turn, String text) {
        // A chat that cannot start is reported through a posted callback, so the session receives
        // it only after sendChat has returned.
        if (!activity.ready || activity.busy) {
            activity.main.post(() -> session.onChatFailed(turn, false));
            return;
        }
        // send advances activity.seq only when it actually starts a request, so an unchanged value
        // means nothing went out.
        int before = activity.seq;
        activity.input.setText(text);
        activity.send(true);
        if (activity.seq == before) {
            activity.main.post(() -> session.onChatFailed(turn, false));
            return;
        }
        // Recording the new sequence number lets chatEnded tell this turn's completion apart from
        // any other.
        chatTurn = turn;
        chatSeq = activity.seq;
    }

    // True when the completion belongs to the pending voice turn.
    boolean chatEnded(int seq, String text, boolean netFailed) {
        // The completion must match both the recorded sequence and the activity's current one, so
        // a late completion of an older request is dropped; with chatSeq 5 and activity.seq 6 this
        // returns false.
        if (chatTurn == null || seq != chatSeq || seq != activity.seq) return false;
        VoiceSession.Turn t = chatTurn;
        // Clearing before posting makes a second completion for the same sequence return false.
        chatTurn = null;
        chatSeq = -1;
        activity.main.post(() -> {
            if (text != null) session.onChatFinal(t, text);
            else session.onChatFailed(t, netFailed);
        });
        return true;
    }

    @Override
    public void cancelChat() {
        // Clearing first means a completion arriving after cancellation is not delivered to the
        // session.
        chatTurn = null;
        chatSeq = -1;
        activity.cancelChat();
    }

    // ---- Host: speech synthesis (in-page engine bridge) -------------------

    @Override
    public void fetchSpeech(VoiceSession.Turn turn, int part, String text, String fileName) {
        // Each request gets a fresh id, which makes every poll and answer of an earlier request
        // stale.
        final int id = ++speechId;
        speechTurn = turn;
        speechPart = part;
        // fileName is the cache file name; file() later rejects it unless it matches the pattern.
        speechFile = fileName;
        speechAt = SystemClock.uptimeMillis();

        activity.web.evaluateJavascript(
                AgentChatActivity.speakJs(activity.agent.speak(), text, id, "__vs"), null);
        // The first poll runs 250 ms after the script is started.
        activity.main.postDelayed(() -> pollSpeech(id), 250);
    }

    void pollSpeech(final int id) {
        // A changed id ends this polling chain, and so does a finishing activity.
        if (id != speechId || activity.isFinishing()) return;
        activity.web.evaluateJavascript("window.__vs?JSON.stringify(window.__vs):null", r -> {
            // Checked again because the script result arrives asynchronously, possibly after the
            // request was cancelled or replaced.
            if (id != speechId) return;
            String json = AgentChatActivity.unquote(r);
            JSONObject o = null;
            try {
                if (!json.isEmpty()) o = new JSONObject(json);
            } catch (JSONException e) {
                // treated the same as no answer: keep waiting
            }
            // Only a result carrying this request's id and an end flag counts; anything else,
            // including an answer left from an older id, keeps polling until 30 s have passed
            // since speechAt.
            if (o != null && o.optInt("id") == id && o.optBoolean("end")) {
                speechAnswer(o, id);
            } else if (SystemClock.uptimeMillis() - speechAt < 30_000) {
                activity.main.postDelayed(() -> pollSpeech(id), 250);
            } else {
                speechFailed();
            }
        });
    }

    void speechAnswer(JSONObject o, int id) {
        // An answer for a stale id or one arriving after cancellation is dropped without notifying
        // the session.
        if (id != speechId || speechTurn == null) return;
        // A JSON null b64 is treated like a missing one.
        String b64 = o.isNull("b64") ? null : o.optString("b64", null);
        // Anything other than status 200 with a non-empty payload and a content type starting with
        // audio/ (compared in lowercase) fails the request.
        if (o.optInt("s") != 200 || b64 == null || b64.isEmpty()
                || !o.optString("type").toLowerCase(Locale.US).startsWith("audio/")) {
            speechFailed();
            return;
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(b64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            speechFailed();
            return;
        }
        File out = file(speechFile);
        // The cap is 6 * 1024 * 1024 = 6 291 456 bytes; out is null when the stored name fails the
        // pattern check.
        if (bytes.length == 0 || bytes.length > 6 * 1024 * 1024 || out == null) {
            speechFailed();
            return;
        }
        dir().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(bytes);
        } catch (IOException e) {
            // Deleting avoids leaving a partly written file under a name that play would accept.
            out.delete();
            speechFailed();
            return;
        }
        // Turn and part are copied before the fields are reset, so the session callback sees the
        // finished request's values.
        VoiceSession.Turn t = speechTurn;
        int part = speechPart;
        speechId++;                // invalidates any later answer for this request
        speechTurn = null;
        session.onSpeechReady(t, part);
    }

    private void speechFailed() {
        // Bumping the id stops any poll still queued for this request; the session hears of the
        // failure only when a turn was pending.
        VoiceSession.Turn t = speechTurn;
        int part = speechPart;
        speechId++;
        speechTurn = null;
        if (t != null) session.onSpeechFailed(t, part);
    }

    @Override
    public void cancelSpeech() {
        // The request is invalidated silently; the session is not called back.
        speechId++;
        speechTurn = null;
    }

    // ---- Host: playback & files ---------------------------------------------

    @Override
    public void play(VoiceSession.Turn turn, int part, String fileName) {
        // Any earlier player is stopped and released before a new one is made, so only one plays
        // at a time.
        stopPlayback();
        File f = file(fileName);
        if (f == null || !f.isFile()) {
            activity.main.post(() -> session.onPlaybackError(turn, part));
            return;
        }
        MediaPlayer mp = new MediaPlayer();
        // The player is published before its listeners are set; they compare against it, so events
        // from a player already replaced or stopped are ignored.
        player = mp;
        mp.setOnCompletionListener(p -> {
            if (p == player) session.onPlaybackDone(turn, part);
        });
        mp.setOnErrorListener((p, what, extra) -> {
            if (p == player) session.onPlaybackError(turn, part);
            return true; // report the error as handled either way
        });
        try {
            mp.setDataSource(f.getAbsolutePath());
            mp.prepare();
            mp.start();
        } catch (IOException | RuntimeException e) {
            // Failures in setDataSource, prepare or start are reported through a posted callback.
            activity.main.post(() -> session.onPlaybackError(turn, part));
        }
    }

    @Override
    public void stopPlayback() {
        MediaPlayer mp = player;
        if (mp == null) return;
        // Clearing the field before stopping makes this player's listeners ignore any event it
        // raises while stopping.
        player = null;
        try {
            mp.stop();
        } catch (RuntimeException e) {
            // already stopped
        }
        mp.release();
    }

    /**
     * True from play until stopPlayback, including after playback has completed, since the
     * completion listener does not clear player.
     */
    boolean playing() {
        return player != null;
    }

    @Override
    public void deleteFile(String fileName) {
        // Names that fail the pattern check are ignored.
        File f = file(fileName);
        if (f != null) f.delete();
    }

    @Override
    public void purgeVoiceDir() {
        // listFiles returns null when the directory does not exist, leaving nothing to purge.
        File[] files = dir().listFiles();
        if (files == null) return;
        for (File f : files) f.delete();
    }

    // ---- Host: state ----------------------------------------------------------

    @Override
    public void onStateChanged(VoiceSession.State state, VoiceSession.StopReason why) {
        // Agent replies and voice audio never reach the log: state and reason only.
        Log.i(TAG, "state=" + state + (why == null ? "" : " why=" + why));
        // The activity receives each state change after it is logged.
        activity.voiceState(state, why);
    }
}
