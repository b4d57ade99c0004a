/*
 * Stores complete themes as folders of PNGs named by version hash, with a preference pointer
 * naming the current version. commit writes and checks all images in a staging folder, renames it
 * into place, moves the pointer and prunes old folders. load decodes the pointed-to folder into a
 * Skin. Both are synchronized on the class, so they never overlap.
 */
package com.bravonor.frontpage.pages.home;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ThemeStore {
    /**
     * When a thread sets this list, commit adds its pointer editor to it instead of committing.
     * The caller then commits the edits together.
     */
    static final ThreadLocal<List<SharedPreferences.Editor>> HELD = new ThreadLocal<>();

    static final class Skin {
        final Map<String, Bitmap> images = new HashMap<>();
        Bitmap image(String id) { return images.get(id); }
        void surfaces(RemoteViews v) { if (image("header") != null) v.setImageViewBitmap(R.id.home_theme_header, image("header")); }
    }

    static File root(Context c) { return new File(c.getFilesDir(), "home-complete-themes"); }

    static synchronized Skin load(Context c) {
        GlassMigration.recover(c);
        Skin skin = new Skin();
        String version = GlassMigration.pointer(c, "home-complete-theme", "version", "");
        if (!version.matches("[0-9a-f]{64}")) return skin;
        File folder = new File(root(c), version);
        for (String id : ThemeClient.IDS) {
            File file = new File(folder, id + ".png");
            // Loading is all or nothing: any missing, oversized or undecodable file gives an empty
            // skin.
            if (!file.isFile() || file.length() > ThemeClient.IMAGE_LIMIT) return new Skin();
            String key = id;
            if (key.equals("wallpaper")) {
                // Only a portrait wallpaper is used, and then as the background
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.toString(), bounds);
                // A landscape or square wallpaper is skipped. Since background comes before
                // wallpaper in IDS, a portrait wallpaper replaces the background image.
                if (bounds.outHeight <= bounds.outWidth) continue;
                key = "background";
            }
            Bitmap image = BitmapFactory.decodeFile(file.toString());
            if (image == null) return new Skin();
            skin.images.put(key, image);
        }
        return skin;
    }

    static synchronized void commit(Context c, ThemeClient.Snapshot snapshot) throws Exception {
        File base = root(c); if (!base.exists() && !base.mkdirs()) throw new IOException("Cache unavailable");
        String old = c.getSharedPreferences("home-complete-theme", Context.MODE_PRIVATE).getString("version", "");
        // An unchanged version skips all file work, but the success time and status are still
        // recorded.
        if (!snapshot.version.equals(old)) {
            File temporary = new File(base, "pending");
            if (!temporary.exists() && !temporary.mkdir()) throw new IOException("Cache unavailable");
            for (String id : ThemeClient.IDS) {
                byte[] png = snapshot.images.get(id);
                // Each PNG is decoded once to prove it is usable, then recycled. Only the raw
                // bytes are written, and each file is synced before the folder is published.
                Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
                if (decoded == null) throw new IOException("Decode failed"); decoded.recycle();
                try (FileOutputStream output = new FileOutputStream(new File(temporary, id + ".png"))) {
                    output.write(png); output.getFD().sync();
                }
            }
            File permanent = new File(base, snapshot.version);
            // Any folder already holding this version is emptied and removed, so the rename can
            // take its name.
            if (permanent.exists()) {
                for (File child : permanent.listFiles()) if (!child.delete()) throw new IOException("Cache busy");
                if (!permanent.delete()) throw new IOException("Cache busy");
            }
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            // The pointer moves only after the rename succeeds, so it never names a partly written
            // folder.
            if (!temporary.renameTo(permanent)) throw new IOException("Cache publish failed");
            SharedPreferences.Editor pointer = c.getSharedPreferences("home-complete-theme", Context.MODE_PRIVATE)
                    .edit().putString("version", snapshot.version).putString("name", snapshot.name);
            if (HELD.get() != null) HELD.get().add(pointer); else if (!pointer.commit()) throw new IOException("Theme pointer failed");
            // Pruning spares the new version and the version the pointer named before. Every other
            // hash-named folder is removed.
            for (File child : base.listFiles()) if (child.getName().matches("[0-9a-f]{64}")
                    && !child.getName().equals(snapshot.version) && !child.getName().equals(old)) {
                for (File file : child.listFiles()) file.delete(); child.delete();
            }
        }
        // apply writes asynchronously, so the status may be saved after this method returns.
        c.getSharedPreferences("home-art", Context.MODE_PRIVATE).edit()
                .putLong("success", System.currentTimeMillis()).putString("status", snapshot.name + " complete theme applied").apply();
    }

    /**
     * Each call loads and decodes the full skin just to return one image.
     */
    static Drawable drawable(Context c, String id) {
        Bitmap bitmap = load(c).image(id); return bitmap == null ? null : new BitmapDrawable(c.getResources(), bitmap);
    }
}
