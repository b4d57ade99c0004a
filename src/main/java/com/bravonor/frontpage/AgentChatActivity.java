/*
 * Picks the agent from the launch intent, builds the screen in code, and routes chat one of three
 * ways: a NativeAbelView for Abel, a NativeAgentScreen when it applies, or web requests run on one
 * worker thread with results posted back to the main handler. Each send advances seq and sets
 * busy. Every completion path (streamStep, finishPlain, dropped) drops results whose seq is no
 * longer current or that arrive after busy was cleared, then calls ended, which updates the
 * transcript and informs Call Mode and voice chat. History loads once per connection, and Call
 * Mode waits for microphone permission and readiness.
 */
package com.bravonor.frontpage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravonor.voice.CallSession;
import com.bravonor.voice.VoiceSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat with one family agent (String extra "agent": kane, naus, doc or abel). The agent's web
 * surface runs the in-page speech engine; chat turns, voice chat and Call Mode go through the
 * web session, or through the owner-bound native screen when this handset's key is the pinned one.
 */
public final class AgentChatActivity extends Activity {
    /** One agent: its gateway key, display name and base URL (ending in "/"). */
    static final class Agent {
        /**
         * The base must end in "/" because speak() appends "speak" to it directly.
         */
        final String key, name, base;
        Agent(String key, String name, String base) { this.key = key; this.name = name; this.base = base; }
        /** The speak endpoint the page's engine posts the text to. */
        String speak() { return base + "speak"; }
    }

    static final Agent KANE = new Agent("kane", "Kane", AgentDock.KANE_URL);
    static final Agent NAUS = new Agent("naus", "Naus", AgentDock.NAUS_URL);
    static final Agent DOC = new Agent("doc", "Doc", AgentDock.DOC_URL);
    /** Abel has no web surface: only the native text chat. */
    static final Agent ABEL = new Agent("abel", "Abel", null);
    /**
     * Request code for the microphone permission; onRequestPermissionsResult ignores any other
     * code.
     */
    private static final int MIC = 1;

    final Handler main = new Handler(Looper.getMainLooper());
    Agent agent;
    WebView web;
    TextView status, log;
    EditText input;
    Button voiceButton, callButton;
    /**
     * ready gates sends and calls; busy is true from a send until its turn ends or is cancelled;
     * callPending holds a call tapped before ready; callAsked marks a permission request made by
     * callTapped; historyAsked stops repeat history loads.
     */
    boolean ready, busy, callPending, callAsked, historyAsked;
    /** Advanced by each send that starts a request; replies for another seq are dropped. */
    int seq;
    NativeAgentScreen nativeScreen;
    VoiceChat voice;
    CallMode call;
    NativeAbelView abel;
    /** Finished transcript lines; the streaming reply is shown after them. */
    private final StringBuilder done = new StringBuilder();
    /**
     * One thread, so the state, chat and history requests run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the worker sets it while cancelChat reads it on the main thread to cut the
     * stream.
     */
    private volatile HttpURLConnection chatConnection;

    static Intent speechIntent(String agentName) {
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "Talk to " + agentName);
    }

    /**
     * Page script: posts text to the speak endpoint with the page's session and leaves
     * {id, end, s, type, b64} in window[var].
     */
    static String speakJs(String speak, String text, int id, String var) {
        // Stores {id,end:false} before the fetch, so a reader can tell a pending result from a
        // finished one. Bytes become a binary string in chunks of 32768 to keep each apply call's
        // argument list bounded, then go through btoa. A network failure leaves s:0 and b64:null.
        // JSONObject.quote makes the text, URL and variable name into escaped JS string literals.
        return "(function(){var k=" + JSONObject.quote(var) + ",id=" + id + ";"
                + "window[k]={id:id,end:false};"
                + "fetch(" + JSONObject.quote(speak) + ",{method:'POST',credentials:'include',"
                + "headers:{'Content-Type':'application/json'},body:JSON.stringify({text:"
                + JSONObject.quote(text) + "})}).then(function(r){return r.arrayBuffer().then(function(b){"
                + "var a=new Uint8Array(b),s='';for(var i=0;i<a.length;i+=32768)"
                + "s+=String.fromCharCode.apply(null,a.subarray(i,i+32768));"
                + "window[k]={id:id,end:true,s:r.status,type:r.headers.get('Content-Type')||'',b64:btoa(s)};});})"
                + ".catch(function(){window[k]={id:id,end:true,s:0,type:'',b64:null};});})();";
    }

    /** Decodes the JSON string evaluateJavascript hands back; "" for null, "null" or a non-string. */
    static String unquote(String result) {
        // evaluateJavascript returns JSON text, so a missing value arrives as the four letters
        // null.
        if (result == null || result.equals("null")) return "";
        try {
            // Wrapping the result in brackets lets a bare JSON string parse. For example, "a\"b"
            // decodes to a"b, while a number such as 42 is not a String and gives "".
            Object value = new JSONArray("[" + result + "]").get(0);
            return value instanceof String ? (String) value : "";
        } catch (JSONException e) {
            return "";
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = getIntent().getStringExtra(AgentLaunchActivity.EXTRA_AGENT);
        // A missing or unknown extra leaves agent null, and the activity finishes.
        for (Agent a : new Agent[] { KANE, NAUS, DOC, ABEL }) if (a.key.equals(key)) agent = a;
        if (agent == null) { finish(); return; }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        setContentView(root);
        // Abel returns here, so status, web, voice and call stay null; the lifecycle methods test
        // abel or voice before touching them.
        if (agent == ABEL) { abel = new NativeAbelView(this, root); return; }
        status = new TextView(this);
        root.addView(status);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // A zero height with weight 1, used for both the page and the log, splits the leftover
        // height evenly between them.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        web.loadUrl(agent.base);
        ScrollView scroll = new ScrollView(this);
        log = new TextView(this);
        scroll.addView(log);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        input = new EditText(this);
        input.setHint("Message " + agent.name);
        root.addView(input);
        LinearLayout row = new LinearLayout(this);
        root.addView(row);
        button(row, "Send").setOnClickListener(v -> send(false));
        voiceButton = button(row, "Voice");
        // Voice chat taps are ignored while a call is live.
        voiceButton.setOnClickListener(v -> { if (!call.session.live()) voice.session.onVoiceChatTapped(); });
        callButton = button(row, "Call");
        callButton.setOnClickListener(v -> callTapped());
        voice = new VoiceChat(this);
        call = new CallMode(this);
        voice.session.onCreate();
        // Doc has no owner-bound scope; the others go native only on the pinned handset.
        if (agent != DOC && NativeAgentScreen.applies(this)) nativeScreen = new NativeAgentScreen(this);
        open();
    }

    private Button button(LinearLayout row, String label) {
        Button b = new Button(this);
        b.setText(label);
        row.addView(b);
        return b;
    }

    /** Connects the screen: the native owner proof, or the web session's state read. */
    void open() {
        // The native screen does its own connecting, so the web state read is skipped.
        if (nativeScreen != null) { nativeScreen.open(); return; }
        ready(false);
        // Removes the retry listener so taps during connecting do nothing.
        status.setOnClickListener(null);
        status.setText("Connecting to " + agent.name + "...");
        worker.execute(() -> {
            int s = 0; String body = "";
            HttpURLConnection c = null;
            try {
                c = connect("state", "GET");
                s = c.getResponseCode();
                // Codes of 400 and up are read from the error stream. An IOException sets s to 0,
                // which shows as unavailable.
                body = CallMode.read(s >= 400 ? c.getErrorStream() : c.getInputStream());
            } catch (IOException e) { s = 0; }
            finally { if (c != null) c.disconnect(); }
            // Copies into effectively final locals for the lambda.
            int code = s; String text = body;
            main.post(() -> stateRead(code, text));
        });
    }

    private void stateRead(int s, String body) {
        if (isFinishing()) return;
        JSONObject state = null;
        // Only a 200 with parseable JSON counts. For example, 302 or 401 asks the user to sign in,
        // while 500 or 0 reads as unavailable.
        try { if (s == 200) state = new JSONObject(body); } catch (JSONException ignored) {}
        if (state == null) {
            status.setText(s == 401 || (s >= 300 && s < 400) ? "Sign in to talk to " + agent.name + ". Tap to retry."
                    : agent.name + " is unavailable. Tap to retry.");
            status.setOnClickListener(v -> open());
            return;
        }
        ready(true);
        status.setText(agent == DOC ? DocBrain.of(state).line() : agent.name + " is here.");
        // Cleared so that every successful connection, including a retry, loads history again.
        historyAsked = false;
        loadHistory();
    }

    /** Web-mode request to the agent's base, with the web session's origin and cookie. */
    private HttpURLConnection connect(String path, String method) throws IOException {
        HttpURLConnection c = call.opener.open(call.url(path));
        c.setRequestMethod(method);
        // Redirects are not followed, so a 3xx answer reaches stateRead as is.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(5000);
        // Forty seconds is the longest wait for any single read, including the gap between
        // streamed lines.
        c.setReadTimeout(40000);
        call.headers(c);
        return c;
    }

    void ready(boolean on) {
        ready = on;
        // A call tapped while connecting starts once the agent is here.
        if (on && callPending) { callPending = false; call.session.tap(); }
    }

    private void callTapped() {
        if (call.session.live()) { call.session.tap(); return; }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            callAsked = true;
            // callAsked marks this request as ours, so a later result is acted on only once.
            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, MIC);
            return;
        }
        // Voice chat is stopped before a call starts or is queued.
        voice.session.onStopTapped();
        if (!ready) { callPending = true; status.setText("The call starts when " + agent.name + " is here."); return; }
        call.session.tap();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        if (code != MIC || !callAsked) return;
        callAsked = false;
        // Calling callTapped again passes the permission check this time.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) callTapped();
        else status.setText("Call Mode needs the microphone.");
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // voice is null on the Abel screen, and codes from other requests are ignored.
        if (voice == null || !VoiceSession.isVoiceRequestCode(requestCode)) return;
        ArrayList<String> heard = data == null ? null
                : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // Only the first recognizer result is passed on, or null when none came back.
        voice.session.onRecognizerResult(requestCode, resultCode,
                heard == null || heard.isEmpty() ? null : heard.get(0));
    }

    /** Sends the input as one chat turn; declines (seq unchanged) unless ready and idle. */
    void send(boolean fromVoice) {
        String text = input.getText().toString().trim();
        // Returns without a message when not ready, already busy or blank.
        if (!ready || busy || text.isEmpty()) return;
        // mine is the turn's seq; every result is later compared with it.
        final int mine = ++seq;
        busy = true;
        input.setText("");
        // The keyboard is hidden only for typed sends.
        if (!fromVoice) getSystemService(InputMethodManager.class).hideSoftInputFromWindow(input.getWindowToken(), 0);
        done.append("You: ").append(text).append('\n');
        // With busy set, this shows the agent's name with an empty reply as a placeholder.
        showStream("");
        if (nativeScreen != null) { nativeScreen.chat(text, null, mine); return; }
        worker.execute(() -> webChat(text, mine));
    }

    /** Web mode chat_stream: NDJSON deltas, then one done or error event. */
    private void webChat(String text, int mine) {
        HttpURLConnection c = null;
        try {
            c = connect("chat_stream", "POST");
            chatConnection = c;
            byte[] body = NativeAgentScreen.json("message", text, null);
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(body.length);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
            int s = c.getResponseCode();
            if (s != 200) {
                String failure = CallMode.read(c.getErrorStream());
                main.post(() -> finishPlain(s, failure, mine));
                return;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder full = new StringBuilder();
            // Each non-blank line is one JSON event whose "t" field is delta, done or error; other
            // types are skipped.
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isEmpty()) continue;
                JSONObject event = new JSONObject(line);
                String type = event.getString("t");
                if ("delta".equals(type)) {
                    // so is a snapshot of the whole reply so far. The main-thread check drops it
                    // if a newer turn started or this one was cancelled.
                    String so = full.append(event.getString("text")).toString();
                    main.post(() -> { if (mine == seq && busy) { showStream(so); call.streamText(mine, so); } });
                } else if ("done".equals(type) || "error".equals(type)) {
                    // Wraps the terminal event with the text collected so far for streamStep.
                    JSONObject finish = new JSONObject().put("fin", event).put("text", full.toString());
                    main.post(() -> streamStep(finish, mine));
                    return;
                }
            }
            // A stream that ends with no done or error event is treated like a broken connection.
            throw new IOException("incomplete agent reply");
        } catch (IOException | JSONException e) {
            main.post(() -> dropped(mine));
        } finally {
            // Cleared before disconnecting, so cancelChat no longer sees a connection that is
            // finished.
            chatConnection = null;
            if (c != null) c.disconnect();
        }
    }

    void showStream(String textSoFar) {
        // While busy, the streaming line follows the finished ones; otherwise only finished lines
        // show.
        log.setText(busy ? done + agent.name + ": " + textSoFar : done);
    }

    /** The stream's terminal event {"fin":event,"text":reply so far}. */
    void streamStep(JSONObject finish, int s) {
        // Drops results from a stale or cancelled turn.
        if (s != seq || !busy) return;
        JSONObject fin = finish.optJSONObject("fin");
        if (fin != null && "done".equals(fin.optString("t"))) {
            // On done, Doc's reply tag becomes the note shown in parentheses after the reply.
            ended(s, finish.optString("text"), agent == DOC ? DocBrain.of(fin).replyTag() : null, false);
        } else {
            // On an error event the error text takes the reply's place, falling back to "No
            // reply.".
            ended(s, null, fin == null ? "No reply." : fin.optString("error", "No reply."), false);
        }
    }

    void finishPlain(int status, String body, int s) {
        if (s != seq || !busy) return;
        // For example, status 500 with body " down " gives "Error 500: down".
        ended(s, null, "Error " + status + (body.trim().isEmpty() ? "" : ": " + body.trim()), false);
    }

    /** The stream broke off: the agent may have taken the turn. */
    void dropped(int s) {
        if (s != seq || !busy) return;
        // uncertain is true only here, because the agent may have taken the turn without its reply
        // arriving.
        ended(s, null, "Connection lost before the reply finished.", true);
    }

    private void ended(int s, String reply, String note, boolean uncertain) {
        busy = false;
        // The reply is shown when there is one, else the note. When both exist, the note follows
        // on its own line in parentheses.
        done.append(agent.name).append(": ").append(reply == null ? note : reply).append('\n');
        if (reply != null && note != null) done.append('(').append(note).append(")\n");
        log.setText(done);
        // Call Mode and voice chat are told even when reply is null, so both can leave their
        // waiting state.
        call.chatEnded(s, reply);
        voice.chatEnded(s, reply, uncertain);
    }

    void cancelChat() {
        if (!busy) return;
        // Clearing busy first makes the stream's pending posts and its later dropped call return
        // without effect.
        busy = false;
        HttpURLConnection c = chatConnection;
        // Disconnecting makes the worker's blocked read throw, ending webChat.
        if (c != null) c.disconnect();
        done.append(agent.name).append(": (cancelled)\n");
        log.setText(done);
    }

    /** Shows the agent's past turns once per connection: {"messages":[{"role","text"}]}. */
    void loadHistory() {
        // Only one history load per connection.
        if (historyAsked) return;
        historyAsked = true;
        if (nativeScreen != null) {
            nativeScreen.get(AgentProofBytes.Operation.HISTORY, (s, bytes) -> {
                // A native answer other than 200 is ignored.
                if (s == 200) showHistory(new String(bytes, StandardCharsets.UTF_8));
            });
            return;
        }
        worker.execute(() -> {
            HttpURLConnection c = null;
            try {
                c = connect("history", "GET");
                // Any answer other than 200 is silent; finally still disconnects.
                if (c.getResponseCode() != 200) return;
                String body = CallMode.read(c.getInputStream());
                main.post(() -> showHistory(body));
            } catch (IOException ignored) {
            } finally { if (c != null) c.disconnect(); }
        });
    }

    private void showHistory(String body) {
        // Skipped during a turn, so a reply in progress is not wiped out.
        if (busy || isFinishing()) return;
        JSONArray messages;
        try { messages = new JSONObject(body).getJSONArray("messages"); }
        catch (JSONException e) { return; }
        // History replaces the transcript rather than adding to it.
        done.setLength(0);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null) continue;
            // Any role other than "user" is shown under the agent's name.
            done.append("user".equals(m.optString("role")) ? "You" : agent.name)
                    .append(": ").append(m.optString("text")).append('\n');
        }
        log.setText(done);
    }

    void stopAudio() {
        voice.session.onStopTapped();
        call.stopPlayback();
    }

    void voiceState(VoiceSession.State state, VoiceSession.StopReason why) {
        voiceButton.setText(state == VoiceSession.State.IDLE ? "Voice" : "Stop voice");
        // Stops the user asked for are not reported; any other reason is shown as words, such as
        // "Voice chat stopped: time out." for TIME_OUT.
        if (why != null && why != VoiceSession.StopReason.USER_STOP && why != VoiceSession.StopReason.SECOND_TAP) {
            status.setText("Voice chat stopped: " + why.name().toLowerCase(Locale.US).replace('_', ' ') + ".");
        }
    }

    void callState(CallSession.State state, String notice) {
        callButton.setText(state == CallSession.State.IDLE ? "Call" : "End call");
        // A notice takes priority; otherwise any non-idle state is shown in lower case.
        if (notice != null) status.setText("Call: " + notice.replace('_', ' ') + ".");
        else if (state != CallSession.State.IDLE) status.setText(agent.name + " call: " + state.name().toLowerCase(Locale.US));
    }

    void callLatency(long latency, long median) {
        callNotice(agent.name + " answered in " + latency + " ms (median " + median + " ms).");
    }

    void callNotice(String text) { status.setText(text); }

    @Override protected void onResume() {
        super.onResume();
        if (abel != null) abel.resume();
    }

    @Override protected void onPause() {
        super.onPause();
        // Abel handles its own pause; otherwise voice chat is told the host paused.
        if (abel != null) abel.pause();
        else if (voice != null) voice.session.onHostPaused();
    }

    @Override public void onBackPressed() {
        // The voice session may consume Back.
        if (voice != null && voice.session.onBack()) return;
        super.onBackPressed();
    }

    @Override protected void onDestroy() {
        if (abel != null) abel.destroy();
        // voice is non-null only on the web-surface screen, so call, web and the rest exist there.
        if (voice != null) {
            voice.session.onDestroy();
            call.session.end(null);
            call.net.shutdown();
            cancelChat();
            if (nativeScreen != null) nativeScreen.destroy();
            web.destroy();
        }
        // shutdownNow interrupts the running task and discards queued ones after every session has
        // been ended.
        worker.shutdownNow();
        super.onDestroy();
    }
}
