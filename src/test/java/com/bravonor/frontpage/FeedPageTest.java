/*
 * Tests the launcher's Feed page with FeedSync's transport swapped for a recording fake. house()
 * answers each request with a canned reply by path (404 otherwise), records every request as
 * "method path body", caches the canned state and sets the launcher's saved page to FEED;
 * restore() puts the real transport back after each test. settle() waits on the feed's sync flag
 * so taps and checks have gone out before assertions. One test instead runs the real transport
 * against the house after signing in, drawing with native graphics so photos load. Two others
 * answer state with 401 to check the sign-in hand-off.
 */
package com.bravonor.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class FeedPageTest {
    /**
     * One high-priority delivery d1 with topic t1 and no delivery time, plus one news item whose
     * feed "top" is named Star.
     */
    static final String STATE = "{\"briefings\":{\"deliveries\":[{\"delivery_id\":\"d1\",\"delivered_at\":null,"
            + "\"priority\":\"high\",\"topics\":[{\"topic_id\":\"t1\",\"text\":\"Call the plumber\"}]}]},"
            + "\"news\":{\"items\":[{\"title\":\"Bridge reopens\",\"source\":\"Star\",\"url\":\"https://news.example/a\","
            + "\"published_at\":\"2025-01-01T06:00:00Z\",\"feed\":\"top\"}],\"sources\":[{\"feed\":\"top\",\"name\":\"Star\"}]}}";
    /**
     * A single control, gate, not yet done.
     */
    static final String CONTROLS = "{\"items\":[{\"id\":\"gate\",\"text\":\"Close the gate\",\"done\":false}]}";

    /**
     * Kept so restore() and the real-path test can put the real transport back.
     */
    final FeedSync.Transport real = FeedSync.DEFAULT;
    /**
     * Concurrent collections, since the fake transport may be called off the test thread while the
     * test reads them.
     */
    final List<String> sent = new CopyOnWriteArrayList<>();
    final Map<String, FeedSync.Reply> replies = new ConcurrentHashMap<>();
    final Context app = RuntimeEnvironment.getApplication();

    @Before public void house() {
        replies.put("/feed/api/state", new FeedSync.Reply(200, STATE));
        replies.put("/feed/api/tap", new FeedSync.Reply(200, "{\"ok\":true}"));
        // Records the request first, so even a 404 path shows up in sent.
        FeedSync.DEFAULT = (method, path, body) -> {
            sent.add(method + " " + path + " " + body);
            return replies.getOrDefault(path, new FeedSync.Reply(404, ""));
        };
        FeedSync.saveCachedState(app, STATE, System.currentTimeMillis());
        // commit() writes synchronously, so FEED is saved before the dashboard reads it at launch.
        app.getSharedPreferences("launcher-home", Context.MODE_PRIVATE).edit().putInt("page", FullscreenDashboard.FEED).commit();
    }

    @After public void restore() { FeedSync.DEFAULT = real; }

    FullscreenDashboard launch() throws Exception {
        FullscreenDashboard dashboard = Robolectric.buildActivity(FullscreenDashboard.class).setup().get();
        settle(dashboard);
        return dashboard;
    }

    static void settle(FullscreenDashboard dashboard) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Up to 500 rounds of 10 ms, stopping as soon as the sync is no longer running; it does
        // not fail on timeout.
        for (int i = 0; i < 500 && dashboard.feed.sync.running; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Depth-first search for a TextView whose whole text equals text; the first match in child
     * order wins, null if none.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A shown photo in the view's tree, or null. */
    static ImageView photo(View view) {
        // A match must be visible and have a drawable, so an empty or hidden placeholder does not
        // count.
        if (view instanceof ImageView && view.getVisibility() == View.VISIBLE && ((ImageView) view).getDrawable() != null)
            return (ImageView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = photo(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test public void briefingChoiceIsSentThroughFeedSync() throws Exception {
        FullscreenDashboard dashboard = launch();
        FeedPage feed = dashboard.feed;
        feed.home.findViewById(R.id.feed_cell_0).performClick();
        assertNotNull(find(feed.page, "Call the plumber"));
        // The Done button is expected to send choice white for topic t1.
        find(feed.page, "\u2713 Done").performClick();
        settle(dashboard);
        // The JSONObject becomes text through the concatenation, so the recorded body must equal
        // that exact text; tap_id is the id of the first stored tap.
        assertTrue(sent.contains("POST /feed/api/tap " + new org.json.JSONObject().put("topic_id", "t1")
                .put("delivery_id", "d1").put("choice", "white").put("tap_id", feed.store.taps.get(0).id)));
        // After the 200 reply nothing is left unsent and the answered topic leaves the list.
        assertTrue(feed.store.unsent().isEmpty());
        assertNull(find(feed.page, "Call the plumber"));
        // Back from a section returns the Feed to HOME.
        dashboard.onBackPressed();
        assertEquals(FeedPage.HOME, feed.section);
    }

    @Test public void newsSectionFollowsItsSourceSwitch() throws Exception {
        FeedPage feed = launch().feed;
        feed.home.findViewById(R.id.feed_cell_2).performClick();
        // The news section puts a FeedFlipper as the screen's third child.
        assertTrue(feed.screen.getChildAt(2) instanceof FeedFlipper);
        assertNotNull(find(feed.page, "Bridge reopens"));
        assertEquals("Story 1 of 1", feed.where.getText().toString());
        feed.back();
        feed.home.findViewById(R.id.feed_cell_sources).performClick();
        ((CompoundButton) find(feed.page, "Star \u00b7 top")).setChecked(false);
        feed.back();
        feed.home.findViewById(R.id.feed_cell_2).performClick();
        assertNull(find(feed.page, "Bridge reopens"));
        assertEquals("No stories", feed.where.getText().toString());
    }

    @Test public void kinniTickIsSentThroughFeedSync() throws Exception {
        new FeedStore(app).saveControls(CONTROLS, System.currentTimeMillis());
        // The check reply returns the controls with done set to true.
        replies.put("/feed/api/kinni-controls/check", new FeedSync.Reply(200, CONTROLS.replace("false", "true")));
        FullscreenDashboard dashboard = launch();
        dashboard.feed.home.findViewById(R.id.feed_cell_1).performClick();
        CompoundButton gate = (CompoundButton) find(dashboard.feed.page, "Close the gate");
        assertFalse(gate.isChecked());
        gate.setChecked(true);
        settle(dashboard);
        assertTrue(sent.contains("POST /feed/api/kinni-controls/check {\"item\":\"gate\",\"done\":true}"));
        assertTrue(dashboard.feed.store.pendingChecks().isEmpty());
    }

    /** The real path, signed in as the Feed's sign-in page would be, against the house stand-in, drawn as Start draws. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void feedAgainstTheHouse() throws Exception {
        // The redirect Location is resolved against LOGIN, and the resulting URL must count as
        // signed in.
        HttpURLConnection login = com.bravonor.Stubs.houseLogin(FeedSignInActivity.LOGIN, "hearth");
        assertTrue(FeedSignInActivity.signedIn(new URL(new URL(FeedSignInActivity.LOGIN), login.getHeaderField("Location")).toString()));
        FeedSync.DEFAULT = real;
        FullscreenDashboard dashboard = launch();
        FeedPage feed = dashboard.feed;
        feed.home.findViewById(R.id.feed_cell_2).performClick();
        assertEquals("Story 1 of 2", feed.where.getText().toString());
        FeedFlipper flipper = (FeedFlipper) feed.screen.getChildAt(2);
        // A 1080 by 1600 layout gives the flipper a size, which the photo check below needs.
        flipper.layout(0, 0, 1080, 1600);
        // The story's lead photo, fetched by FeedPhotos from the stand-in.
        for (int i = 0; i < 300 && photo(flipper) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(photo(flipper));
        flipper.turn(1);
        // Two seconds of looper time let the page turn finish before the counter is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Story 2 of 2", feed.where.getText().toString());
        feed.back();

        feed.home.findViewById(R.id.feed_cell_0).performClick();
        View topic = find(feed.page, "Frost tonight: cover the garden.");
        ViewGroup list = (ViewGroup) topic.getParent();
        ((ViewGroup) list.getChildAt(list.indexOfChild(topic) + 1)).getChildAt(0).performClick();
        settle(dashboard);
        assertTrue(feed.store.unsent().isEmpty());
        // Reads state back through the real transport to confirm the house stored the choice.
        assertTrue(FeedSync.https("GET", "/feed/api/state", null).body.contains("\"choice\":\"white\""));
        feed.back();

        feed.home.findViewById(R.id.feed_cell_1).performClick();
        assertNotNull(find(feed.page, "1 of 3 truck checks done."));
        assertNotNull(photo(feed.screen));
        ((CompoundButton) find(feed.page, "Tire pressure 35 psi")).setChecked(true);
        settle(dashboard);
        assertTrue(feed.store.pendingChecks().isEmpty());
        assertNotNull(find(feed.page, "2 of 3 truck checks done."));
    }

    /** Signed out, a swipe from the launcher's first page to the Feed opens its sign-in by itself, once. */
    @Test public void swipeToFeedSignedOutOpensSignInOnce() throws Exception {
        // A 401 on state marks the Feed as signed out.
        replies.put("/feed/api/state", new FeedSync.Reply(401, ""));
        // Clearing the saved page makes the launcher start on its first page.
        app.getSharedPreferences("launcher-home", Context.MODE_PRIVATE).edit().clear().commit();
        FullscreenDashboard dashboard = Start.launch();
        // A 150 px swipe moves from the first page to the Feed, which opens sign-in by itself.
        LauncherStartTest.swipe(dashboard, 150, 0);
        settle(dashboard);
        assertEquals(FullscreenDashboard.FEED, dashboard.pager.page);
        assertEquals(FeedSignInActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        // Leaving and coming back must not open sign-in again; null below means nothing more was
        // started.
        LauncherStartTest.swipe(dashboard, -150, 0);
        LauncherStartTest.swipe(dashboard, 150, 0);
        settle(dashboard);
        assertEquals(FeedData.SIGNED_OUT, dashboard.feed.state);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test public void signedOutOpensFeedSignIn() throws Exception {
        // Launched straight onto the saved FEED page, the 401 opens sign-in without any swipe.
        replies.put("/feed/api/state", new FeedSync.Reply(401, ""));
        FullscreenDashboard dashboard = launch();
        assertEquals(FeedSignInActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertEquals(FeedData.SIGNED_OUT, dashboard.feed.state);
    }
}
