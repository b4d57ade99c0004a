/*
 * Keeps the downloaded complete theme's images on disk in one directory per 64-hex-character
 * version under files/complete-themes, with the "complete-theme" preferences naming the active
 * version. `commit` writes every image of a snapshot into a pending directory and syncs it,
 * renames that directory to the version name, then moves the pointer or hands its editor to the
 * caller through HELD. It then deletes versions other than the new and previous ones and records a
 * status in "front-art". `load` runs GlassMigration.recover, reads the pointer and decodes every
 * ThemeClient id, returning an empty Skin if any image is missing, too large or undecodable. Both
 * methods lock the class, so a load never interleaves with a commit in the same process.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Versioned on-disk cache of the complete theme's images. A new version is
 * written to a pending directory, published by rename, and only then does the
 * pointer move to it.
 */
final class ThemeStore {
    /**
     * Set per thread by a caller that wants commit() to collect the pointer editor instead of
     * committing it.
     */
    static final ThreadLocal<List<SharedPreferences.Editor>> HELD = new ThreadLocal<>();

    static File root(Context context) {
        return new File(context.getFilesDir(), "complete-themes");
    }

    /**
     * Decoded images keyed by id, with a portrait wallpaper stored under "background".
     */
    static final class Skin {
        final Map<String, Bitmap> images = new HashMap<>();
        /**
         * Returns null when the id was not loaded.
         */
        Bitmap image(String id) { return images.get(id); }

        // Puts the header image on the widget, if the theme has one.
        void surfaces(RemoteViews views) {
            if (image("header") != null) {
                views.setImageViewBitmap(R.id.theme_header, image("header"));
            }
        }
    }

    static synchronized Skin load(Context context) {
        GlassMigration.recover(context);
        Skin missing = new Skin();
        String version = GlassMigration.pointer(context, "complete-theme", "version", "");
        // Any pointer value that is not 64 lowercase hex characters yields an empty Skin.
        if (!version.matches("[0-9a-f]{64}")) return missing;
        File directory = new File(root(context), version);
        Skin skin = new Skin();
        for (String id : ThemeClient.IDS) {
            File image = new File(directory, id + ".png");
            // Reject missing or oversized files before decoding.
            if (!image.isFile() || image.length() > 4194304L) return new Skin();
            // Only a portrait wallpaper is used, and then as the background.
            if (id.equals("wallpaper")) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(image.toString(), bounds);
                // A landscape or square wallpaper is skipped without failing the load.
                if (bounds.outHeight <= bounds.outWidth) continue;
                id = "background";
            }
            Bitmap decoded = BitmapFactory.decodeFile(image.toString());
            if (decoded == null) return new Skin();
            skin.images.put(id, decoded);
        }
        return skin;
    }

    static synchronized void commit(Context context, ThemeClient.Snapshot snapshot)
            throws Exception {
        File parent = root(context);
        if (!parent.exists() && !parent.mkdirs()) throw new IOException("Cache unavailable");
        String oldVersion = context.getSharedPreferences("complete-theme", Context.MODE_PRIVATE)
                .getString("version", "");
        // Republishing the current version would delete the live directory, so only the success
        // time and status are updated.
        if (snapshot.version.equals(oldVersion)) {
            // This version is already published; only the status is refreshed.
            context.getSharedPreferences("front-art", Context.MODE_PRIVATE).edit()
                    .putLong("success", System.currentTimeMillis())
                    .putString("status", snapshot.name + " complete theme applied").apply();
            return;
        }
        File pending = new File(parent, "pending");
        if (!pending.exists() && !pending.mkdir()) throw new IOException("Cache unavailable");
        for (String id : ThemeClient.IDS) {
            byte[] png = snapshot.images.get(id);
            // Each image must decode before it is written; recycle() then frees the pixels because
            // only the bytes are stored.
            Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
            if (decoded == null) throw new IOException("Decode failed");
            decoded.recycle();
            try (FileOutputStream output = new FileOutputStream(new File(pending, id + ".png"))) {
                output.write(png);
                // The sync gets the bytes onto disk before the directory is published by rename.
                output.getFD().sync();
            }
        }
        File destination = new File(parent, snapshot.version);
        // A leftover directory for this version is emptied and removed, since renameTo onto an
        // existing directory can fail.
        if (destination.exists()) {
            for (File stale : destination.listFiles()) {
                if (!stale.delete()) throw new IOException("Cache busy");
            }
            if (!destination.delete()) throw new IOException("Cache busy");
        }
        // Stop before publishing if the worker was cancelled.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        // The pointer moves only after the rename succeeds, so it never names a missing directory.
        if (!pending.renameTo(destination)) throw new IOException("Cache publish failed");
        SharedPreferences.Editor pointer = context.getSharedPreferences("complete-theme", Context.MODE_PRIVATE)
                .edit().putString("version", snapshot.version).putString("name", snapshot.name);
        List<SharedPreferences.Editor> held = HELD.get();
        // When HELD is set, the caller commits the pointer together with its own edits.
        if (held != null) held.add(pointer);
        else if (!pointer.commit()) throw new IOException("Theme pointer failed");

        // Remove every other cached version except the previous one.
        for (File directory : parent.listFiles()) {
            // Keeps the new and previous versions, so a reader still holding the old pointer finds
            // its files.
            if (directory.getName().matches("[0-9a-f]{64}")
                    && !directory.getName().equals(snapshot.version)
                    && !directory.getName().equals(oldVersion)) {
                File[] leftovers = directory.listFiles();
                for (File leftover : leftovers) leftover.delete();
                directory.delete();
            }
        }
        context.getSharedPreferences("front-art", Context.MODE_PRIVATE).edit()
                .putLong("success", System.currentTimeMillis())
                .putString("status", snapshot.name + " complete theme applied").apply();
    }

    /**
     * Each call runs load(), decoding every cached image again.
     */
    static Drawable drawable(Context context, String id) {
        Skin skin = load(context);
        Bitmap image = skin.image(id);
        return image == null ? null : new BitmapDrawable(context.getResources(), image);
    }

}
