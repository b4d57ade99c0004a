package com.bravonor.frontpage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the current front theme's wallpaper.png, read-only, to the wallpaper app ThemeActions
 * grants it to (content://<package>.theme-wallpaper/wallpaper.png).
 */
public final class ThemeWallpaperProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /** The published file the front theme pointer names; null when no theme is saved yet. */
    File wallpaper() {
        String version = GlassMigration.pointer(getContext(), "complete-theme", "version", "");
        // Only a 64-hex version names a directory, so the path can't leave complete-themes.
        if (!version.matches("[0-9a-f]{64}")) return null;
        return new File(new File(ThemeStore.root(getContext()), version), "wallpaper.png");
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        File image = "/wallpaper.png".equals(uri.getPath()) && "r".equals(mode) ? wallpaper() : null;
        if (image == null || !image.isFile()) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return "/wallpaper.png".equals(uri.getPath()) ? "image/png" : null;
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
