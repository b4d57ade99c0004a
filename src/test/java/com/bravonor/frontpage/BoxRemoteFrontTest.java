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
    static View tag(Activity a, String tag) { return a.getWindow().getDecorView().findViewWithTag(tag); }

    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(done.getAsBoolean());
    }

    /** The dashboard's Remote page hand-off: the box remote sits on page 3 of its own pager,
     *  the setup tile leads to enrollment, and a page change returns adjacent_page. */
    @Test public void fromLauncherPageShowsFrontAndReportsPageChange() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), BoxRemoteActivity.class)
                .putExtra(BoxRemoteActivity.FROM_PAGER, true);
        BoxRemoteActivity a = Robolectric.buildActivity(BoxRemoteActivity.class, start).setup().get();
        assertNotNull(tag(a, "old-school-remote"));
        LauncherPager pager = (LauncherPager) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, pager.page);
        tag(a, "remote-tile:setup").performClick();
        assertNotNull(tag(a, "remote-enroll"));

        BoxRemoteActivity b = Robolectric.buildActivity(BoxRemoteActivity.class, start).setup().get();
        ((LauncherPager) ((ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0)).select(4, false);
        assertTrue(b.isFinishing());
        assertEquals(4, shadowOf(b).getResultIntent().getIntExtra("adjacent_page", -1));
    }

    /** The away remote shows the notice and the relay's answer, and goes back to the direct
     *  remote once the box answers a probe. */
    @Test public void awayRemoteShowsRelayAndReturnsDirect() throws Exception {
        Intent away = new Intent(RuntimeEnvironment.getApplication(), TvRemoteActivity.class)
                .putExtra("away", true).putExtra("notice", RemotePath.SWITCHED_AWAY);
        ActivityController<TvRemoteActivity> c = Robolectric.buildActivity(TvRemoteActivity.class, away).create();
        TvRemoteActivity a = c.get();
        a.wire = (method, path, body, limit) -> new TvEyesActivity.Reply(401, new byte[0], new java.util.HashMap<>());
        a.probe = () -> RemotePath.Probe.ANSWERED;
        c.start().resume();
        assertEquals(RemotePath.SWITCHED_AWAY, ((android.widget.TextView) tag(a, "remote-line")).getText().toString());
        until(() -> "Sign in to the house on this phone first.".equals(((android.widget.TextView) tag(a, "away-status")).getText().toString()));
        shadowOf(Looper.getMainLooper()).idleFor(RemotePath.AWAY_PROBE_MS, TimeUnit.MILLISECONDS);
        until(a::isFinishing);
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(BoxRemoteActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(RemotePath.BACK_DIRECT, back.getStringExtra("notice"));
    }
}
