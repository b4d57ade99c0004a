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
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class FeedPageTest {
    static final String STATE = "{\"briefings\":{\"deliveries\":[{\"delivery_id\":\"d1\",\"delivered_at\":null,"
            + "\"priority\":\"high\",\"topics\":[{\"topic_id\":\"t1\",\"text\":\"Call the plumber\"}]}]},"
            + "\"news\":{\"items\":[{\"title\":\"Bridge reopens\",\"source\":\"Star\",\"url\":\"https://news.example/a\","
            + "\"published_at\":\"2025-01-01T06:00:00Z\",\"feed\":\"top\"}],\"sources\":[{\"feed\":\"top\",\"name\":\"Star\"}]}}";
    static final String CONTROLS = "{\"items\":[{\"id\":\"gate\",\"text\":\"Close the gate\",\"done\":false}]}";

    final FeedSync.Transport real = FeedSync.DEFAULT;
    final List<String> sent = new CopyOnWriteArrayList<>();
    final Map<String, FeedSync.Reply> replies = new ConcurrentHashMap<>();
    final Context app = RuntimeEnvironment.getApplication();

    @Before public void house() {
        replies.put("/feed/api/state", new FeedSync.Reply(200, STATE));
        replies.put("/feed/api/tap", new FeedSync.Reply(200, "{\"ok\":true}"));
        FeedSync.DEFAULT = (method, path, body) -> {
            sent.add(method + " " + path + " " + body);
            return replies.getOrDefault(path, new FeedSync.Reply(404, ""));
        };
        FeedSync.saveCachedState(app, STATE, System.currentTimeMillis());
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
        for (int i = 0; i < 500 && dashboard.feed.sync.running; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test public void briefingChoiceIsSentThroughFeedSync() throws Exception {
        FullscreenDashboard dashboard = launch();
        FeedPage feed = dashboard.feed;
        feed.home.findViewById(R.id.feed_cell_0).performClick();
        assertNotNull(find(feed.page, "Call the plumber"));
        find(feed.page, "\u2713 Done").performClick();
        settle(dashboard);
        assertTrue(sent.contains("POST /feed/api/tap " + new org.json.JSONObject().put("topic_id", "t1")
                .put("delivery_id", "d1").put("choice", "white").put("tap_id", feed.store.taps.get(0).id)));
        assertTrue(feed.store.unsent().isEmpty());
        assertNull(find(feed.page, "Call the plumber"));
        dashboard.onBackPressed();
        assertEquals(FeedPage.HOME, feed.section);
    }

    @Test public void newsSectionFollowsItsSourceSwitch() throws Exception {
        FeedPage feed = launch().feed;
        feed.home.findViewById(R.id.feed_cell_2).performClick();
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

    @Test public void signedOutOpensFeedSignIn() throws Exception {
        replies.put("/feed/api/state", new FeedSync.Reply(401, ""));
        FullscreenDashboard dashboard = launch();
        assertEquals(FeedSignInActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertEquals(FeedData.SIGNED_OUT, dashboard.feed.state);
    }
}
