package com.bravonor.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateResultActivityTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /** The intent the installer sends back through LauncherUpdates.resultIntent. */
    private Activity deliver(String prefix, int sid, int status, Intent extra) {
        LauncherUpdates.claim(c, "panel");
        LauncherUpdates.own(c, 57);
        Intent result = new Intent(c, UpdateResultActivity.class).setAction(prefix + sid)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sid).putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_TEST");
        if (extra != null) result.putExtra(Intent.EXTRA_INTENT, extra);
        Activity a = Robolectric.buildActivity(UpdateResultActivity.class, result).create().get();
        assertTrue(a.isFinishing());
        return a;
    }

    @Test public void companionSuccessContinuesChain() throws Exception {
        LauncherUpdates.companionNote(c, LauncherUpdates.BRIEFING, 3, "started", "confirm");
        LauncherUpdates.prefs(c).edit().putBoolean("chain", true).putString("chain-label", "Briefing").commit();
        List<Context> next = new CopyOnWriteArrayList<>();
        Consumer<Context> old = LauncherUpdates.NEXT;
        LauncherUpdates.NEXT = next::add;
        try {
            deliver(LauncherUpdates.COMPANION, 57, PackageInstaller.STATUS_SUCCESS, null);
            LauncherUpdates.WORKER.submit(() -> { }).get();
        } finally { LauncherUpdates.NEXT = old; }
        assertEquals(1, next.size());
        assertTrue(LauncherUpdates.prefs(c).getString("companion_last", "").contains("\"finished\""));
        assertTrue(LauncherUpdates.bound(c, 57, "panel"));
    }

    @Test public void launcherFailureReleasesOwner() {
        deliver(LauncherUpdates.RESULT, 57, PackageInstaller.STATUS_FAILURE, null);
        assertFalse(LauncherUpdates.prefs(c).contains(LauncherUpdates.OWNER));
        assertTrue(LauncherUpdates.prefs(c).getString("status", "").contains("INSTALL_FAILED_TEST"));
    }

    @Test public void otherSessionIsIgnored() {
        deliver(LauncherUpdates.RESULT, 58, PackageInstaller.STATUS_FAILURE, null);
        assertTrue(LauncherUpdates.bound(c, 57, "panel"));
    }

    @Test public void confirmationIsParkedAndOpened() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Activity a = deliver(LauncherUpdates.RESULT, 57, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals(confirm.getAction(), shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(57, LauncherUpdates.confirmFor);
    }
}
