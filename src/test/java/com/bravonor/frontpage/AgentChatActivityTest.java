/*
 * Drives AgentChatActivity under Robolectric against the agent gateway that Stubs.up() starts.
 * Each test first signs in over HTTP and stores the session cookie for the gateway host. It then
 * opens a chat for one agent and waits on the activity's ready or busy flags, idling the main
 * looper so posted callbacks run while network replies arrive in real time. The cases cover the
 * dock launch, a typed chat, a spoken turn whose audio the test fetches itself and hands back
 * through the web view's JavaScript callback, call mode fed by synthetic microphone samples, and
 * the abel agent's retry status when NativeAgentScreen does not apply.
 */
package com.bravonor.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravonor.voice.CallSession;
import com.bravonor.voice.VoiceSession;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Agent chat against the gateway stand-in (stubs/AgentGateway.java). */
@RunWith(RobolectricTestRunner.class)
public class AgentChatActivityTest {
    /**
     * Endpoint names such as login and doc/speak are appended to this, so the trailing slash is
     * what makes them paths under /family/agents/.
     */
    static final String GATEWAY = "https://agents.family.example/family/agents/";
    /**
     * Only the name=value part of the login Set-Cookie; the voice test reuses it as a raw Cookie
     * header.
     */
    String session;

    /** Starts the stand-ins, then signs in as the chat page does: the cookie is kept for the page's host alone. */
    @Before public void signIn() throws Exception {
        com.bravonor.Stubs.up();
        HttpURLConnection c = (HttpURLConnection) new URL(GATEWAY + "login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().close();
        assertEquals(200, c.getResponseCode());
        // Splitting at the first ';' drops attributes like Path and Expires, leaving just
        // name=value.
        session = c.getHeaderField("Set-Cookie").split(";")[0];
        // Set on the bare origin with Path=/ so web view requests to any path on that host carry
        // it; Secure limits it to https.
        CookieManager.getInstance().setCookie("https://agents.family.example", session + "; Path=/; Secure");
    }

    /**
     * Polls up to 400 times, each pass advancing the main looper clock by 50 ms so delayed posts
     * fire, and sleeping 10 ms so background threads progress; that is at most 20 seconds of
     * looper time. It fails through assertTrue if the condition never holds.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * setup() runs create, start and resume; the agent name reaches the activity as the "agent"
     * extra.
     */
    static AgentChatActivity open(String agent) throws InterruptedException {
        AgentChatActivity a = Robolectric.buildActivity(AgentChatActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), AgentChatActivity.class).putExtra("agent", agent)).setup().get();
        // It waits for ready only when the abel field is null; otherwise the activity is returned
        // as soon as setup() ends.
        if (a.abel == null) await(() -> a.ready);
        return a;
    }

    @Test public void dockOpensDocChat() throws Exception {
        // The launcher activity is expected to finish at once, leaving behind the intent that
        // starts the chat.
        Activity launch = Robolectric.buildActivity(AgentLaunchActivity.class,
                AgentDock.launchIntent(RuntimeEnvironment.getApplication(), AgentDock.DOC)).setup().get();
        assertTrue(launch.isFinishing());
        Intent chat = shadowOf(launch).getNextStartedActivity();
        assertEquals(AgentChatActivity.class.getName(), chat.getComponent().getClassName());
        AgentChatActivity a = Robolectric.buildActivity(AgentChatActivity.class, chat).setup().get();
        await(() -> a.ready);
        assertEquals("Doc is on his main brain.", a.status.getText().toString());
        assertEquals(AgentDock.DOC_URL, shadowOf(a.web).getLastLoadedUrl());
    }

    @Test public void webChatStreamsTheReply() throws Exception {
        AgentChatActivity a = open("doc");
        assertNull(a.nativeScreen);                     // the pinned handset key is not this one
        a.input.setText("hello there");
        // busy is then awaited below, so the streamed reply has fully landed in the log before it
        // is checked.
        a.send(false);
        await(() -> !a.busy);
        // (?s) lets the leading .* span earlier lines, so only the tail must match; \d+ accepts
        // any message count the gateway has reached.
        assertTrue(a.log.getText().toString(), a.log.getText().toString()
                .matches("(?s).*You: hello there\nDoc: Doc heard \"hello there\". That is message \\d+ from you.\n"));
    }

    @Test public void voiceChatSpeaksTheReply() throws Exception {
        AgentChatActivity a = open("doc");
        // The click starts a speech recognizer for a result, which the test answers below with a
        // fixed transcript instead of real audio.
        a.voiceButton.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult listen =
                shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.intent.getAction());
        ArrayList<String> heard = new ArrayList<>();
        heard.add("good morning");
        // RESULT_OK with an EXTRA_RESULTS list holding "good morning" is what a recognizer returns
        // for one heard phrase.
        shadowOf(a).receiveResult(listen.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        // Both must hold: the session has reached SPEAK and a script mentioning __vs has been
        // evaluated in the page.
        await(() -> a.voice.session.state() == VoiceSession.State.SPEAK
                && shadowOf(a.web).getLastEvaluatedJavascript().contains("__vs"));
        // Play the page's part: post the text to the speak endpoint and leave the answer in __vs.
        String js = shadowOf(a.web).getLastEvaluatedJavascript();
        // The text is embedded JSON-escaped, so '/' shows as \/ and quotes as \"; the Java literal
        // doubles each backslash.
        assertTrue(js, js.contains("doc\\/speak") && js.contains("Doc heard \\\"good morning\\\""));
        HttpURLConnection c = (HttpURLConnection) new URL(GATEWAY + "doc/speak").openConnection();
        c.setRequestProperty("Cookie", session);
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write("{\"text\":\"Doc heard you\"}".getBytes()); }
        // id ties the answer to the pending speechId, end marks it as the last part, s and type
        // carry status and content type, and b64 holds the audio bytes.
        String answer = new JSONObject().put("id", a.voice.speechId).put("end", true).put("s", c.getResponseCode())
                .put("type", c.getContentType()).put("b64", Base64.getEncoder().encodeToString(c.getInputStream().readAllBytes())).toString();
        // Every media source reports 1000 ms duration and 0 ms preparation delay, so the shadow
        // player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        await(() -> shadowOf(a.web).getLastEvaluatedJavascript().startsWith("window.__vs"));
        // JSONObject.quote turns the answer into a JSON string literal, the form
        // evaluateJavascript hands a string result to its callback.
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(answer));
        assertTrue(a.voice.playing());
    }

    @Test public void callModeHearsAndAnswers() throws Exception {
        // Call mode reads the microphone, so RECORD_AUDIO must be granted before the button is
        // pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // One loud second, then quiet: one utterance for the energy gate.
        int[] read = { 0 };
        // The first 16000 samples alternate +3000 and -3000, the rest are zeros; read is a
        // one-slot array so the anonymous class can update it. Each read sleeps 2 ms and returns 0
        // if interrupted.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] s, int off, int n, boolean blocking) {
                for (int i = 0; i < n; i++) s[off + i] = (short) (read[0] < 16000 ? (i % 2 == 0 ? 3000 : -3000) : 0);
                read[0] += n;
                try { Thread.sleep(2); } catch (InterruptedException e) { return 0; }
                return n;
            }
        });
        AgentChatActivity a = open("doc");
        a.callButton.performClick();
        // Either state passes, since the reply can move the session past THINKING before the poll
        // sees it.
        await(() -> a.call.session.state() == CallSession.State.THINKING
                || a.call.session.state() == CallSession.State.SPEAKING);
        // The call id is exactly 32 lowercase hex characters.
        assertTrue(a.call.callId.matches("[0-9a-f]{32}"));
        await(() -> !a.busy);
        assertTrue(a.log.getText().toString(), a.log.getText().toString().matches("(?s).*Doc heard \"I heard \\d\\.\\d seconds from you.\".*"));
        // A second press ends the call: the session is no longer live and callId is cleared.
        a.callButton.performClick();
        assertFalse(a.call.session.live());
        assertNull(a.call.callId);
    }

    @Test public void abelStopsAtTheHandsetKey() throws Exception {
        // Precondition: NativeAgentScreen does not apply here, so abel cannot use the native
        // screen.
        assertFalse(NativeAgentScreen.applies(RuntimeEnvironment.getApplication()));
        AgentChatActivity a = open("abel");
        // The status line is the second child of the layout root, read by position rather than
        // through a field.
        LinearLayout root = (LinearLayout) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        TextView status = (TextView) root.getChildAt(1);
        await(() -> status.getText().length() > 0);
        assertEquals("Checking Abel chat again shortly...", status.getText().toString());
    }
}
