/*
 * Drives the briefing activity under Robolectric with its network and threading hooks replaced.
 * setUp makes House run work inline, reports a session, and swaps the transport for a lambda that
 * logs each request in sent and answers from replies by path. Each test seeds the caches through
 * FeedSync or a reply, calls open, clicks views found by tag, and checks the painted text, the
 * logged requests and what Store has saved. One test puts back the real transport and session and
 * talks to the separate process that Stubs.up starts.
 */
package com.bravonor.briefing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravonor.frontpage.FeedSync;
import com.bravonor.frontpage.pages.work.ColonyDestination;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The briefing screen, opened with the Work page's intent, painted from the caches. */
@RunWith(RobolectricTestRunner.class)
public class BriefingActivityTest {
    /**
     * Read once at class load; brief and the seeded cache times are offsets from it, so ages such
     * as ten minutes hold whatever the clock says.
     */
    static final long NOW = System.currentTimeMillis();
    /** The real transport and session check, kept before setUp replaces them. */
    static final House.Transport HTTPS = House.transport;
    /**
     * House's hooks stay replaced from test to test, so these copies are the only way the live
     * test can restore them.
     */
    static final House.Session SESSION = House.session;
    final Context ctx = RuntimeEnvironment.getApplication();
    /** Replies by path; a path without one is unreachable. */
    final Map<String, House.Reply> replies = new HashMap<>();
    /**
     * Each entry is method, path and body joined by spaces; a GET logs its null body as the word
     * null, which the minute-refresh check matches.
     */
    final List<String> sent = new ArrayList<>();
    BriefingActivity screen;

    static String iso(long ms) { return Instant.ofEpochMilli(ms).toString(); }

    /**
     * Written in the relaxed form org.json reads, with bare names and single quotes. The ages suit
     * Words' rules: the email count is ten minutes old, so it shows, and Checking's as_of is three
     * days old against Savings' one hour, so exactly one money group is old.
     */
    static String brief() {
        return "{ok:true, counts:{email:1, email_as_of:'" + iso(NOW - 600_000) + "'},"
                + "todos:{edition:'e1', needs_call:[{item_id:'c1', text:'Sign the lease',"
                + " detail:'Due Friday. The landlord waits. It is a 12.5 month term.'},"
                + " {item_id:'c2', text:'Pick a roofer'}], loose_ends:[]},"
                + "keep_todos:{edition:'k1', items:[{item_id:'keep:1', text:'Milk'},"
                + " {item_id:'keep:2', text:'Eggs', pending:'check'}]},"
                + "email:{items:[{item_id:'m1', subject:'Invoice', from:'Ann',"
                + " received_at:'" + iso(NOW - 7_200_000) + "'}]},"
                + "money:{groups:[{title:'Checking', total:-1234.5, as_of:'" + iso(NOW - 3 * 86_400_000L) + "'},"
                + " {title:'Savings', total:80, as_of:'" + iso(NOW - 3_600_000) + "'}]}}";
    }

    @Before
    public void setUp() {
        // Running posted work on the calling thread lets each click finish its request before the
        // next line checks the result.
        House.worker = Runnable::run;
        House.session = () -> true;
        // An unmapped path throws the same IOException a network failure would, so a test with no
        // daily reply sees the screen offline.
        House.transport = (method, path, body) -> {
            sent.add(method + " " + path + " " + body);
            House.Reply r = replies.get(path);
            if (r == null) throw new IOException("unreachable");
            return r;
        };
    }

    /**
     * ColonyDestination.open supplies the Work page's intent; setup takes the activity through
     * create, start and resume, and idle then runs whatever was posted to the main looper.
     */
    void open() {
        screen = Robolectric.buildActivity(BriefingActivity.class, ColonyDestination.open(ctx))
                .setup().get();
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Searches only the scroll view, so a view no longer shown gives null, which the removal
     * checks rely on.
     */
    View find(Object tag) { return screen.scroll.findViewWithTag(tag); }

    String text(Object tag) { return ((TextView) find(tag)).getText().toString(); }

    /**
     * Idling after each click lets posted UI updates land before the assertions.
     */
    void click(View v) { v.performClick(); idle(); }

    @Test
    public void offlineShowsCachedBriefAndGroupPages() {
        // Cached one minute before NOW with no replies registered, so the daily fetch fails and
        // the screen paints from cache under the offline stamp.
        FeedSync.saveCachedDaily(ctx, brief(), NOW - 60_000);
        open();
        assertTrue(text("stamp").contains("can\u2019t reach the house"));
        assertNotNull(find("retry"));
        // The call tile counts both needs_call items; the mail tile shows counts.email because its
        // as_of is inside the three-hour window WordsTest checks.
        assertEquals("2", ((TextView) find("tile-call").findViewWithTag("tile-n")).getText());
        assertEquals("1", ((TextView) find("tile-mail").findViewWithTag("tile-n")).getText());

        click(find("tile-call"));
        assertEquals("2", text("sec-call-n"));
        View card = find("item:c1");
        // Two sentences show; the third, decimal and all, waits behind More.
        List<TextView> lines = tagged(card, "line");
        assertEquals(2, lines.size());
        assertEquals("The landlord waits.", lines.get(1).getText().toString());
        assertEquals("It is a 12.5 month term.", tagged(card, "more-text").get(0).getText().toString());

        screen.onBackPressed();
        idle();
        assertNotNull(find("tiles"));
    }

    @Test
    public void doneTapRemovesCardAndPrunesSavedBrief() throws Exception {
        FeedSync.saveCachedDaily(ctx, brief(), NOW - 60_000);
        replies.put("/colony/api/hub/tap", new House.Reply(200, "{\"ok\":true}"));
        open();
        click(find("tile-call"));
        click(find("item:c1").findViewWithTag("more"));
        // More is opened first so its panel exists when done is tapped; the later refresh check
        // depends on that panel leaving with the card.
        click(find("item:c1").findViewWithTag("done"));

        assertNull(find("item:c1"));
        assertEquals("1", text("sec-call-n"));
        JSONObject body = new JSONObject(last().substring(last().indexOf('{')));
        assertEquals("c1", body.getString("item_id"));
        assertEquals("white", body.getString("choice"));
        assertEquals("e1", body.getString("edition"));
        assertEquals(1, new Store(ctx).load().brief.getJSONObject("todos")
                .getJSONArray("needs_call").length());
        // The card's open More panel went with it, so the minute refresh asks the house again.
        sent.clear();
        // Advancing the main looper by a minute fires the periodic refresh; clearing sent first
        // keeps only requests made during that minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(sent.contains("GET /colony/api/daily null"));
    }

    @Test
    public void keepAddAndCheck() throws Exception {
        FeedSync.saveCachedDaily(ctx, brief(), NOW - 60_000);
        replies.put("/colony/api/keep/op", new House.Reply(200, "{\"ok\":true}"));
        open();
        assertEquals("2", ((TextView) find("tile-todo").findViewWithTag("tile-n")).getText());
        click(find("tile-todo"));
        // A row with a pending change shows it and has no taps.
        View eggs = find("item:keep:2");
        assertEquals("Marking done in Keep\u2026", ((TextView) eggs.findViewWithTag("meta")).getText());
        assertNull(eggs.findViewWithTag("taps"));

        EditText input = (EditText) find("keep-add-text");
        // Blank input is refused on the device with a message.
        input.setText("   ");
        click(find("keep-add"));
        assertEquals("Type a to-do first.", text("keep-add-msg"));
        // Leading, trailing and repeated white space, the newline included, collapse to single
        // spaces before sending.
        input.setText("  Buy \n oat   milk ");
        click(find("keep-add"));
        JSONObject add = new JSONObject(last().substring(last().indexOf('{')));
        assertEquals("add", add.getString("op"));
        assertEquals("Buy oat milk", add.getString("text"));
        assertEquals(32, add.getString("op_id").length());
        assertEquals("", input.getText().toString());

        click(find("item:keep:1").findViewWithTag("done"));
        assertTrue(last().startsWith("POST /colony/api/keep/op"));
        JSONObject check = new JSONObject(last().substring(last().indexOf('{')));
        assertEquals("check", check.getString("op"));
        assertEquals("keep:1", check.getString("item_id"));
        assertNull(find("item:keep:1"));
    }

    @Test
    public void moneyLiveThenHiddenWhenSignedOut() {
        replies.put("/colony/api/daily", new House.Reply(200, brief()));
        open();
        assertNull(find("stamp"));
        click(find("tile-money"));
        View first = find("money-group");
        assertEquals("\u2212$1,234.50", ((TextView) first.findViewWithTag("money-total")).getText());
        assertNotNull(first.findViewWithTag("money-old"));
        // Counted over the whole body: only Checking, three days old, is past the two-day limit.
        assertEquals(1, tagged(screen.body, "money-old").size());

        // A 401 on reload hides money behind a sign-in prompt and nulls money in the saved brief,
        // so it cannot come back from cache.
        replies.put("/colony/api/daily", new House.Reply(401, ""));
        screen.load();
        idle();
        assertNotNull(find("money-signin"));
        assertNull(find("money-group"));
        assertTrue(new Store(ctx).load().brief.isNull("money"));
    }

    @Test
    public void tasksLedgerFinishNeedsAdmin() {
        FeedSync.saveCachedDaily(ctx, brief(), NOW - 60_000);
        // Two deliveries are cached and the screen shows task-ledger-7, whose number becomes the
        // section note; topic b already has a tap and c's text begins DONE:, and the test pins the
        // tile count at 1 and the section count at 2.
        FeedSync.saveCachedState(ctx, "{briefings:{deliveries:["
                + "{delivery_id:'task-ledger-6', delivered_at:'2025-01-01T08:00', topics:[{topic_id:'z', text:'Old'}]},"
                + "{delivery_id:'task-ledger-7', delivered_at:'2025-01-02T08:00', topics:["
                + " {topic_id:'a', text:'Write the report', blocker:'Needs the numbers'},"
                + " {topic_id:'b', text:'Filed', tap:{choice:'white'}},"
                + " {topic_id:'c', text:'DONE: tidy up'}]}]}}", NOW);
        // A 403 with admin_required shows as an inline error on the card, and the card stays.
        replies.put("/feed/api/tap", new House.Reply(403, "{\"error\":\"admin_required\"}"));
        open();
        assertEquals("1", ((TextView) find("tile-tasks").findViewWithTag("tile-n")).getText());
        click(find("tile-tasks"));
        assertEquals("2", text("sec-brief-n"));
        assertEquals("7", text("sec-brief-note"));
        View card = find("item:task-ledger-7|a");
        click(card.findViewWithTag("finish"));
        assertTrue(last().contains("\"choice\":\"finish\""));
        assertEquals("Finish it needs Sam\u2019s own sign-in. Nothing was sent.",
                ((TextView) card.findViewWithTag("tap-error")).getText());
    }

    @Test
    public void signedOutWithNothingCached() {
        replies.put("/colony/api/daily", new House.Reply(401, ""));
        open();
        assertNotNull(find("signin-card"));
        assertEquals("Nothing loaded on this device yet.", text("stamp"));
    }

    /** The real path, against the house stand-in: sign in, open a calendar event, tap a call away, add a Keep to-do and check it off. */
    @Test
    public void signInTapAndKeepAgainstTheHouse() throws Exception {
        // The local process must be listening on port 443 before the real transport is used.
        com.bravonor.Stubs.up();
        House.transport = HTTPS;
        House.session = SESSION;
        open();
        // The button only starts SignInActivity; the test signs in itself through houseLogin,
        // which leaves the session cookie in the WebView cookie jar.
        click(find("signin-card").findViewWithTag("signin-card-button"));
        Intent signIn = shadowOf(screen).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        HttpURLConnection login = com.bravonor.Stubs.houseLogin(SignInActivity.LOGIN, "hearth");
        // The house's answer lands where SignInActivity sees a finished sign-in.
        assertTrue(SignInActivity.signedIn(new URL(new URL(SignInActivity.LOGIN), login.getHeaderField("Location")).toString()));
        // Returning RESULT_OK makes the screen load again, now signed in, so the offline stamp is
        // gone.
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, null);
        idle();
        assertNull(find("stamp"));

        // The Calendar tile counts the house's events and opens them; a tap on one starts the
        // calendar at its time.
        assertEquals("3", ((TextView) find("tile-cal").findViewWithTag("tile-n")).getText());
        click(find("tile-cal"));
        ViewGroup events = (ViewGroup) find("event").getParent();
        assertEquals(3, events.getChildCount());
        assertTrue(events.getChildAt(1).getContentDescription().toString().contains("School pickup"));
        click(events.getChildAt(1));
        // The expected calendar URI ends in the event start as epoch milliseconds, computed from
        // the server's own daily JSON.
        String start = new JSONObject(daily()).getJSONObject("calendar").getJSONArray("events")
                .getJSONObject(1).getString("start");
        assertEquals("content://com.android.calendar/time/" + OffsetDateTime.parse(start).toInstant().toEpochMilli(),
                shadowOf(screen).getNextStartedActivity().getDataString());
        screen.onBackPressed();

        click(find("tile-call"));
        click(find("item:c-dentist").findViewWithTag("done"));
        assertNull(find("item:c-dentist"));
        // daily fetches fresh from the server, so this checks the house itself dropped the call
        // while keeping the other.
        assertTrue(daily().contains("c-roofer") && !daily().contains("c-dentist"));

        screen.onBackPressed();
        click(find("tile-todo"));
        ((EditText) find("keep-add-text")).setText("Oat milk");
        click(find("keep-add"));
        screen.load();
        idle();
        JSONObject keep = new JSONObject(daily()).getJSONObject("keep_todos");
        JSONObject added = keep.getJSONArray("items").getJSONObject(keep.getJSONArray("items").length() - 1);
        assertEquals("Oat milk", added.getString("text"));
        View row = find("item:" + added.getString("item_id"));
        click(row.findViewWithTag("done"));
        assertNull(find("item:" + added.getString("item_id")));
        assertTrue(!daily().contains(added.getString("item_id")));
    }

    /**
     * Calls House.https directly, so it reaches the server whatever House.transport holds and logs
     * nothing into sent.
     */
    static String daily() throws IOException { return House.https("GET", "/colony/api/daily", null).body; }

    String last() { return sent.get(sent.size() - 1); }

    /**
     * Depth-first in document order, root before children; every match is cast to TextView, so a
     * tagged view of another type throws ClassCastException.
     */
    static List<TextView> tagged(View root, String tag) {
        List<TextView> out = new ArrayList<>();
        if (tag.equals(root.getTag())) out.add((TextView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(tagged(((ViewGroup) root).getChildAt(i), tag));
            }
        }
        return out;
    }
}
