/*
 * Opens a fixed shared-album link, first in one specific photos app package, then in any handler
 * that accepts browsable links, and otherwise shows a toast. It finishes in every case, so no
 * screen of its own remains.
 */
package com.bravonor.frontpage.pages.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/** Opens the shared album in Google Photos, else in a browser. */
public final class PhotosDoorActivity extends Activity {
    static final String APP = "com.google.android.apps.photos";
    static final String ALBUM = "https://photos.example/album";

    /**
     * setPackage limits resolution to that one package; if that package cannot handle the link,
     * startActivity throws ActivityNotFoundException and the browser fallback runs.
     */
    static Intent app() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(ALBUM))
                .setPackage(APP)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * CATEGORY_BROWSABLE limits handlers to activities that accept links opened from a browser.
     */
    static Intent web() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(ALBUM))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        try { startActivity(app()); }
        catch (ActivityNotFoundException | SecurityException primaryUnavailable) {
            try { startActivity(web()); }
            catch (ActivityNotFoundException | SecurityException fallbackUnavailable) {
                Toast.makeText(this, "No app or browser is available for Google Photos.",
                        Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }
}
