/*
 * Exercises the box remote screens: BoxRemoteActivity opened from the launcher pager's page 3,
 * including phone enrollment through the house relay, and TvRemoteActivity in away mode. Views are
 * found by tag, and until() polls in real time while draining the main looper so background work
 * can post its results. relay() signs in to the relay over HTTP, copies the session cookie into
 * the web CookieManager and sets the crew window open or shut. Each enroll tap is preceded by a
 * relay() or window call, so the relay's state decides which result line appears.
 */
package com.bravonor.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.bravonor.remote.RemotePath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BoxRemoteFrontTest {
    /**
     * findViewWithTag searches the whole decor view and gives null when no view has the tag.
     */
    static View tag(Activity a, String tag) { return a.getWindow().getDecorView().findViewWithTag(tag); }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms sleep and a looper idle, about 10 seconds of real time;
        // idle() runs only tasks already due and does not move the clock.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(done.getAsBoolean());
    }

    /** Signs in to the house relay stand-in the way its page would, and opens or closes the crew's window. */
    static void relay(String user, boolean window) throws Exception {
        // The relay must be up before the login request below.
        com.bravonor.Stubs.up();
        java.net.HttpURLConnection c = post("login", "{\"user\":\"" + user + "\"}");
        String cookie = c.getHeaderField("Set-Cookie");
        // Keeps name=value up to the first ';' and scopes it to /family/ on the relay host, so
        // requests under that path carry the session.
        android.webkit.CookieManager.getInstance().setCookie("https://house-relay.example/family/", cookie.substring(0, cookie.indexOf(';')));
        post(window ? "window/open" : "window/close", "{}");
    }

    static java.net.HttpURLConnection post(String path, String body) throws Exception {
        // Every relay call goes under api/eyes/; writing a body with doOutput set makes
        // HttpURLConnection send a POST.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://house-relay.example/family/api/eyes/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes());
        // Reading the response code sends the request, and anything but 200 fails the test here.
        assertEquals(200, c.getResponseCode());
        return c;
    }

    static String text(Activity a, String tag) { return ((android.widget.TextView) tag(a, tag)).getText().toString(); }

    /** The dashboard's Remote page hand-off: the box remote sits on page 3 of its own pager,
     *  the setup tile leads to enrollment, and a page change returns adjacent_page. */
    @Test public void fromLauncherPageShowsFrontAndReportsPageChange() throws Exception {
        // Selecting page 3 does not show the remote in place; the dashboard starts
        // BoxRemoteActivity with FROM_PAGER set.
        FullscreenDashboard d = Start.launch();
        d.pager.select(3, false);
        Start.settle();
        Intent start = shadowOf(d).getNextStartedActivity();
        assertTrue(start.getBooleanExtra(BoxRemoteActivity.FROM_PAGER, false));
        BoxRemoteActivity a = Robolectric.buildActivity(BoxRemoteActivity.class, start).setup().get();
        assertNotNull(tag(a, "old-school-remote"));
        // The content's first child is the activity's own pager, expected to sit on page 3 like
        // the launcher's.
        LauncherPager pager = (LauncherPager) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, pager.page);
        tag(a, "remote-tile:setup").performClick();
        // Trusting the phone: refused while the crew's window is shut, then stopped at the pinned
        // issuer, which the relay stand-in can't sign as.
        com.bravonor.SoftKeyStore.install();
        // With the window shut, the first enroll attempt must end on ASK_TO_OPEN_LINE.
        relay("jordan", false);
        tag(a, "remote-enroll").performClick();
        until(() -> BoxRemoteActivity.ASK_TO_OPEN_LINE.equals(text(a, "remote-enroll-result")));
        // With the window open the attempt gets past the relay and ends on NOT_VERIFIED_LINE
        // instead.
        relay("jordan", true);
        tag(a, "remote-enroll").performClick();
        until(() -> BoxRemoteActivity.NOT_VERIFIED_LINE.equals(text(a, "remote-enroll-result")));

        // A second activity from the same intent, so the page-change check starts from a fresh
        // screen.
        BoxRemoteActivity b = Robolectric.buildActivity(BoxRemoteActivity.class, start).setup().get();
        ((LauncherPager) ((ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0)).select(4, false);
        assertTrue(b.isFinishing());
        // Selecting page 4 finishes the activity with adjacent_page 4 in its result; the -1
        // default shows up if the extra is missing.
        assertEquals(4, shadowOf(b).getResultIntent().getIntExtra("adjacent_page", -1));
    }

    /** The away remote: through the relay stand-in, enrolled as an Eyes admin in the crew's window,
     *  a key press lands on the box and the new look shows it; back to direct once the box answers. */
    @Test public void awayRemoteShowsRelayAndReturnsDirect() throws Exception {
        // nanoTime makes this user name differ from any earlier call's.
        relay("away-" + System.nanoTime(), false);
        Intent away = new Intent(RuntimeEnvironment.getApplication(), TvRemoteActivity.class)
                .putExtra("away", true).putExtra("notice", RemotePath.SWITCHED_AWAY);
        ActivityController<TvRemoteActivity> c = Robolectric.buildActivity(TvRemoteActivity.class, away).create();
        TvRemoteActivity a = c.get();
        a.host = "127.0.0.1";
        c.start().resume();
        assertEquals(RemotePath.SWITCHED_AWAY, text(a, "remote-line"));
        until(() -> "TV view needs this phone added as an admin.".equals(text(a, "away-status")));
        tag(a, "away-enroll").performClick();
        // The window is still shut, so the first enroll is refused; opening it below lets the
        // retry succeed.
        until(() -> text(a, "away-enroll-result").startsWith("Not open: the crew has to open"));
        post("window/open", "{}");
        tag(a, "away-enroll").performClick();
        until(() -> "This phone is now allowed. Tap Refresh.".equals(text(a, "away-enroll-result")));
        // Back then Down must each change the highlighted item reported through the relay, showing
        // the key reached the box and the new look came back.
        tag(a, "away-key-back").performClick();
        until(() -> text(a, "away-highlighted").equals("Highlighted: Search"));
        tag(a, "away-key-down").performClick();
        until(() -> text(a, "away-highlighted").equals("Highlighted: HeatVod"));
        assertTrue(text(a, "away-status").startsWith("Seen at "));
        // Advancing the clock by AWAY_PROBE_MS lets the direct probe run; it ends with the
        // activity finishing and starting BoxRemoteActivity with BACK_DIRECT.
        shadowOf(Looper.getMainLooper()).idleFor(RemotePath.AWAY_PROBE_MS, TimeUnit.MILLISECONDS);
        until(a::isFinishing);
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(BoxRemoteActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(RemotePath.BACK_DIRECT, back.getStringExtra("notice"));
    }
}
