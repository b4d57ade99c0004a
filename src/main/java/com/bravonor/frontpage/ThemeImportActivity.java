/*
 * Asks the user to confirm installing a theme package, received either as the intent's data URI or
 * as the stream extra of a share intent. On Install, the stream is read on a single background
 * thread and handed to CustomThemes.install, and the outcome text is posted back to the UI thread.
 * The executor is shut down when the activity is destroyed.
 */
package com.bravonor.frontpage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThemeImportActivity extends Activity {
    TextView status;
    final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Uri uri = getIntent().getData();
        // A share intent delivers its content in EXTRA_STREAM rather than in the data URI.
        if (uri == null && Intent.ACTION_SEND.equals(getIntent().getAction())) uri = stream(getIntent());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // Converts 28 dp to pixels for the current screen density.
        int pad = Math.round(28 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText("Install this theme on this phone?");
        title.setTextSize(22);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        status = new TextView(this);
        status.setTag("theme-import-status");
        status.setText("It is checked first and kept only on this phone. Then pick it in Themes.");
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(status);
        Button install = new Button(this);
        install.setText("Install");
        install.setTag("theme-install");
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> finish());
        // This effectively final copy of uri lets the click lambda capture it.
        Uri source = uri;
        install.setOnClickListener(v -> {
            if (source == null) {
                status.setText("No theme package was shared.");
                return;
            }
            // The button is disabled before the work starts, so a second tap cannot queue a second
            // install.
            install.setEnabled(false);
            status.setText("Checking…");
            io.execute(() -> {
                String message;
                try (InputStream in = getContentResolver().openInputStream(source)) {
                    // Element 1 of the returned array is shown as the installed theme's name.
                    String name = CustomThemes.install(in)[1];
                    message = "✓ " + name + " is installed on this phone. Pick it in Themes.";
                } catch (Exception e) {
                    // Any failure, including one from opening the stream, is reported with its
                    // message instead of crashing.
                    message = "Not installed: " + e.getMessage();
                }
                String result = message;
                // Views may only be touched on the UI thread, so the text update is posted back to
                // it.
                runOnUiThread(() -> status.setText(result));
            });
        });
        root.addView(install);
        root.addView(cancel);
        setContentView(root);
    }

    static Uri stream(Intent intent) {
        Parcelable value = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A missing or non-Uri extra yields null, which the Install handler reports as nothing
        // shared.
        return value instanceof Uri ? (Uri) value : null;
    }

    @Override protected void onDestroy() {
        // shutdownNow also attempts to interrupt an install that is still running.
        io.shutdownNow();
        super.onDestroy();
    }
}
