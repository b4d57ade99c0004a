/*
 * Runs one voice-chat session for one agent as a state machine. A tap starts a session that
 * launches an external recognizer under a fresh request code and watchdog, then sends the
 * transcript as a chat. The whole reply is split into parts of at most 600 chars, and each part's
 * audio is fetched, played and deleted in turn before the session listens again. Host callbacks
 * come back tagged with a Turn or request code and are dropped unless they match the current turn
 * and the in-flight flag set when the work was issued. Every ending goes through stop(), which
 * cancels what is pending, deletes tracked files and reports IDLE with a reason.
 */
package com.bravonor.voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class VoiceSession {
    public enum State { IDLE, LISTEN_LAUNCHING, LISTEN_OWNED, SEND, SPEAK }
    public enum Agent { KANE, NAUS }
    public enum StopReason {
        USER_STOP, SECOND_TAP, BACK, HOST_LEFT, SCREEN_OFF, DESTROYED,
        RECOGNIZER_CANCELED, RECOGNIZER_ERROR, NO_SPEECH_TWICE, WATCHDOG,
        NO_RECOGNIZER, CHAT_ERROR, CHAT_UNCERTAIN, VOICE_FAILED,
        REQUEST_CODES_EXHAUSTED
    }

    /**
     * OK and CANCELED carry the same values as Android's Activity result codes; onRecognizerResult
     * compares resultCode against these three.
     */
    public static final int RESULT_OK = -1;
    public static final int RESULT_CANCELED = 0;
    public static final int RESULT_NO_MATCH = 1;
    public static final int LISTEN_WATCHDOG_MS = 20_000;
    public static final int MAX_PART_CHARS = 600;
    /**
     * Request codes come from one process-wide counter shared by every instance, from 0x7100
     * through 0xFFFF inclusive, which is 36608 codes in total.
     */
    public static final int REQUEST_CODE_FIRST = 0x7100;
    public static final int REQUEST_CODE_LAST = 0xFFFF;
    public static final String VOICE_DIR = "voice";

    /**
     * Integer.MIN_VALUE lies outside the request-code range, so this sentinel can never equal a
     * handed-out code.
     */
    private static final int NO_REQUEST = Integer.MIN_VALUE;
    private static final AtomicInteger NEXT_REQUEST_CODE = new AtomicInteger(REQUEST_CODE_FIRST);

    public static boolean isVoiceRequestCode(int code) {
        return code >= REQUEST_CODE_FIRST && code <= REQUEST_CODE_LAST;
    }

    /**
     * A turn is identified by its session plus its sequence number. Each start creates a new
     * Session, so a turn from an earlier session never equals the current one even when its seq
     * repeats.
     */
    public static final class Turn {
        final Session session;
        final int seq;
        Turn(Session session, int seq) { this.session = session; this.seq = seq; }
        @Override public boolean equals(Object o) {
            if (!(o instanceof Turn)) return false;
            Turn t = (Turn) o;
            return t.seq == seq && t.session.equals(session);
        }
        @Override public int hashCode() { return 31 * session.hashCode() + seq; }
        @Override public String toString() { return session + "-t" + seq; }
    }

    /**
     * Ids come from a static counter starting at 1, so they are distinct across every VoiceSession
     * in the process; hashCode folds the high 32 bits into the low.
     */
    public static final class Session {
        private static final AtomicLong NEXT = new AtomicLong(1);
        final long id;
        Session() { id = NEXT.getAndIncrement(); }
        @Override public boolean equals(Object o) {
            return o instanceof Session && ((Session) o).id == id;
        }
        @Override public int hashCode() { return (int) (id ^ (id >>> 32)); }
        @Override public String toString() { return "s" + id; }
    }

    public interface Host {
        void purgeVoiceDir();
        void registerScreenOff();
        void unregisterScreenOff();
        void launchRecognizer(Turn turn, int requestCode);
        void finishRecognizer(int requestCode);
        void startWatchdog(Turn turn, long delayMs);
        void cancelWatchdog();
        void sendChat(Turn turn, String transcript);
        void cancelChat();
        void fetchSpeech(Turn turn, int part, String text, String fileName);
        void cancelSpeech();
        void play(Turn turn, int part, String fileName);
        void stopPlayback();
        void deleteFile(String fileName);
        void onStateChanged(State state, StopReason reason);
    }

    private final Agent agent;
    private final Host host;
    /**
     * Holds the names of audio files requested in this session and not yet deleted after playback;
     * stop() deletes whatever is left, in insertion order.
     */
    private final Set<String> sessionFiles = new LinkedHashSet<String>();

    private Session session;
    private Turn turn;
    private int turnSeq;
    private int emptyRetries;
    private State state = State.IDLE;
    private int pendingRequestCode = NO_REQUEST;
    private boolean ownedRecognizer;
    private boolean watchdogArmed;
    private boolean chatInFlight;
    private boolean speechInFlight;
    private boolean playing;
    private boolean screenOffRegistered;
    private List<String> parts;
    private int partIndex;

    public VoiceSession(Agent agent, Host host) {
        if (agent == null || host == null) throw new NullPointerException();
        this.agent = agent;
        this.host = host;
    }

    public State state() { return state; }
    /**
     * Requires a live session as well as an equal turn. stop() nulls both fields, so after
     * stopping every previously issued turn is rejected.
     */
    public boolean isCurrent(Turn captured) { return captured != null && session != null && captured.equals(turn); }

    public void onCreate() { host.purgeVoiceDir(); }

    /**
     * A tap while a session exists ends it. Otherwise counters are reset and the voice directory
     * is purged before the first listen.
     */
    public void onVoiceChatTapped() {
        if (session != null) { stop(StopReason.SECOND_TAP); return; }
        session = new Session();
        turnSeq = 0;
        emptyRetries = 0;
        host.purgeVoiceDir();
        host.registerScreenOff();
        screenOffRegistered = true;
        launchListen();
    }

    public void onStopTapped() { if (session != null) stop(StopReason.USER_STOP); }

    public boolean onBack() {
        if (session == null) return false;
        stop(StopReason.BACK);
        return true;
    }

    // Pausing is expected while our recognizer is in front; anything else
    // means the host was left and the session ends.
    public void onHostPaused() {
        if (session == null) return;
        if (ownedRecognizer && (state == State.LISTEN_LAUNCHING || state == State.LISTEN_OWNED)) {
            // A pause arriving during launch is taken as the recognizer coming to the front,
            // promoting LISTEN_LAUNCHING to LISTEN_OWNED; further pauses while owned change
            // nothing.
            if (state == State.LISTEN_LAUNCHING) setState(State.LISTEN_OWNED, null);
            return;
        }
        stop(StopReason.HOST_LEFT);
    }

    public void onScreenOff() { if (session != null) stop(StopReason.SCREEN_OFF); }
    public void onDestroy() { if (session != null) stop(StopReason.DESTROYED); }

    public void onLaunchFailed(int requestCode) {
        if (!ownsPending(requestCode)) return;
        ownedRecognizer = false;
        pendingRequestCode = NO_REQUEST;
        stop(StopReason.NO_RECOGNIZER);
    }

    public void onRecognizerResult(int requestCode, int resultCode, String text) {
        if (!ownsPending(requestCode)) return;
        // Ownership is cleared before branching, so a stop() below does not call finishRecognizer
        // for a recognizer that has already returned. For example, OK with "  hi " sends "hi"; OK
        // with blank text, or NO_MATCH, retries once; any other code, such as 5, stops with
        // RECOGNIZER_ERROR.
        ownedRecognizer = false;
        pendingRequestCode = NO_REQUEST;
        disarmWatchdog();
        String transcript = text == null ? "" : text.trim();
        if (resultCode == RESULT_CANCELED) {
            stop(StopReason.RECOGNIZER_CANCELED);
        } else if (resultCode == RESULT_OK && transcript.length() > 0) {
            // Resetting here gives every later turn its own single retry; two empty results in a
            // row end the session.
            emptyRetries = 0;
            setState(State.SEND, null);
            chatInFlight = true;
            host.sendChat(turn, transcript);
        } else if (resultCode == RESULT_OK || resultCode == RESULT_NO_MATCH) {
            // One retry on an empty result, then give up.
            if (emptyRetries == 0) {
                emptyRetries = 1;
                launchListen();
            } else {
                stop(StopReason.NO_SPEECH_TWICE);
            }
        } else {
            stop(StopReason.RECOGNIZER_ERROR);
        }
    }

    public void onWatchdog(Turn for_) {
        // The recognizer result disarms the watchdog, so a timer that fires late fails the
        // watchdogArmed check and is dropped.
        if (!isCurrent(for_) || !ownedRecognizer || !watchdogArmed) return;
        watchdogArmed = false;
        stop(StopReason.WATCHDOG);
    }

    public void onChatFinal(Turn for_, String reply) {
        // Clearing chatInFlight on the first outcome makes any duplicate final, or a final
        // arriving after a failure, fail this guard.
        if (!isCurrent(for_) || state != State.SEND || !chatInFlight) return;
        chatInFlight = false;
        List<String> next = splitForSpeech(reply);
        // A null or blank reply yields no parts and ends the session with CHAT_ERROR.
        if (next.isEmpty()) stop(StopReason.CHAT_ERROR);
        else {
            parts = next;
            setState(State.SPEAK, null);
            fetchPart(0);
        }
    }

    public void onChatFailed(Turn for_, boolean resultUncertain) {
        if (!isCurrent(for_) || state != State.SEND || !chatInFlight) return;
        chatInFlight = false;
        stop(resultUncertain ? StopReason.CHAT_UNCERTAIN : StopReason.CHAT_ERROR);
    }

    public void onSpeechReady(Turn for_, int part) {
        // Only the part at partIndex is ever fetched, so ready speech is played at once.
        if (!speakEvent(for_, part) || !speechInFlight) return;
        speechInFlight = false;
        playing = true;
        host.play(turn, part, fileName(turn, part));
    }

    public void onSpeechFailed(Turn for_, int part) {
        if (!speakEvent(for_, part) || !speechInFlight) return;
        speechInFlight = false;
        stop(StopReason.VOICE_FAILED);
    }

    public void onPlaybackDone(Turn for_, int part) {
        if (!speakEvent(for_, part) || !playing) return;
        playing = false;
        host.stopPlayback();
        String name = fileName(turn, part);
        sessionFiles.remove(name);
        host.deleteFile(name);
        // With three parts, each done event fetches the next one. After part 2 finishes, parts is
        // cleared and launchListen starts a new turn with a new request code.
        if (part + 1 < parts.size()) fetchPart(part + 1);
        else { parts = null; launchListen(); }
    }

    public void onPlaybackError(Turn for_, int part) {
        if (speakEvent(for_, part) && playing) stop(StopReason.VOICE_FAILED);
    }

    // Splits a whole reply into parts of at most MAX_PART_CHARS. Sentences
    // are packed together; an overlong sentence is cut at its last space,
    // and failing that at a code-point boundary.
    public static List<String> splitForSpeech(String reply) {
        List<String> parts = new ArrayList<String>();
        if (reply == null) return parts;
        // Whitespace is collapsed first, so sentences() can rely on a single ' ' after each
        // sentence end.
        String text = reply.trim().replaceAll("\\s+", " ");
        if (text.isEmpty()) return parts;
        StringBuilder current = new StringBuilder();
        for (String sentence : sentences(text)) {
            for (String piece : fitPieces(sentence)) {
                // Pieces are packed while length + 1 + piece length stays within 600: sentences of
                // 300 and 250 chars give one part (551), while 400 and 250 give two (651 > 600).
                if (current.length() == 0) current.append(piece);
                else if (current.length() + 1 + piece.length() <= MAX_PART_CHARS)
                    current.append(' ').append(piece);
                else { parts.add(current.toString()); current.setLength(0); current.append(piece); }
            }
        }
        if (current.length() > 0) parts.add(current.toString());
        return parts;
    }

    private static List<String> sentences(String text) {
        List<String> out = new ArrayList<String>();
        int start = 0, length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            // A sentence ends at a mark, plus any closers, followed by a space or the end of text.
            // "3.14" does not split because '1' follows the dot. "Wait... ok" splits after
            // "Wait...", because the extra dots count as closers.
            if (c == '.' || c == '!' || c == '?' || c == '…') {
                int end = i + 1;
                while (end < length && isCloser(text.charAt(end))) end++;
                if (end == length || text.charAt(end) == ' ') {
                    out.add(text.substring(start, end));
                    // Setting start to end + 1 drops the separating space, and the loop's i++
                    // moves past it.
                    start = end + 1; i = end;
                }
            }
        }
        // Trailing text with no closing mark becomes the last sentence.
        if (start < length) out.add(text.substring(start));
        return out;
    }

    private static List<String> fitPieces(String text) {
        List<String> out = new ArrayList<String>();
        while (text.length() > MAX_PART_CHARS) {
            // The collapsed text has single spaces, so a space found at index 600 or earlier gives
            // a piece of at most 600 chars, and that space is dropped.
            int cut = text.lastIndexOf(' ', MAX_PART_CHARS);
            if (cut > 0) { out.add(text.substring(0, cut)); text = text.substring(cut + 1); continue; }
            int code = MAX_PART_CHARS;
            // If there is no usable space, the cut falls at 600 chars. It backs off to 599 when
            // char 599 is a high surrogate, so a surrogate pair is never split.
            if (Character.isHighSurrogate(text.charAt(code - 1))) code--;
            out.add(text.substring(0, code));
            text = text.substring(code);
        }
        if (!text.isEmpty()) out.add(text);
        return out;
    }

    String fileName(Turn for_, int part) {
        // Session 3, turn 2, part 0 gives "3-2-0.wav" for KANE and "3-2-0.mp3" for NAUS. Names are
        // distinct per part within the process because session ids are.
        return for_.session.id + "-" + for_.seq + "-" + part + (agent == Agent.KANE ? ".wav" : ".mp3");
    }

    private boolean ownsPending(int requestCode) {
        return session != null && ownedRecognizer && requestCode != NO_REQUEST
                && requestCode == pendingRequestCode
                && (state == State.LISTEN_LAUNCHING || state == State.LISTEN_OWNED);
    }

    private boolean speakEvent(Turn for_, int part) {
        return isCurrent(for_) && state == State.SPEAK && parts != null && part == partIndex;
    }

    // Hands out each request code once; NO_REQUEST once the range is used up.
    private static int takeRequestCode() {
        // The compare-and-set loop keeps concurrent callers from receiving the same code. Once the
        // counter passes 0xFFFF it stays there, so every later call returns NO_REQUEST.
        for (;;) {
            int current = NEXT_REQUEST_CODE.get();
            if (current > REQUEST_CODE_LAST) return NO_REQUEST;
            if (NEXT_REQUEST_CODE.compareAndSet(current, current + 1)) return current;
        }
    }

    static void setNextRequestCodeForTest(int value) { NEXT_REQUEST_CODE.set(value); }

    private void launchListen() {
        int code = takeRequestCode();
        // The code is taken before a turn is created, so running out of codes ends the session
        // without starting a new turn.
        if (code == NO_REQUEST) { stop(StopReason.REQUEST_CODES_EXHAUSTED); return; }
        turn = new Turn(session, ++turnSeq);
        pendingRequestCode = code;
        // Ownership, state and watchdog are all set before launchRecognizer. A pause or result
        // delivered during the launch therefore already passes ownsPending and onHostPaused.
        ownedRecognizer = true;
        setState(State.LISTEN_LAUNCHING, null);
        watchdogArmed = true;
        host.startWatchdog(turn, LISTEN_WATCHDOG_MS);
        host.launchRecognizer(turn, code);
    }

    private void fetchPart(int index) {
        partIndex = index;
        String name = fileName(turn, index);
        // The name is tracked before the fetch begins, so stop() also deletes a file whose fetch
        // was cancelled midway.
        sessionFiles.add(name);
        speechInFlight = true;
        host.fetchSpeech(turn, index, parts.get(index), name);
    }

    private void disarmWatchdog() {
        if (watchdogArmed) {
            watchdogArmed = false;
            host.cancelWatchdog();
        }
    }

    private void setState(State next, StopReason reason) {
        state = next;
        host.onStateChanged(next, reason);
    }

    private void stop(StopReason reason) {
        if (session == null) return;
        // Nulling the session first makes isCurrent fail for any callback triggered by the host
        // calls below, and makes a re-entrant stop() return at the guard.
        session = null;
        turn = null;
        disarmWatchdog();
        if (ownedRecognizer) {
            int code = pendingRequestCode;
            ownedRecognizer = false;
            pendingRequestCode = NO_REQUEST;
            host.finishRecognizer(code);
        }
        if (chatInFlight) { chatInFlight = false; host.cancelChat(); }
        if (speechInFlight) { speechInFlight = false; host.cancelSpeech(); }
        if (playing) { playing = false; host.stopPlayback(); }
        // Files are deleted from a snapshot taken before the set is cleared.
        List<String> files = new ArrayList<String>(sessionFiles);
        sessionFiles.clear();
        for (String file : files) host.deleteFile(file);
        parts = null;
        emptyRetries = 0;
        setState(State.IDLE, reason);
        // The screen-off listener is released only after IDLE has been reported.
        if (screenOffRegistered) { screenOffRegistered = false; host.unregisterScreenOff(); }
    }

    List<String> ownedFiles() { return Collections.unmodifiableList(new ArrayList<String>(sessionFiles)); }

    private static boolean isCloser(char c) {
        // Sentence marks count as closers too, so runs such as "?!" or "..." stay attached to
        // their sentence.
        return c == '"' || c == '\'' || c == ')' || c == ']' || c == '”' || c == '’'
                || c == '.' || c == '!' || c == '?';
    }
}
