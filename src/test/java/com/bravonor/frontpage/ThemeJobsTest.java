package com.bravonor.frontpage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Phone themes, their art from the theme host stand-in, imports, wallpaper and the glass move. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ThemeJobsTest {
    final Context c = RuntimeEnvironment.getApplication();

    @Before public void up() throws Exception {
        com.bravonor.Stubs.up();
        Robolectric.setupContentProvider(BundledThemes.Init.class);
        // A check just ran, so the dashboard queues no update download.
        LauncherUpdates.prefs(c).edit().putLong("checked", System.currentTimeMillis()).commit();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the pending one-off jobs of these services as JobScheduler would, each to its end. */
    @SuppressWarnings("unchecked")
    static void runJobs(Context c, Class<?>... services) throws Exception {
        for (JobInfo job : c.getSystemService(JobScheduler.class).getAllPendingJobs())
            for (Class<?> s : services)
                if (!job.isPeriodic() && job.getService().getClassName().equals(s.getName())) {
                    JobService service = (JobService) Robolectric.buildService((Class<? extends Service>) s).create().get();
                    service.onStartJob(new JobParameters(null, null, job.getId(), null, null, null, 0,
                            false, false, false, null, null, null));
                    await(() -> shadowOf(service).getIsJobFinished());
                }
    }

    static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // A longer text that mentions it (a status naming the button) gives way to the exact one.
        if (found.size() > 1) found.removeIf(v -> !text.equals(((TextView) v).getText().toString()));
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    /** From the launcher's start: swipe up to the drawer, then its tab (1 Settings, 2 Themes). */
    static FullscreenDashboard drawer(int tab) {
        FullscreenDashboard d = Start.launch();
        d.pager.openApps.run();
        d.showDrawerTab(tab);
        return d;
    }

    String pref(String file, String key) { return c.getSharedPreferences(file, 0).getString(key, null); }

    @Test public void presetFromThemesTabRefreshesFrontHomeAndWork() throws Exception {
        find(drawer(2).drawer, "Halloween Observatory 3D").performClick();
        assertEquals("halloween", ThemeSelection.get(c));
        runJobs(c, FrontArtJob.class, com.bravonor.frontpage.pages.home.ArtJob.class,
                com.bravonor.frontpage.pages.work.WorkArtJob.class);
        assertEquals("Halloween Observatory 3D complete theme applied", pref("front-art", "status"));
        assertEquals("Halloween Observatory 3D", pref("home-complete-theme", "name"));
        assertEquals("Work updated: Halloween Observatory 3D (icons, header and background).",
                pref("work-work-theme-status", "message"));
        // The Front page now draws the downloaded header.
        assertTrue(ThemeStore.load(c).image("header") != null);

        // Wallpaper: Android's chooser gets the provider's URI, which serves the theme's file.
        find(drawer(2).drawer, "Set current theme wallpaper").performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Uri uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getData();
        assertEquals("content://com.bravonor.frontpage.theme-wallpaper/wallpaper.png", uri.toString());
        assertEquals("image/png", c.getContentResolver().getType(uri));
        // Left open: closing a descriptor stream needs java.io opened to Robolectric on Java 17.
        InputStream in = c.getContentResolver().openInputStream(uri);
        assertArrayEquals(Files.readAllBytes(new File(new File(ThemeStore.root(c),
                pref("complete-theme", "version")), "wallpaper.png").toPath()), in.readAllBytes());
    }

    /** A theme package as an export of the bundled Fall theme; bad = one asset altered. */
    File pack(boolean bad) throws Exception {
        File zip = new File(c.getCacheDir(), bad ? "bad.zip" : "fall.zip");
        File dir = new File("src/main/assets/bundled-themes");
        java.util.Set<String> packed = new java.util.HashSet<>();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String feed : new String[] {"front", "home", "work"}) {
                out.putNextEntry(new ZipEntry(feed + ".json"));
                byte[] json = Files.readAllBytes(new File(dir, "fall/" + feed + ".json").toPath());
                out.write(json);
                for (String sha : ThemeCache.names(json)) {
                    if (!packed.add(sha)) continue;
                    out.putNextEntry(new ZipEntry("assets/" + sha + ".png"));
                    byte[] png = Files.readAllBytes(new File(dir, "assets/" + sha + ".png").toPath());
                    if (bad) png[png.length - 1] ^= 1;
                    out.write(png);
                }
            }
        }
        return zip;
    }

    String importTheme(Intent share) throws Exception {
        ThemeImportActivity a = Robolectric.buildActivity(ThemeImportActivity.class, share).setup().get();
        a.findViewById(android.R.id.content).findViewWithTag("theme-install").performClick();
        await(() -> !a.status.getText().toString().startsWith("Checking"));
        return a.status.getText().toString();
    }

    @Test public void sharedThemePackageInstallsAndApplies() throws Exception {
        String bad = importTheme(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pack(true))));
        assertTrue(bad, bad.startsWith("Not installed: Image ai is missing or doesn't match its hash"));
        assertTrue(CustomThemes.list().isEmpty());

        assertEquals("✓ Fall is installed on this phone. Pick it in Themes.", importTheme(
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pack(false)))));
        find(drawer(2).drawer, "Fall (on this phone)").performClick();
        runJobs(c, FrontArtJob.class);
        assertEquals("Fall complete theme applied", pref("front-art", "status"));
    }

    @Test public void broadcastsRefreshAllThreePagesAndSnapshotAPage() throws Exception {
        c.sendBroadcast(new Intent("com.bravonor.widgets.REFRESH_THEME"));
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<String> jobs = new ArrayList<>();
        for (JobInfo job : c.getSystemService(JobScheduler.class).getAllPendingJobs())
            jobs.add(job.getService().getShortClassName());
        assertTrue(jobs.toString(), jobs.contains(".FrontArtJob") && jobs.contains(".pages.home.ArtJob")
                && jobs.contains(".pages.work.WorkArtJob"));

        java.util.List<Bundle> replies = new java.util.concurrent.CopyOnWriteArrayList<>();
        c.sendBroadcast(new Intent(DashboardBridge.ACTION).putExtra("host", DashboardBridge.HOST)
                .putExtra("width", 400).putExtra("height", 600).putExtra("token", "t1")
                .putExtra("reply", new ResultReceiver(null) {
                    @Override protected void onReceiveResult(int code, Bundle page) { if (code == 0) replies.add(page); }
                }));
        await(() -> !replies.isEmpty());
        assertEquals("t1", replies.get(0).getString("token"));
        assertTrue(replies.get(0).getParcelable("views", RemoteViews.class) != null);
    }

    @Test public void glassMigrationMovesAnExistingUserToGlass() throws Exception {
        // A user from before the glass look: Woodland Glass chosen, never migrated.
        c.getSharedPreferences(GlassMigration.PREFS, 0).edit().putString("preset", "woodland-glass").commit();
        // The dashboard's 30-second page check runs the Front page's jobs, which queue the move.
        Start.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> c.getSystemService(JobScheduler.class).getPendingJob(GlassMigrationJob.ID) != null);
        runJobs(c, GlassMigrationJob.class);
        assertEquals("glass-look", ThemeSelection.get(c));
        assertEquals("woodland-glass", GlassMigration.previous(c));
        assertEquals("Glass", pref("complete-theme", "name"));
        assertEquals("Glass", pref("work-complete-theme", "name"));
    }
}
