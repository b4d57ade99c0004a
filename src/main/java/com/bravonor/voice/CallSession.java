package com.bravonor.voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Live Call mode: a host-independent state machine for a continuous voice
 * conversation. Plain Java, no Android imports.
 *
 * <p>One tap enters LISTENING and the conversation runs itself: an utterance
 * is handed to the host for transcription, the transcript is sent as a chat
 * turn, the streamed reply is cut into sentence parts whose speech is fetched
 * and played in order, and then the session listens again. It ends only when
 * the user taps again or the host calls {@link #end}.
 *
 * <p>Every turn-scoped callback carries the {@link Turn} it belongs to, and
 * any callback for a turn that is no longer {@linkplain #isCurrent current}
 * is ignored.
 */
public final class CallSession {

    /** The device states of one call. */
    public enum State { IDLE, LISTENING, HEARING, THINKING, SPEAKING }

    /** One conversational turn's correlation value. Every turn-scoped
     *  callback carries the {@code Turn} it was issued for; the session
     *  accepts it only while that turn is current. */
    public static final class Turn {
        final long call;
        final int seq;

        Turn(long call, int seq) {
            this.call = call;
            this.seq = seq;
        }

        /** The turn number within its call. */
        public int seq() {
            return seq;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Turn
                    && ((Turn) o).call == call
                    && ((Turn) o).seq == seq;
        }

        @Override
        public int hashCode() {
            return (int) call * 31 + seq;
        }

        @Override
        public String toString() {
            return "c" + call + "-t" + seq;
        }
    }

    /** The execution host. One-way calls down; events come back through the
     *  session's methods, each tagged with the same {@link Turn}. */
    public interface Host {
        /** Start the local capture. The host reports
         *  {@link #voiceStart}/{@link #voiceEnd} from here. */
        void startCapture();

        /** Begin a new utterance for transcription; the host reports back
         *  {@link #heard}, {@link #hearRefused} or {@link #hearFailed}. */
        void beginUtterance(Turn turn);

        /** The utterance of {@code turn} is complete. */
        void endUtterance(Turn turn);

        /** Abort the in-flight transcription (barge-in or end). */
        void cancelUtterance();

        /** Send {@code text} as a chat turn; report
         *  {@link #replyChunk}/{@link #replyDone}/{@link #replyFailed}. */
        void sendChat(Turn turn, String text);

        void cancelChat();

        /** Fetch the speech for one part; report
         *  {@link #speechReady}/{@link #speechFailed}. */
        void fetchSpeech(Turn turn, int part, String text);

        void cancelSpeech();

        /** Play the ready {@code part}; report
         *  {@link #playbackStarted}/{@link #playbackDone}. */
        void play(Turn turn, int part);

        /** Halt playback (barge-in / end). */
        void stopPlayback();

        /** Announce the state. {@code notice} is null except on transitions
         *  with a line the user should read once. Returning to LISTENING
         *  means the host must make capture ready for the next turn. */
        void onState(State state, String notice);

        /** A line to show without ending the call. */
        void onNotice(String line);

        /** Speech end to first playback of the turn, with the rolling
         *  median of the call's latencies. */
        void onLatency(long latencyMs, long recentMedianMs);

        /** Release everything the host holds for the call. */
        void releaseAll();
    }

    public static final String BUSY = "Still hearing you\u2026 say that again in a moment.";
    public static final String TOO_LONG = "That was too long; say it again shorter.";

    final Host host;
    State state = State.IDLE;
    long call;
    int seq;
    Turn turn;

    // Utterance leg.
    boolean utteranceOpen;
    long speechEndMono = -1;
    boolean firstPlayed;

    // Reply → parts. Part indexes restart with each turn.
    boolean streamDone;
    int partsQueued;
    int nextPart;
    int playing = -1;
    final TreeMap<Integer, Boolean> ready = new TreeMap<Integer, Boolean>(); // part → ready?
    final SentenceStream sentences = new SentenceStream();
    final List<Long> latencies = new ArrayList<Long>();

    public CallSession(Host host) {
        this.host = host;
    }

    public State state() {
        return state;
    }

    public boolean live() {
        return state != State.IDLE;
    }

    /** True while {@code turn} is still the live conversational turn —
     *  hosts may stamp work with turns and drop what fails this. */
    public boolean isCurrent(Turn turn) {
        return live() && turn != null && turn.equals(this.turn);
    }

    // --------------------------------------------------------------- user

    /** One tap: IDLE starts, anything else ends. */
    public void tap() {
        if (live()) end("ended");
        else start();
    }

    void start() {
        // A new call number makes every Turn from an earlier call unequal to the new ones, even
        // where seq repeats, so late callbacks from that call fail isCurrent.
        call++;
        seq = 0;
        latencies.clear();
        // No turn exists until the first speech onset, so every turn-scoped callback is dropped
        // until then.
        turn = null;
        utteranceOpen = false;
        state = State.LISTENING;
        host.startCapture();
        host.onState(state, null);
    }

    /** End the call: retire the turn FIRST so every callback still in
     *  flight is ignored, then release everything. */
    public void end(String notice) {
        if (!live()) return;
        // IDLE is set first so that a nested end() triggered from inside a host call returns at
        // the live() check.
        state = State.IDLE;
        turn = null;              // retire identity before any host call
        utteranceOpen = false;
        host.cancelUtterance();
        host.cancelChat();
        host.cancelSpeech();
        host.stopPlayback();
        host.releaseAll();
        host.onState(State.IDLE, notice);
    }

    // ------------------------------------------------------ utterance leg

    /** Speech onset detected. A new utterance supersedes any in-progress
     *  reply — barge-in — except while an utterance is already open. */
    public void voiceStart() {
        // A second onset while capture is still open must not start another turn.
        if (!live() || utteranceOpen) return;
        // Reached from HEARING, THINKING or SPEAKING. newTurn below then replaces the turn, so
        // results still arriving for the old reply fail isCurrent.
        if (state != State.LISTENING) {   // barge-in: drop the current reply
            host.stopPlayback();
            host.cancelChat();
            host.cancelSpeech();
            host.cancelUtterance();
        }
        // The new turn must exist before beginUtterance so the host stamps the capture with it.
        newTurn();
        utteranceOpen = true;
        state = State.LISTENING;
        host.beginUtterance(turn);
        host.onState(state, null);
    }

    /** Speech ended at {@code speechEndMono}; latency is measured from
     *  this instant. */
    public void voiceEnd(long speechEndMono) {
        if (!live() || !utteranceOpen) return;
        utteranceOpen = false;
        this.speechEndMono = speechEndMono;
        state = State.HEARING;
        host.endUtterance(turn);
        host.onState(state, null);
    }

    /** Transcription answered. A non-blank transcript is sent as a chat
     *  turn; a blank one drops back to listening without ending the call. */
    public void heard(Turn turn, String transcript) {
        // Only the first answer counts, because the state leaves HEARING once it is handled. A
        // duplicate or late answer is dropped.
        if (!isCurrent(turn) || state != State.HEARING) return;
        String text = transcript == null ? "" : transcript.trim();
        if (text.isEmpty()) {
            state = State.LISTENING;
            host.onState(state, null);
            return;
        }
        state = State.THINKING;
        host.sendChat(turn, text);
        host.onState(state, null);
    }

    /** Transcription refused: show the line and keep listening. */
    public void hearRefused(Turn turn, String line) {
        if (!isCurrent(turn) || state != State.HEARING) return;
        state = State.LISTENING;
        host.onNotice(line);
        host.onState(state, null);
    }

    /** Capture or upload failed before a usable transcript existed. */
    public void hearFailed(Turn turn) {
        if (!isCurrent(turn) || state != State.HEARING) return;
        state = State.LISTENING;
        host.onState(state, null);
    }

    // -------------------------------------------------------- reply → parts

    void newTurn() {
        turn = new Turn(call, ++seq);
        speechEndMono = -1;
        firstPlayed = false;
        streamDone = false;
        nextPart = 0;
        partsQueued = 0;
        playing = -1;
        ready.clear();
        sentences.reset();
    }

    /** A streamed reply chunk: cut it into complete parts and queue
     *  their speech. */
    public void replyChunk(Turn turn, String delta) {
        if (!isCurrent(turn)) return;
        // Chunks are still accepted in SPEAKING, because earlier parts can already be playing
        // while the stream continues.
        if (state != State.THINKING && state != State.SPEAKING) return;
        for (String s : sentences.feed(delta)) queue(turn, s);
    }

    /** The stream's final text: it is fed, the rest is flushed, and the
     *  stream ending arms the return to listen. */
    public void replyDone(Turn turn, String final_) {
        if (!isCurrent(turn)) return;
        if (state != State.THINKING && state != State.SPEAKING) return;
        // The final text is fed before the flush, so its complete sentences come out ahead of the
        // leftover tail.
        if (final_ != null) for (String s : sentences.feed(final_)) queue(turn, s);
        for (String s : sentences.flush()) queue(turn, s);
        streamDone = true;
        maybeListen();
    }

    public void replyFailed(Turn turn) {
        if (!isCurrent(turn)) return;
        if (state != State.THINKING && state != State.SPEAKING) return;
        streamDone = true;
        maybeListen();
    }

    void queue(Turn turn, String part) {
        // Part indexes run 0, 1, 2, and so on in queue order. Playback follows this order whatever
        // order the speech arrives in.
        host.fetchSpeech(turn, partsQueued++, part);
    }

    /** A requested part's speech is ready. */
    public void speechReady(Turn turn, int part) {
        // Speech results are not stored while an utterance is open.
        if (!isCurrent(turn) || utteranceOpen) return;
        ready.put(part, true);
        pump(turn);
    }

    public void speechFailed(Turn turn, int part) {
        if (!isCurrent(turn) || utteranceOpen) return;
        // Skip it; the rest of the reply still plays.
        ready.put(part, false);
        pump(turn);
    }

    /** Start the next part in order if it is ready, skipping failed ones.
     *  At most one part plays at a time. */
    void pump(Turn turn) {
        // With parts {0: failed, 1: ready, 2: ready}, pump skips 0 and plays 1. Part 2 waits in
        // the map until playbackDone for 1 moves nextPart to 2.
        while (playing < 0 && ready.containsKey(nextPart)) {
            boolean ok = ready.get(nextPart);
            if (ok) {
                playing = nextPart;
                state = State.SPEAKING;
                host.play(turn, playing);
                host.onState(state, null);
                return;
            }
            nextPart++;
        }
        // This is reached when the next part is not ready yet or every queued part is done.
        // maybeListen decides which.
        maybeListen();
    }

    /** Playback of a part began at {@code atMono}. */
    public void playbackStarted(Turn turn, int part, long atMono) {
        // A negative speechEndMono means this turn never had a voiceEnd, so no latency is
        // reported.
        if (!isCurrent(turn) || speechEndMono < 0) return;
        // Fire ONCE per turn, on the first part — a 3-sentence reply must
        // not log three latencies.
        if (firstPlayed) return;
        firstPlayed = true;
        // Clamped so that a start stamp earlier than the speech end gives 0 rather than a negative
        // latency.
        long latency = Math.max(0, atMono - speechEndMono);
        latencies.add(latency);
        host.onLatency(latency, median());
    }

    /** The part played to its real end. */
    public void playbackDone(Turn turn, int part) {
        // Reports for any part other than the one playing are dropped.
        if (!isCurrent(turn) || part != playing) return;
        playing = -1;
        nextPart = part + 1;
        pump(turn);
    }

    /** Listen again only when the stream is finished AND every part has
     *  played; while anything is pending the device keeps working. */
    void maybeListen() {
        // With 3 parts queued, the last playbackDone sets nextPart to 3, which meets partsQueued.
        // The state check means this only ever leaves THINKING or SPEAKING.
        if (streamDone && playing < 0 && nextPart >= partsQueued
                && (state == State.THINKING || state == State.SPEAKING)) {
            state = State.LISTENING;
            host.onState(state, null);
        }
    }

    long median() {
        List<Long> sorted = new ArrayList<Long>(latencies);
        Collections.sort(sorted);
        // For an even count this takes the upper middle: [100, 200, 300, 400] gives 300. An empty
        // list gives 0.
        return sorted.isEmpty() ? 0 : sorted.get(sorted.size() / 2);
    }

    /** Cuts a streamed reply into voice parts: a part closes at each
     *  sentence or line end, and an unpunctuated stretch longer than
     *  {@link #MAX} is split at its last space (or at {@link #MAX}). */
    public static final class SentenceStream {
        static final int MAX = 600;
        final StringBuilder buf = new StringBuilder();

        void reset() {
            buf.setLength(0);
        }

        /** Feed a chunk; returns the parts it completed, in order. */
        public List<String> feed(String chunk) {
            List<String> out = new ArrayList<String>();
            if (chunk == null) return out;
            buf.append(chunk);
            int end;
            // All complete sentences are drained before the length limit is checked.
            while ((end = boundary()) >= 0) {
                emit(out, buf.substring(0, end));
                buf.delete(0, end);
            }
            while (buf.length() > MAX) {  // runaway with no sentence end
                // The search finds a space at or before index MAX. If there is none, or it sits at
                // index 0, the cut is made at MAX so each pass always removes text.
                int cut = buf.lastIndexOf(" ", MAX);
                if (cut <= 0) cut = MAX;
                emit(out, buf.substring(0, cut));
                buf.delete(0, cut);
            }
            return out;
        }

        public List<String> flush() {
            List<String> out = new ArrayList<String>();
            emit(out, buf.toString());
            buf.setLength(0);
            return out;
        }

        /** Index just past the first line break, or of the whitespace right
         *  after the first '.', '!' or '?', or -1 while the buffer is still
         *  open. A sentence mark must be followed by whitespace already in
         *  the buffer, so decimals never split. */
        int boundary() {
            for (int i = 0; i < buf.length(); i++) {
                char c = buf.charAt(i);
                // Example: for "Pi is 3.14. Yes", the '.' at index 7 is followed by '1' and is
                // skipped. The '.' at index 10 is followed by a space, so 11 is returned and "Pi
                // is 3.14." is cut.
                if (c == '\n') return i + 1;
                if (c == '.' || c == '!' || c == '?') {
                    int j = i + 1;
                    // A mark at the very end of the buffer waits for the next chunk, or for flush.
                    if (j < buf.length() && Character.isWhitespace(buf.charAt(j))) return j;
                }
            }
            return -1;
        }

        static void emit(List<String> out, String raw) {
            // Whitespace runs, including line breaks, collapse to one space. Blank parts are
            // dropped so they never take a part index.
            String s = raw.replaceAll("\\s+", " ").trim();
            if (!s.isEmpty()) out.add(s);
        }
    }
}
