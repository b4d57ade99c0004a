package com.bravonor.frontpage.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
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

/** The Home page's doors and the house screens, against the house and camera stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    final android.app.Application c = RuntimeEnvironment.getApplication();

    @Before public void house() throws Exception {
        com.bravonor.Stubs.up();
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

    HouseActivity house(String panel) {
        return Robolectric.buildActivity(HouseActivity.class, HouseActivity.open(c, panel)).setup().get();
    }

    @Test public void spheresOpenTheirDoors() {
        Activity host = Robolectric.setupActivity(Activity.class);
        View page = FamilyWidget.build(c, FullscreenDashboard.DASHBOARD_ID, new Bundle()).apply(host, new FrameLayout(host));
        int[] ids = {R.id.home_house, R.id.home_calendar, R.id.home_tasks, R.id.home_lists, R.id.home_finance};
        String[] panels = {"security", "calendar", "lighting", "hvac", "finance"};
        for (int i = 0; i < ids.length; i++) {
            page.findViewById(ids[i]).performClick();
            assertEquals(panels[i], shadowOf(c).getNextStartedActivity().getStringExtra(HouseActivity.PANEL));
        }
        page.findViewById(R.id.home_photos).performClick();
        assertEquals(PhotosDoorActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        page.findViewById(R.id.home_chores).performClick();
        assertEquals("https://family.example/family/#chores", shadowOf(c).getNextStartedActivity().getDataString());
    }

    /** Signed out at first; the house password brings the snapshot, the recorder and the clips. */
    @Test public void securitySignInRecordAndClips() throws Exception {
        HouseActivity a = house("security");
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
}
