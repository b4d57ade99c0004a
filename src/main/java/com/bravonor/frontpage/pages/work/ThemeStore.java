/*
 * Publishes verified theme images into versioned directories and loads them back as bitmaps.
 * commit() writes to "pending", renames it to "<version>-<uuid>", updates the "version",
 * "directory" and "name" pointers, then deletes other version directories except the new and
 * previous one. load() reads the nine files the pointers name and returns all of them or none.
 * Both methods are synchronized on the class, so within this process a load never overlaps a
 * publish.
 */
package com.bravonor.frontpage.pages.work;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

import com.bravonor.frontpage.GlassMigration;
import com.bravonor.frontpage.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class ThemeStore {
    static final class Skin {
        final Map<String, Bitmap> images = new HashMap<>();
        Bitmap image(String name) { return images.get(name); }

        /**
         * Only the header image is set on the remote views.
         */
        void surfaces(RemoteViews views) {
            if (image("header") != null) {
                views.setImageViewBitmap(R.id.work_theme_header, image("header"));
            }
        }
    }
    // When set for the current thread, commit() adds its pointer editor here
    // instead of committing it.
    static final ThreadLocal<List<SharedPreferences.Editor>>
            HELD = new ThreadLocal<>();

    static File root(Context context) {
        return new File(context.getFilesDir(), "work-complete-themes");
    }

    /**
     * Prefers the "directory" pointer and falls back to "version". A bare 64-hex version, or one
     * followed by "-" and 36 hex or dash characters (the form commit() writes), is accepted;
     * anything else points at "missing".
     */
    static File currentDir(Context context) {
        context.getSharedPreferences("work-complete-theme", Context.MODE_PRIVATE);
        String version = GlassMigration.pointer(context,
                "work-complete-theme", "directory",
                GlassMigration.pointer(context,
                        "work-complete-theme", "version", ""));
        if (!version.matches("[0-9a-f]{64}(-[0-9a-f-]{36})?")) {
            return new File(root(context), "missing");
        }
        return new File(root(context), version);
    }

    static synchronized Skin load(Context context) {
        GlassMigration.recover(context);
        Skin skin = new Skin();
        String version = GlassMigration.pointer(context,
                "work-complete-theme", "version", "");
        if (!version.matches("[0-9a-f]{64}")) return skin;
        File dir = currentDir(context);
        for (String id : ThemeClient.IDS) {
            File file = new File(dir, id + ".png");
            // Any missing, oversized or undecodable file gives an empty Skin, so a partial theme
            // is never shown.
            if (!file.isFile() || file.length() > ThemeClient.IMAGE_LIMIT) return new Skin();
            String painted = id;
            if (id.equals("wallpaper")) {
                // Only a portrait wallpaper is used, and then as the background.
                BitmapFactory.Options size = new BitmapFactory.Options();
                // Reads only the dimensions, with no pixel decode.
                size.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.toString(), size);
                // A square or landscape wallpaper such as 1920 x 1080 is skipped, while 1080 x
                // 1920 goes on; because IDS lists "background" first, it replaces that image.
                if (size.outHeight <= size.outWidth) continue;
                painted = "background";
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.toString());
            if (bitmap == null) return new Skin();
            skin.images.put(painted, bitmap);
        }
        return skin;
    }

    static synchronized void commit(Context context, ThemeClient.Snapshot snapshot)
            throws Exception {
        File rootDir = root(context);
        if (!rootDir.exists() && !rootDir.mkdirs()) throw new IOException("Cache unavailable");
        SharedPreferences prefs = context.getSharedPreferences(
                "work-complete-theme", Context.MODE_PRIVATE);
        String old = prefs.getString("version", "");
        File oldDir = currentDir(context);
        // If the version is unchanged and every stored file has the same length and hash, nothing
        // is written and no pointer editor is created or held.
        boolean same = snapshot.version.equals(old);
        if (same) for (String id : ThemeClient.IDS) {
            File file = new File(oldDir, id + ".png");
            if (!file.isFile() || file.length() != snapshot.images.get(id).length
                    || !ThemeClient.hash(Files.readAllBytes(file.toPath()))
                    .equals(ThemeClient.hash(snapshot.images.get(id)))) { same = false; break; }
        }
        if (!same) {
            File pending = new File(rootDir, "pending");
            // A "pending" directory left by an earlier failed run is reused, and each file in it
            // is overwritten by name.
            if (!pending.exists() && !pending.mkdir()) throw new IOException("Cache unavailable");
            for (String id : ThemeClient.IDS) {
                byte[] bytes = snapshot.images.get(id);
                // Each image must decode before it is written; the bitmap is freed at once because
                // only the check matters.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap == null) throw new IOException("Decode failed");
                bitmap.recycle();
                try (FileOutputStream out = new FileOutputStream(new File(pending, id + ".png"))) {
                    // Synced before the rename so the published directory holds complete files.
                    out.write(bytes); out.getFD().sync();
                }
            }
            // The random suffix gives a new directory name even when the same version is published
            // again.
            File version = new File(rootDir, snapshot.version + "-" +
                    UUID.randomUUID());
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            // Last interruption check comes before this rename, which publishes the directory.
            if (!pending.renameTo(version)) throw new IOException("Cache publish failed");
            SharedPreferences.Editor cursor = context.getSharedPreferences(
                    "work-complete-theme", Context.MODE_PRIVATE).edit()
                    .putString("version", snapshot.version)
                    .putString("directory", version.getName())
                    .putString("name", snapshot.name);
            // While staging, the pointer update is handed to the caller instead of committed.
            ThreadLocal<List<SharedPreferences.Editor>> held = HELD;
            // The pointer is updated only after the rename, so it never names a directory that has
            // not been published.
            if (held.get() != null) {
                held.get().add(cursor);
            } else if (!cursor.commit()) {
                throw new IOException("Theme pointer failed");
            }
            // Removes version directories other than the new one and the one the pointers named
            // before this call; "pending" and "missing" never match this pattern.
            for (File child : rootDir.listFiles()) if (child.getName().matches("[0-9a-f]{64}(-[0-9a-f-]{36})?") &&
                    !child.equals(version) && !child.equals(oldDir)) {
                File[] files = child.listFiles();
                for (File item : files) item.delete();
                child.delete();
            }
        }
    }

    /**
     * Each call reloads and decodes the whole skin just to return one bitmap.
     */
    static Drawable drawable(Context context, String key) {
        Bitmap bitmap = load(context).image(key);
        return bitmap == null ? null
                : new BitmapDrawable(context.getResources(), bitmap);
    }
}
