package com.bravonor.frontpage.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bravonor.frontpage.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The Home page's doors and the house screens, against the house and camera stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    final android.app.Application c = RuntimeEnvironment.getApplication();

    @Before public void house() throws Exception {
        com.bravonor.Stubs.up();
        CookieManager.getInstance().removeAllCookies(null);
        c.getSharedPreferences("house-page", Context.MODE_PRIVATE).edit().putString("camera-host", "127.0.0.1").commit();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(Activity a, String tag) {
        return ((TextView) a.getWindow().getDecorView().findViewWithTag(tag)).getText().toString();
    }

    /** Opens a Home page door from the launcher's start, as a tap on its sphere does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T door(int sphere) throws Exception {
        Activity d = com.bravonor.frontpage.Start.launch();
        d.findViewById(sphere).performClick();
        Intent open = shadowOf(d).getNextStartedActivity();
        return Robolectric.buildActivity((Class<T>) Class.forName(open.getComponent().getClassName()), open).setup().get();
    }

    @Test public void spheresOpenTheirDoors() throws Exception {
        Activity d = com.bravonor.frontpage.Start.launch();
        int[] ids = {R.id.home_house, R.id.home_calendar, R.id.home_tasks, R.id.home_lists, R.id.home_finance};
        String[] panels = {"security", "calendar", "lighting", "hvac", "finance"};
        for (int i = 0; i < ids.length; i++) {
            d.findViewById(ids[i]).performClick();
            assertEquals(panels[i], shadowOf(d).getNextStartedActivity().getStringExtra(HouseActivity.PANEL));
        }
        d.findViewById(R.id.home_photos).performClick();
        Activity photos = Robolectric.buildActivity(PhotosDoorActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
        assertEquals(PhotosDoorActivity.ALBUM, shadowOf(photos).getNextStartedActivity().getDataString());
        d.findViewById(R.id.home_meals).performClick();
        assertEquals(com.bravonor.frontpage.MealsDoorActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        d.findViewById(R.id.home_front_clock_bubble).performClick();
        Activity header = Robolectric.buildActivity(HomeHeaderActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
        assertEquals(android.provider.AlarmClock.ACTION_SHOW_ALARMS, shadowOf(header).getNextStartedActivity().getAction());
    }

    /** Family pages stay in the WebView on the family host; another host asks first. */
    @Test public void familyLinkKeepsFamilyPagesInPlace() throws Exception {
        FamilyLinkActivity a = door(R.id.home_chores);
        assertTrue(shadowOf(a.web).getLastLoadedUrl().startsWith("https://family.example/family/?theme_profile=phone"));
        assertFalse(a.route("https://family.example/family/#notes", true));
        assertTrue(a.route("https://mail.google.com/", true));
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    /** The page options (WidgetConfigActivity) from the pager's options intent; refresh queues the art job. */
    @Test public void optionsRefreshArtwork() throws Exception {
        LocalPage.snapshot(c, 400, 600, null).getParcelable("options", PendingIntent.class).send();
        Activity options = Robolectric.buildActivity(WidgetConfigActivity.class, shadowOf(c).getNextStartedActivity()).setup().get();
        JobScheduler jobs = c.getSystemService(JobScheduler.class);
        jobs.cancelAll();
        java.util.ArrayList<View> refresh = new java.util.ArrayList<>();
        options.getWindow().getDecorView().findViewsWithText(refresh, "Refresh artwork now", View.FIND_VIEWS_WITH_TEXT);
        refresh.get(0).performClick();
        assertNotNull(jobs.getPendingJob(14102));
    }

    /** Signed out at first; the house password brings the snapshot, the recorder and the clips. */
    @Test public void securitySignInRecordAndClips() throws Exception {
        HouseActivity a = door(R.id.home_house);
        await(() -> a.signedOut);
        ((EditText) a.root.findViewWithTag("house-password")).setText("hearth");
        a.root.findViewWithTag("house-signin-go").performClick();
        await(() -> a.havePicture && a.clips.getChildCount() > 0 && a.recordNow.isEnabled());
        assertEquals("Running", a.sRun.getText().toString());
        assertEquals("ONVIF motion events", a.sMech.getText().toString());
        a.recordNow.performClick();
        await(() -> a.recBadge.getVisibility() == View.VISIBLE);
        assertEquals("Recording a clip (at least 60 s)\u2026", a.recMsg.getText().toString());
    }

    /** A wrong camera login is turned down; the login is reloaded from the house and live view starts. */
    @Test public void wrongCameraLoginIsReloaded() throws Exception {
        assertTrue(HouseActivity.signIn("hearth"));
        String url = "rtsp://viewer:deer-554@127.0.0.1:554/h264Preview_01_sub";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        HouseActivity a = door(R.id.home_house);
        await(() -> a.liveView.getVisibility() == View.VISIBLE);
        ((EditText) a.root.findViewWithTag("login-user")).setText("viewer");
        ((EditText) a.root.findViewWithTag("login-pass")).setText("deer");
        a.root.findViewWithTag("login-save").performClick();
        assertEquals("deer", CameraLogin.get(c)[1]);
        await(() -> "deer-554".equals(CameraLogin.get(c)[1]) && a.liveView.getVisibility() == View.VISIBLE);
    }

    @Test public void hvacShowsTheSimulation() throws Exception {
        assertTrue(HouseActivity.signIn("hearth"));
        HouseActivity a = door(R.id.home_lists);
        await(() -> a.hvac.getChildCount() > 0);
        assertEquals("SIMULATION", ((TextView) a.findBadge()).getText().toString());
        assertEquals("Updated just now", a.hvacAge.getText().toString());
    }

    /** Money signs in on its own card, then lists the accounts and a group's transactions. */
    @Test public void moneyAccountsAndTransactions() throws Exception {
        HouseActivity a = door(R.id.home_finance);
        await(() -> a.finBody.findViewWithTag("finance-password") != null);
        ((EditText) a.finBody.findViewWithTag("finance-password")).setText("hearth");
        a.finBody.findViewWithTag("finance-signin").performClick();
        await(() -> a.finBody.findViewWithTag("account") != null);
        assertNotNull(a.finBody.findViewWithTag("group-household"));
        a.finBody.findViewWithTag("account").performClick();
        await(() -> a.finBody.findViewWithTag("tx") != null);
        assertTrue(a.finState.getText().toString().matches("\\d+ transactions, .+ to .+\\."));
    }

    /** Calendar and lighting read nothing from the house. */
    @Test public void calendarAndLighting() throws Exception {
        shadowOf(c).grantPermissions(Manifest.permission.READ_CALENDAR);
        assertNotNull(((HouseActivity) door(R.id.home_calendar)).root.findViewWithTag("agenda"));
        assertEquals("NOT LINKED", ((TextView) ((HouseActivity) door(R.id.home_tasks)).root.findViewWithTag("lighting-badge")).getText());
    }
}
