package com.bravonor.frontpage;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bravonor.remote.AndroidKeys;
import com.bravonor.remote.Issuer;
import com.bravonor.remote.RemoteController;
import com.bravonor.remote.Trust;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The new remote on the dashboard's Remote page. The page shows the box remote's
 * Choose-a-Service front; once the pager lands on it, BoxRemoteActivity takes over on
 * its own copy of the page (from_launcher_remote_page) and reports any page change
 * back as the MENU_REQUEST result. Old school stays in the dashboard.
 */
final class NativeRemotePage implements MenuHost {
    /** FullscreenDashboard.MENU_REQUEST. */
    static final int MENU_REQUEST = 161;

    final FullscreenDashboard dashboard;
    final FrameLayout root;
    final List<View> controlViews = new ArrayList<>();
    Trust trust;
    MenuRemoteView menu;
    /** Set while the box remote runs on top; cleared when the dashboard resumes. */
    boolean launched;
    final Runnable launch = this::launch;

    NativeRemotePage(FullscreenDashboard dashboard, FrameLayout page) {
        this.dashboard = dashboard;
        root = new FrameLayout(dashboard);
        root.setTag("native-remote");
        page.addView(root, new FrameLayout.LayoutParams(-1, -1));
        build();
    }

    View rootView() { return root; }

    /** Reloads the trust store (the box remote may have enrolled or switched boxes) and redraws. */
    void build() {
        root.removeAllViews();
        controlViews.clear();
        try {
            trust = new Trust(new File(dashboard.getNoBackupFilesDir(), "remote-trust.json"), Issuer.key(), new AndroidKeys());
        } catch (Exception e) {
            // The box remote itself explains an unreadable trust store.
            trust = null;
            root.addView(TvEyesActivity.remoteFront(dashboard), new FrameLayout.LayoutParams(-1, -1));
            return;
        }
        menu = new MenuRemoteView(dashboard, this);
        menu.services();
        root.addView(menu, new FrameLayout.LayoutParams(-1, -1));
    }

    void onResume() {
        launched = false;
        build();
    }

    void onPause() {
        dashboard.watcher.removeCallbacks(launch);
        if (menu != null) menu.collapseNav();
    }

    /** The pager landed on the Remote page: hand it to the box remote. Posted, so a page
     *  change that opens the old remote right after (openOldSchoolFromRemote) wins. */
    void onShown() {
        dashboard.watcher.removeCallbacks(launch);
        dashboard.watcher.post(launch);
    }

    void launch() {
        // Only while this page is the one on screen and not replaced by the old remote.
        if (launched || root.getParent() == null || dashboard.pager.page != FullscreenDashboard.REMOTE
                || dashboard.isFinishing()) return;
        launched = true;
        dashboard.startActivityForResult(new Intent(dashboard, BoxRemoteActivity.class)
                .putExtra(BoxRemoteActivity.FROM_PAGER, true), MENU_REQUEST);
    }

    @Override public int dp(float value) { return dashboard.dp(value); }

    @Override public Trust trust() { return trust; }

    @Override public List<View> controlViews() { return controlViews; }

    @Override public void openOldSchool() { dashboard.openOldSchoolFromRemote(); }

    @Override public void selectTarget(String box) {
        if (box.equals(trust.selectedBox())) return;
        if (!trust.authorizedBoxes().contains(box)) {
            Toast.makeText(dashboard, "This TV is waiting for setup.", Toast.LENGTH_SHORT).show();
            return;
        }
        try { if (trust.select(box)) build(); }
        catch (IOException e) { Toast.makeText(dashboard, "Could not save the TV choice.", Toast.LENGTH_SHORT).show(); }
    }

    /** The page holds no connection: keys and services open the box remote. */
    @Override public void menuKey(String key) { launch(); }

    @Override public void openService(RemoteController.Tile tile) { launch(); }

    /** No live menu on the page itself; the box remote fills it once connected. */
    @Override public List<RemoteController.Tile> serviceTiles() { return Collections.emptyList(); }
}
