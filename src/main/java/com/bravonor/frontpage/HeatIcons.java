/*
 * Keeps app icons as PNG files under the app's files directory, plus an in-memory map of decoded
 * bitmaps. cached decodes each file at most once and also remembers null misses, until forget
 * clears the map. refresh asks the box for each package's icon as base64 PNG, limited per package
 * by timestamps in the heat-icons preferences. It validates the bytes, writes them through keep,
 * and calls forget when anything new was stored, so later cached calls decode the new files.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.LongSupplier;

import org.json.JSONObject;

/** Device-local cache of app icons fetched from the box. */
final class HeatIcons {

    /**
     * 256 KiB per icon, 512 px per side, at most 64 fetches per refresh pass, and one attempt per
     * package every 24 hours (86,400,000 ms).
     */
    static final int MAX_BYTES = 256 * 1024;
    static final int MAX_SIDE = 512;
    static final int MAX_APPS = 64;
    static final long RETRY_MS = 24L * 60L * 60L * 1000L;
    static LongSupplier clock = System::currentTimeMillis;

    private static final Map<String, Bitmap> LOADED = new HashMap<>();

    private HeatIcons() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("heat-icons", Context.MODE_PRIVATE);
    }

    /**
     * Only letters, digits, dots and underscores, 1 to 128 characters, so a name cannot put a
     * slash into the file path or the request query.
     */
    static boolean named(String value) {
        return value != null && value.matches("[A-Za-z0-9._]{1,128}");
    }

    static File file(Context context, String pkg) {
        return new File(new File(context.getFilesDir(), "heat-icons"), pkg + ".png");
    }

    static synchronized Bitmap cached(Context context, String pkg) {
        if (!named(pkg)) {
            return null;
        }
        if (LOADED.containsKey(pkg)) {
            return LOADED.get(pkg);
        }
        File file = file(context, pkg);
        // Oversized files are not decoded. A failed decode also yields null, and that null is
        // stored, so the file is not read again until forget.
        Bitmap bitmap = file.isFile() && file.length() <= MAX_BYTES
                ? BitmapFactory.decodeFile(file.getPath()) : null;
        LOADED.put(pkg, bitmap);
        return bitmap;
    }

    /** Called after an icon download persists, so a previously cached miss cannot mask it. */
    static synchronized void forget() {
        LOADED.clear();
    }

    static boolean valid(byte[] data) {
        // The first four bytes must match the PNG signature, and eight bytes is the minimum
        // accepted length.
        if (data == null || data.length < 8 || data.length > MAX_BYTES
                || (data[0] & 0xff) != 0x89 || data[1] != 'P' || data[2] != 'N'
                || data[3] != 'G') {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the dimensions without allocating pixels; a 600x400 image is
        // rejected because its width exceeds MAX_SIDE. The full decode then confirms the data
        // actually decodes.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return options.outWidth > 0 && options.outHeight > 0
                && options.outWidth <= MAX_SIDE && options.outHeight <= MAX_SIDE
                && BitmapFactory.decodeByteArray(data, 0, data.length) != null;
    }

    /** Returns whether a new valid icon was persisted. */
    static boolean refresh(Context context, Collection<String> packages) {
        String key = BoxLan.prefs(context).getString("lan-key", null);
        String host = BoxLan.prefs(context).getString("host", null);
        if (key == null || host == null) {
            return false;
        }
        long now = clock.getAsLong();
        SharedPreferences.Editor stamps = prefs(context).edit();
        boolean changed = false;
        int refreshed = 0;
        // The LinkedHashSet drops duplicates and keeps the caller's order, so a repeated package
        // counts only once toward MAX_APPS.
        for (String pkg : new LinkedHashSet<>(packages)) {
            if (!named(pkg) || refreshed >= MAX_APPS
                    || now - prefs(context).getLong(pkg, 0) < RETRY_MS) {
                continue;
            }
            refreshed++;
            try {
                JSONObject reply = new JSONObject(BoxLan.transport.get(
                        host, "/app-icon?package=" + pkg, key));
                // Once a reply parses, the package is stamped whether or not its icon turns out
                // valid.
                stamps.putLong(pkg, now);
                byte[] data = Base64.decode(reply.optString("png"), Base64.DEFAULT);
                if (valid(data) && keep(context, pkg, data)) {
                    changed = true;
                }
            } catch (IOException unreachable) {
                // An "answered" failure stamps every named package so none retries before
                // RETRY_MS; any I/O failure ends this pass.
                if (String.valueOf(unreachable.getMessage()).contains("answered")) {
                    for (String allowed : packages) {
                        if (named(allowed)) {
                            stamps.putLong(allowed, now);
                        }
                    }
                }
                break;
            } catch (Exception rejected) {
                // Bad JSON or bad base64 stamps only this package, and the loop continues with the
                // next one.
                stamps.putLong(pkg, now);
            }
        }
        // Stamps are applied asynchronously after the loop, on the break path as well.
        stamps.apply();
        if (changed) {
            forget();
        }
        return changed;
    }

    static boolean keep(Context context, String pkg, byte[] data) {
        File file = file(context, pkg);
        // Writes to a .tmp sibling, syncs it to disk, then renames it over the target, so the
        // target path never holds a partially written PNG; the rename's result is the return
        // value.
        File temp = new File(file.getPath() + ".tmp");
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(data);
            output.getFD().sync();
        } catch (IOException failed) {
            temp.delete();
            return false;
        }
        return temp.renameTo(file);
    }
}
