/*
 * Serves theme files packaged in the app's assets for a fixed set of preset theme ids, and reports
 * whether a theme is available locally. A theme counts as bundled only if its id is a preset and
 * its asset folder is non-empty. That check is cached per id. The nested Init provider stores the
 * AssetManager and other directories at process start, and until it runs, every bundled lookup
 * fails. read maps a small set of approved request paths onto asset paths and copies the file into
 * memory under a size cap.
 */
package com.bravonor.frontpage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class BundledThemes {
    /**
     * Only these ids are ever looked up in the assets.
     */
    public static final Set<String> PRESETS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    "christmas", "easter", "fall", "spring", "tropical")));
    public static final Set<String> PRIVATE =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    "packers", "brewers")));
    public static final AtomicInteger NETWORK_CALLS = new AtomicInteger();

    static volatile AssetManager assets;
    /**
     * The first answer for an id is kept for the life of the process, including a false answer
     * caused by an IOException.
     */
    static final ConcurrentHashMap<String, Boolean> SHIPPED = new ConcurrentHashMap<>();

    private BundledThemes() {}

    public static boolean has(String id) {
        return PRESETS.contains(id) && shipped(id);
    }

    static boolean shipped(String id) {
        AssetManager am = assets;
        // Returns false without caching, so a call made after Init runs can still succeed.
        if (am == null) return false;
        return SHIPPED.computeIfAbsent(id, key -> {
            try {
                String[] files = am.list("bundled-themes/" + key);
                return files != null && files.length > 0;
            } catch (IOException error) {
                return false;
            }
        });
    }

    public static boolean local(String id) {
        return has(id) || CustomThemes.has(id) || ThemeCache.complete(id);
    }

    public static byte[] read(String id, String sourcePath, int maxBytes) throws IOException {
        if (!has(id)) throw new IOException("Not a bundled theme");
        AssetManager am = assets;
        if (am == null) throw new IOException("Bundled themes not ready");
        String assetPath;
        // For example, "home/manifest.json" becomes "bundled-themes/<id>/home.json", while an
        // image path becomes "bundled-themes/assets/<hash>.png", which does not depend on the id.
        if (sourcePath.matches("(front|home|work)/manifest\\.json")) {
            assetPath = "bundled-themes/" + id + "/" + sourcePath.substring(0, sourcePath.indexOf('/')) + ".json";
        } else if (sourcePath.matches("assets/[0-9a-f]{64}\\.png")) {
            assetPath = "bundled-themes/" + sourcePath;
        } else {
            throw new IOException("Unapproved path");
        }
        try (InputStream in = am.open(assetPath); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) > 0) {
                // The size is checked before writing, so a file of exactly maxBytes is accepted
                // and a larger one is never fully buffered.
                if (out.size() + read > maxBytes) throw new IOException("Too large");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    public static String type(String path) {
        // Any path not ending in .json is reported as PNG, which matches the two path forms read
        // accepts.
        return path.endsWith(".json") ? "application/json" : "image/png";
    }

    // Provider used only to set up static state when the process starts.
    public static final class Init extends ContentProvider {
        /**
         * If there is no context, nothing is assigned and has() stays false.
         */
        @Override public boolean onCreate() {
            if (getContext() != null) {
                GlassMigration.recoverNow(getContext());
                assets = getContext().getAssets();
                ThemeSpheres.APP = getContext().getApplicationContext();
                CustomThemes.dir = new File(getContext().getFilesDir(), "custom-themes");
                ThemeCache.dir = new File(getContext().getFilesDir(), "theme-cache");
            }
            return true;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
