/*
 * Keeps one cached set of PNG images, one per ArtClient.IDS entry, in a directory named by a
 * 64-hex-digit version under the app's files directory, and the "version" preference in "home-art"
 * points at the published set. commit validates and decodes every image first, then re-encodes
 * each as PNG, writes and syncs it, and only then moves the pointer. image reads through that
 * pointer alone. Both methods lock on the class and start with ensureBundledTheme, which drops the
 * pointer when the bundled-theme marker changes, so image returns null until the next commit
 * publishes a set.
 */
package com.bravonor.frontpage.pages.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Versioned Home PNG cache. Files are immutable after writing; the "version"
 * preference selects which version-specific directory all widgets can read.
 */
final class ArtStore {
    /**
     * Marker compared with the stored "bundled-theme" preference; giving it a new value
     * invalidates the cached set on the next image or commit call.
     */
    private static final String BUNDLED_THEME =
        "clear-glass-blue-photos-20261018";

    /**
     * Uses commit rather than apply so the removed pointer is already gone when the caller reads
     * "version" right after.
     */
    private static void ensureBundledTheme(Context c) {
        SharedPreferences p = c.getSharedPreferences("home-art", Context.MODE_PRIVATE);
        // A stored marker that matches means the reset already ran for this theme, so it runs at
        // most once per marker value.
        if (BUNDLED_THEME.equals(p.getString("bundled-theme", ""))) return;
        // Forget any cached set from a different bundled theme.
        p.edit()
            .remove("version")
            .remove("success")
            .putString("bundled-theme", BUNDLED_THEME)
            .putString("status", "Using bundled clear-glass artwork; next check is pending")
            .commit();
    }

    /**
     * Parent of every version directory; the pruning in commit lists its children.
     */
    private static File root(Context c) {
        return new File(c.getFilesDir(), "home-widget-art");
    }

    /**
     * Returns the image for position i of ArtClient.IDS, or null when the pointer is not a valid
     * version, the file is missing or over 262,144 bytes (256 KiB), the image is not square
     * between 64 and 512 pixels, or anything throws, including an out-of-range i.
     */
    static synchronized Bitmap image(Context c, int i) {
        ensureBundledTheme(c);
        String version = c.getSharedPreferences("home-art", Context.MODE_PRIVATE)
            .getString("version", "");
        // Only 64 lowercase hex digits pass, so the version can never hold a path separator.
        if (!version.matches("[0-9a-f]{64}")) return null;
        try {
            File f = new File(new File(root(c), version), ArtClient.IDS[i] + ".png");
            if (!f.isFile() || f.length() > 262_144L) return null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Bounds-only decoding reads the dimensions without allocating pixels; an unreadable
            // file leaves outWidth at -1, which fails the size check.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.toString(), o);
            // Only square images between 64 and 512 pixels are accepted.
            if (o.outWidth < 64 || o.outWidth > 512 || o.outWidth != o.outHeight) return null;
            return BitmapFactory.decodeFile(f.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Publishes snapshot s as the current set, or throws and leaves the previous pointer in place.
     */
    static synchronized void commit(Context c, ArtClient.Snapshot s) throws Exception {
        ensureBundledTheme(c);
        File r = root(c);
        if (!r.exists() && !r.mkdirs()) throw new IOException("Cache unavailable");
        // The previous version decides whether anything must be written and which directory
        // pruning keeps.
        String old = c.getSharedPreferences("home-art", Context.MODE_PRIVATE)
            .getString("version", "");
        // Every image is decoded before any file is written, so one bad image aborts with nothing
        // on disk.
        Bitmap[] decoded = new Bitmap[ArtClient.IDS.length];
        boolean published = false;
        try {
            for (int i = 0; i < ArtClient.IDS.length; i++) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(
                    s.images[i], 0, s.images[i].length, o);
                // Same size bounds as image(), plus a PNG MIME type taken from the header.
                if (o.outWidth < 64 || o.outWidth > 512 || o.outWidth != o.outHeight
                    || !"image/png".equals(o.outMimeType)) throw new IOException("PNG decode refused");
                decoded[i] = BitmapFactory.decodeByteArray(
                    s.images[i], 0, s.images[i].length);
                if (decoded[i] == null) throw new IOException("PNG decode failed");
            }
            // When the version is already current nothing is rewritten; only the success time and
            // status are updated.
            if (!s.version.equals(old)) {
                File d = new File(r, s.version);
                if (!d.exists() && !d.mkdir()) throw new IOException("Cache unavailable");
                for (int i = 0; i < ArtClient.IDS.length; i++) {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    decoded[i].compress(Bitmap.CompressFormat.PNG, 100, png);
                    // Same 262,144-byte cap that image() enforces, so every written file passes
                    // its length check.
                    if (png.size() > 262_144) throw new IOException("Encoded PNG too large");
                    try (FileOutputStream out = new FileOutputStream(new File(d, ArtClient.IDS[i] + ".png"))) {
                        out.write(png.toByteArray());
                        // Sync before the pointer moves, so the pointer never names files still
                        // unflushed.
                        out.getFD().sync();
                    }
                }
                // A cancellation here, after writing but before publishing, reaches the finally
                // block, which removes the new directory.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                if (!c.getSharedPreferences("home-art", Context.MODE_PRIVATE).edit()
                    .putString("version", s.version).commit())
                    throw new IOException("Cache pointer failed");
                published = true;
            }
            // Status is written asynchronously; only the pointer needed a synchronous commit.
            SharedPreferences state = c.getSharedPreferences("home-art", Context.MODE_PRIVATE);
            state.edit()
                .putLong("success", System.currentTimeMillis())
                .putString("status", "Artwork checked successfully")
                .apply();
            // Best-effort removal of version directories that are neither
            // the new nor the previous one.
            File[] old_dirs = r.listFiles();
            // Names that are not 64 hex digits are never touched, and failed deletes are ignored.
            if (old_dirs != null) for (File d : old_dirs) {
                if (d.getName().matches("[0-9a-f]{64}") && !d.getName().equals(s.version) && !d.getName().equals(old)) {
                    File[] children = d.listFiles();
                    if (children != null) for (File child : children) child.delete();
                    d.delete();
                }
            }
        } finally {
            // Runs on success and failure alike; the written files come from the re-encoded bytes,
            // so the bitmaps are no longer needed.
            for (Bitmap bitmap : decoded) if (bitmap != null) bitmap.recycle();
            // Do not let a cancelled or otherwise partial publication become
            // the next refresh's apparently complete cache.
            if (!published && !s.version.equals(old)) {
                File partial = new File(r, s.version);
                File[] children = partial.listFiles();
                if (children != null) for (File child : children) child.delete();
                partial.delete();
            }
        }
    }
}
