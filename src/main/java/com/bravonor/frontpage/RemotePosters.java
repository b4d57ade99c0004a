/*
 * Loads poster images into ImageViews through a memory cache, a size-limited disk cache and, when
 * both miss, a capped HTTPS download, all run on a small background pool. load checks the URL
 * against imageUrlOk, serves a memory hit at once, and otherwise has a worker read or fetch the
 * bytes, store new downloads on disk, decode a downsampled bitmap and post it to the main thread.
 * The view's tag holds the URL it currently wants, so a result arriving for an older request is
 * dropped. The download function sits in a replaceable static field.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class RemotePosters {
    private RemotePosters() {
    }

    /**
     * Three daemon threads, so pending poster work never keeps the process alive on its own.
     */
    static final ExecutorService WORKER =
            Executors.newFixedThreadPool(3, r -> {
                Thread t = new Thread(r, "tv-posters");
                t.setDaemon(true);
                return t;
            });

    /**
     * The 24 MiB budget is counted in bitmap bytes, since sizeOf returns each bitmap's allocation
     * size rather than an entry count.
     */
    static final LruCache<String, Bitmap> MEMORY =
            new LruCache<String, Bitmap>(24 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getAllocationByteCount();
                }
            };

    static final int MAX_BYTES = 2 * 1024 * 1024;
    static final long DISK_LIMIT = 64L * 1024 * 1024;

    interface Fetch {
        byte[] get(String url) throws IOException;
    }

    /**
     * load reads this field when it is called, so reassigning it changes how later loads download.
     */
    static Fetch fetch = RemotePosters::http;

    static byte[] http(String url) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(url).openConnection();
        // A redirect is not followed; its non-200 status then raises an IOException.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(6_000);
        connection.setReadTimeout(10_000);
        connection.setRequestProperty("User-Agent", "BrandonLauncher/1.0");
        try (InputStream source = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (connection.getResponseCode() != 200) {
                throw new IOException("status " + connection.getResponseCode());
            }
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = source.read(buffer)) != -1) {
                // The limit is checked before each write, so a body that would pass 2 MiB fails as
                // soon as a chunk would cross it, e.g. 2,090,000 buffered bytes plus a full 16 KiB
                // chunk.
                if (output.size() + read > MAX_BYTES) {
                    throw new IOException("too large");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    static boolean imageUrlOk(String url) {
        if (url == null) {
            return false;
        }
        try {
            URL parsed = new URL(url);
            // Accepts only https on the default port or 443, with no user info, and a host equal
            // to one of three exact names; a subdomain or any other host fails, as do null and
            // malformed URLs.
            return "https".equals(parsed.getProtocol())
                    && parsed.getUserInfo() == null
                    && (parsed.getPort() == -1 || parsed.getPort() == 443)
                    && Arrays.asList("static.tvmaze.com", "commons.wikimedia.org",
                    "upload.wikimedia.org").contains(parsed.getHost());
        } catch (MalformedURLException error) {
            return false;
        }
    }

    static File dir(Context context) {
        File directory = new File(context.getCacheDir(), "tv-posters");
        directory.mkdirs();
        return directory;
    }

    static String name(String url) {
        // Builds the disk file name from the URL's hash in hex followed by its length.
        return Integer.toHexString(url.hashCode()) + "-" + url.length();
    }

    static Bitmap decode(byte[] data, int widthPx) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while the next halving would stay at least widthPx wide: width
        // 1000 for widthPx 200 goes 1, 2, 4, stopping because 1000/8 = 125 is below 200, so the
        // bitmap is about 250 wide.
        while (bounds.outWidth / (options.inSampleSize * 2) >= widthPx) {
            options.inSampleSize *= 2;
        }
        // RGB_565 takes two bytes per pixel and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    static void load(Context context, String url, ImageView view, int widthPx) {
        // The tag is set before any early return, so an older in-flight load for this view sees a
        // different tag and leaves the view alone.
        view.setTag(url);
        view.setImageDrawable(null);
        if (!imageUrlOk(url)) {
            return;
        }
        // Memory entries are keyed by URL and width, because the same poster is decoded at
        // different sizes; the disk file holds the full bytes for every width.
        String key = url + "#" + widthPx;
        Bitmap hit = MEMORY.get(key);
        if (hit != null) {
            view.setImageBitmap(hit);
            return;
        }
        // The worker keeps only the application context and a main-thread handler, not the
        // caller's context.
        Context application = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        Fetch download = fetch;
        WORKER.execute(() -> {
            try {
                File file = new File(dir(application), name(url));
                byte[] data;
                if (file.isFile()) {
                    data = Files.readAllBytes(file.toPath());
                    // Touching the file marks it recently used, so trim deletes it after files
                    // that have not been read since.
                    file.setLastModified(System.currentTimeMillis());
                } else {
                    data = download.get(url);
                    try {
                        // The bytes go to a temporary file that is renamed into place, so a partly
                        // written file never appears under the final name.
                        File part = File.createTempFile(name(url), ".part", dir(application));
                        try (FileOutputStream out = new FileOutputStream(part)) {
                            out.write(data);
                        }
                        if (!part.renameTo(file)) {
                            part.delete();
                        }
                        // Trim runs after each newly stored download, which is the only point
                        // where the disk cache grows.
                        trim(application);
                    } catch (IOException notStored) {
                        // The poster is still shown when it cannot be stored.
                    }
                }
                Bitmap bitmap = decode(data, widthPx);
                if (bitmap != null) {
                    MEMORY.put(key, bitmap);
                    main.post(() -> {
                        // The tag check runs on the main thread, so only the request the view
                        // still wants sets its image.
                        if (url.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    });
                } else {
                    // An undecodable file is discarded, so the next load fetches it again.
                    file.delete();
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Deletes the least recently modified files until the directory's total size is at most 64
     * MiB; for example, 70 MiB with a 4 MiB and a 3 MiB file oldest removes both, leaving 63 MiB.
     */
    static void trim(Context context) {
        File[] files = dir(context).listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        if (total <= DISK_LIMIT) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (total <= DISK_LIMIT) {
                return;
            }
            total -= file.length();
            file.delete();
        }
    }

}
