/*
 * Stores artwork on disk in one directory per version and records the active version in the
 * "front-art" preferences under "version". image loads one picture of the active version, and
 * commit decodes a snapshot, writes a new version directory, moves the pointer, then removes stale
 * versions. Both methods are static synchronized, so within the process a read never interleaves
 * with a commit.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class FrontArtStore {
    private static File root(Context context) { return new File(context.getFilesDir(), "front-widget-art"); }
    static synchronized Bitmap image(Context context, int index) {
        // An empty or malformed pointer means nothing is stored, and the method returns null.
        String version = context.getSharedPreferences("front-art", Context.MODE_PRIVATE).getString("version", "");
        if (!version.matches("[0-9a-f]{64}")) return null;
        try {
            File file = new File(new File(root(context), version), FrontArtClient.IDS[index] + ".png");
            // The file size is capped before any decoding is attempted.
            if (!file.isFile() || file.length() > FrontArtClient.IMAGE_LIMIT) return null;
            // A bounds-only decode reads the dimensions without allocating pixels, so a 600x600 or
            // non-square file is rejected cheaply.
            BitmapFactory.Options size = new BitmapFactory.Options(); size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.toString(), size);
            if (size.outWidth < 64 || size.outWidth > 512 || size.outWidth != size.outHeight) return null;
            return BitmapFactory.decodeFile(file.toString());
        } catch (Exception ignored) { return null; }
    }
    static synchronized void commit(Context context, FrontArtClient.Snapshot snapshot) throws Exception {
        File dir = root(context); if (!dir.exists() && !dir.mkdirs()) throw new IOException("Cache unavailable");
        String old = context.getSharedPreferences("front-art", Context.MODE_PRIVATE).getString("version", "");
        // Every image is decoded before anything is written, so a bad image leaves the disk
        // untouched.
        Bitmap[] decoded = new Bitmap[FrontArtClient.IDS.length]; boolean stored = false;
        try {
            for (int i = 0; i < FrontArtClient.IDS.length; i++) {
                BitmapFactory.Options size = new BitmapFactory.Options(); size.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(snapshot.images[i], 0, snapshot.images[i].length, size);
                if (size.outWidth < 64 || size.outWidth > 512 || size.outWidth != size.outHeight || !"image/png".equals(size.outMimeType)) throw new IOException("PNG decode refused");
                decoded[i] = BitmapFactory.decodeByteArray(snapshot.images[i], 0, snapshot.images[i].length);
                if (decoded[i] == null) throw new IOException("PNG decode failed");
            }
            // When the version is already active, the files are kept, and only the timestamp and
            // status change.
            if (!snapshot.version.equals(old)) {
                File next = new File(dir, snapshot.version); if (!next.exists() && !next.mkdir()) throw new IOException("Cache unavailable");
                // Re-encode the decoded bitmaps so only cleanly decodable PNG data is stored
                for (int i = 0; i < FrontArtClient.IDS.length; i++) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    decoded[i].compress(Bitmap.CompressFormat.PNG, 100, buffer);
                    // Re-encoding can change the size, so the limit is checked again.
                    if (buffer.size() > FrontArtClient.IMAGE_LIMIT) throw new IOException("Encoded PNG too large");
                    try (FileOutputStream out = new FileOutputStream(new File(next, FrontArtClient.IDS[i] + ".png"))) {
                        // The sync pushes each file to disk before the pointer moves to the new
                        // directory.
                        out.write(buffer.toByteArray()); out.getFD().sync();
                    }
                }
                // An interrupt here leaves the old version active, and the finally block deletes
                // the new directory.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                if (!context.getSharedPreferences("front-art", Context.MODE_PRIVATE).edit().putString("version", snapshot.version).commit())
                    throw new IOException("Cache pointer failed");
            }
            // Set only after the pointer is saved, so the finally block does not delete the
            // now-active directory.
            stored = true;
            context.getSharedPreferences("front-art", Context.MODE_PRIVATE).edit()
                    .putLong("success", System.currentTimeMillis())
                    .putString("status", "Artwork checked successfully").apply();
            File[] children = dir.listFiles();
            // Both the new and the previous version are kept; every other 64-hex directory is
            // removed, its files first, because File.delete fails on a non-empty directory.
            if (children != null) for (File child : children) if (child.getName().matches("[0-9a-f]{64}")
                    && !child.getName().equals(snapshot.version) && !child.getName().equals(old)) {
                File[] files = child.listFiles(); if (files != null) for (File file : files) file.delete(); child.delete();
            }
        } finally {
            // Decoded bitmaps are recycled on every path, whether the commit succeeded or not.
            for (Bitmap bitmap : decoded) if (bitmap != null) bitmap.recycle();
            if (!stored && !snapshot.version.equals(old)) { File failed = new File(dir, snapshot.version); File[] files = failed.listFiles();
                if (files != null) for (File file : files) file.delete(); failed.delete(); }
        }
    }
}
