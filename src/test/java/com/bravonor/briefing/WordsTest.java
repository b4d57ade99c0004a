/*
 * Pins the time, money and sentence helpers of Words against the fixed instant NOW, swapping
 * Words.now and Words.zone where a rule depends on them.
 */
package com.bravonor.briefing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** The rules of Words the briefing screen leans on, where they can go wrong. */
public class WordsTest {
    static final long NOW = Instant.parse("2025-03-04T00:30:00Z").toEpochMilli();

    /**
     * Words.now and Words.zone are static, so each test's fixed clock or zone is undone before the
     * next test.
     */
    @After
    public void reset() {
        Words.now = System::currentTimeMillis;
        Words.zone = ZoneId.systemDefault();
    }

    @Test
    public void emailCountIsDashedWhenUnknownOrStale() throws Exception {
        // An as_of thirty minutes before NOW is inside three hours, so the count shows; one three
        // and a half hours before is not.
        assertEquals(3, Words.emailNeedingYou(new JSONObject(
                "{email:3, email_as_of:'2025-03-04T00:00:00Z'}"), NOW));
        // Older than three hours, no time, or no count: not current.
        assertEquals(-1, Words.emailNeedingYou(new JSONObject(
                "{email:3, email_as_of:'2025-03-03T21:00:00Z'}"), NOW));
        assertEquals(-1, Words.emailNeedingYou(new JSONObject("{email:3}"), NOW));
        assertEquals(-1, Words.emailNeedingYou(new JSONObject("{email:null}"), NOW));
        assertEquals(-1, Words.emailNeedingYou(null, NOW));
    }

    @Test
    public void moneyRoundsBeforeSigningAndOldNeedsADate() throws Exception {
        // -0.001 rounds to zero and so loses its sign, while -0.006 rounds to a cent and keeps it.
        assertEquals("$0.00", Words.money(new JSONObject("{total:-0.001}")));
        assertEquals("\u2212$0.01", Words.money(new JSONObject("{total:-0.006}")));
        assertEquals("\u2013", Words.money(new JSONObject("{total:null}")));
        // An as_of exactly 48 hours before NOW counts as old, one minute later does not, and a
        // missing as_of never does.
        assertTrue(Words.moneyOld(new JSONObject("{as_of:'2025-03-02T00:30:00Z'}"), NOW));
        assertFalse(Words.moneyOld(new JSONObject("{as_of:'2025-03-02T00:31:00Z'}"), NOW));
        assertFalse(Words.moneyOld(new JSONObject("{}"), NOW));
    }

    @Test
    public void dayClockFollowsTheZonesDay() {
        Words.now = () -> NOW;
        // Forty minutes before NOW: in UTC this falls on the day before NOW, while in Chicago both
        // share one evening, so it reads today.
        long at = Instant.parse("2025-03-03T23:50:00Z").toEpochMilli();
        Words.zone = ZoneOffset.UTC;
        assertEquals("yesterday at 11:50 PM", Words.dayClock(at));
        Words.zone = ZoneId.of("America/Chicago");
        assertEquals("today at 5:50 PM", Words.dayClock(at));
        assertEquals("Sat Mar 1 at 6:00 AM", Words.dayClock(Instant.parse("2025-03-01T12:00:00Z").toEpochMilli()));
    }

    @Test
    public void agoAndSentences() {
        Words.zone = ZoneOffset.UTC;
        // A time after NOW reads just now; further on, a zone-less midnight of the day before is
        // 24.5 hours back at UTC and reads as one day.
        assertEquals("just now", Words.ago("2025-03-04T01:00:00Z", NOW));
        assertEquals("59 min ago", Words.ago("2025-03-03T23:31:00Z", NOW));
        // No offset reads as the screen's zone.
        assertEquals("1 day ago", Words.ago("2025-03-03T00:00", NOW));
        assertEquals(Collections.emptyList(), Words.sentences(""));
        // A point followed by a digit does not end a sentence, while a newline does even without
        // punctuation.
        assertEquals(Arrays.asList("Pi is 3.14.", "Yes!", "Go on", "now"),
                Words.sentences("Pi is 3.14.  Yes! Go on\nnow"));
    }
}
