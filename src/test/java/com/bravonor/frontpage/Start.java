package com.bravonor.frontpage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: starts the stand-ins, launches the app as the launcher does, follows it
 * to the dashboard, prints what each page and the drawer show, and saves screenshots in
 * target/start/. Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static final String[] PAGES = {"Front", "Home", "Work", "Remote", "Feed"};

    @Test public void start() throws Exception {
        com.bravonor.Stubs.up();
        FullscreenDashboard d = launch();
        File out = new File("target/start");
        out.mkdirs();
        for (int page = 0; page < PAGES.length; page++) {
            System.out.println("== " + PAGES[page] + " page: " + texts(page(d, page)));
            shot(d, new File(out, page + "-" + PAGES[page].toLowerCase() + ".png"));
        }
        d.pager.openApps.run();
        for (int tab = 0; tab < 3; tab++) {
            d.showDrawerTab(tab);
            settle();
            System.out.println("== Drawer tab " + tab + ": " + texts(d.drawer));
            shot(d, new File(out, "drawer-" + tab + ".png"));
        }
        System.out.println("Screenshots in " + out.getAbsolutePath());
    }

    /** Starts FrontMainActivity with the launcher's MAIN/LAUNCHER intent and follows it. */
    public static FullscreenDashboard launch() {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity front = Robolectric.buildActivity(FrontMainActivity.class, main).setup().get();
        Intent next = shadowOf(front).getNextStartedActivity();
        FullscreenDashboard d = Robolectric.buildActivity(FullscreenDashboard.class, next)
                .setup().visible().get();
        settle();
        return d;
    }

    /** Turns the pager to a page and returns that page once it has settled. */
    public static View page(FullscreenDashboard d, int page) {
        d.pager.select(page, false);
        settle();
        return d.pager.pages[page];
    }

    static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    static String texts(View v) {
        StringBuilder s = new StringBuilder();
        collect(v, s);
        return s.toString();
    }

    static void collect(View v, StringBuilder s) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            s.append(" | ").append(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), s);
        }
    }

    static void shot(Activity a, File file) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
