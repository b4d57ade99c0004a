/*
 * Loads photos by URL through three tiers: an in-memory LruCache, a cache directory of files named
 * by the SHA-256 of the URL, and an HTTPS download. load answers memory hits at once; otherwise it
 * queues callbacks by URL so concurrent requests share one background fetch. The outcome is posted
 * to the main looper, where the bitmap is cached and handed to every waiter, or the URL is marked
 * failed and every miss callback runs. fetch handles the disk tier, and decode rejects and
 * downsamples images before they reach memory.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.bravonor.net.NetGate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Small lead photos, cached on disk under a hash of their URL and decoded into memory. */
final class FeedPhotos {
  /**
   * 4_194_304 is 4 MiB, the byte cap on both download and decode; DISK_FILES is how many files
   * prune keeps.
   */
  static final int TIMEOUT_MS = 2_500, MAX_BYTES = 4_194_304, DISK_FILES = 60;
  /**
   * Photos need at least MIN_PX on each side; decode samples wide ones down toward MAX_PX.
   */
  static final int MIN_PX = 100, MAX_PX = 1_080;

  /**
   * Replaceable downloader; fetch always goes through it.
   */
  static Fetch FETCH = FeedPhotos::https;
  /**
   * Two low-priority daemon threads, so at most two fetches run at once.
   */
  static Executor POOL = Executors.newFixedThreadPool(2, task -> {
    Thread thread = new Thread(task, "feed-photos");
    thread.setDaemon(true);
    thread.setPriority(Thread.MIN_PRIORITY);
    return thread;
  });
  /**
   * Bounded at 16 MiB, counting each bitmap by its allocation size.
   */
  static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(16 * 1_048_576) {
    @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
  };
  /**
   * URLs whose fetch failed; later loads report a miss at once without retrying.
   */
  static final Set<String> FAILED = ConcurrentHashMap.newKeySet();
  /**
   * A URL is in WAITING from the start of its fetch until its completion runs, and that is what
   * joins later callers to it. Both maps are plain HashMaps touched by load and by the posted
   * completion.
   */
  static final Map<String, List<Consumer<Bitmap>>> WAITING = new HashMap<>();
  static final Map<String, List<Runnable>> MISSING = new HashMap<>();

  interface Fetch { byte[] get(String url) throws Exception; }

  static Bitmap cached(String url) {
    // Memory only; never touches disk or network.
    return url == null ? null : MEMORY.get(url);
  }

  static void load(Context context, String url, Consumer<Bitmap> loaded) {
    load(context, url, loaded, () -> {});
  }

  static void load(Context context, String url, Consumer<Bitmap> loaded, Runnable missing) {
    // Null URLs, memory hits and known failures answer on the caller's thread before anything is
    // queued.
    if (url == null) { missing.run(); return; }
    Bitmap bitmap = MEMORY.get(url);
    if (bitmap != null) { loaded.accept(bitmap); return; }
    if (FAILED.contains(url)) { missing.run(); return; }
    // Every caller's miss callback is kept by URL; they run only if the fetch fails.
    MISSING.computeIfAbsent(url, key -> new ArrayList<>()).add(missing);
    List<Consumer<Bitmap>> callbacks = WAITING.get(url);
    // A fetch for this URL is already running, so this caller only joins it.
    if (callbacks != null) { callbacks.add(loaded); return; }

    callbacks = new ArrayList<>();
    callbacks.add(loaded);
    WAITING.put(url, callbacks);
    // The cache directory is resolved here, before the work leaves the caller's thread.
    File dir = new File(context.getApplicationContext().getCacheDir(), "feed-photos");
    Handler main = new Handler(Looper.getMainLooper());
    POOL.execute(() -> {
      Bitmap result = null;
      try {
        // Any error, runtime ones included, leaves null and so marks the URL failed.
        result = fetch(dir, url);
      } catch (Throwable ignored) {
      }
      Bitmap decoded = result;
      // The shared maps are cleared and the callbacks run on the main looper.
      main.post(() -> {
        List<Consumer<Bitmap>> waiting = WAITING.remove(url);
        List<Runnable> absent = MISSING.remove(url);
        // Only one set runs: miss callbacks on failure, load callbacks on success.
        if (decoded == null) {
          FAILED.add(url);
          if (absent != null) for (Runnable notify : absent) notify.run();
        } else {
          MEMORY.put(url, decoded);
          if (waiting != null) for (Consumer<Bitmap> notify : waiting) notify.accept(decoded);
        }
      });
    });
  }

  static Bitmap fetch(File dir, String url) throws Exception {
    File file = new File(dir, hash(url));
    if (file.isFile()) {
      Bitmap local = decode(Files.readAllBytes(file.toPath()));
      // Touching the file marks it recently used, which is the order prune keeps.
      if (local != null) {
        file.setLastModified(System.currentTimeMillis());
        return local;
      }
      // An undecodable cache file is removed and the photo fetched again.
      file.delete();
    }
    byte[] bytes = FETCH.get(url);
    Bitmap bitmap = decode(bytes);
    // Bytes that don't decode are never stored.
    if (bitmap == null) return null;
    // Without a cache directory the photo is returned unstored.
    if (!dir.isDirectory() && !dir.mkdirs()) return bitmap;
    // Writing to a .tmp file, syncing, then renaming atomically means the final name only ever
    // holds a complete file.
    File temporary = new File(dir, file.getName() + ".tmp");
    try {
      try (FileOutputStream out = new FileOutputStream(temporary)) {
        out.write(bytes);
        out.getFD().sync();
      }
      Files.move(temporary.toPath(), file.toPath(),
          StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
      prune(dir);
    } catch (IOException notStored) {
      // The photo is still returned when it cannot be stored.
      temporary.delete();
    }
    return bitmap;
  }

  static void prune(File dir) {
    File[] files = dir.listFiles((folder, name) -> !name.endsWith(".tmp"));
    // Keeps the DISK_FILES newest by modification time; with 63 files the 3 oldest go. .tmp files
    // are neither counted nor deleted.
    if (files == null || files.length <= DISK_FILES) return;
    Arrays.sort(files, (left, right) ->
        Long.compare(right.lastModified(), left.lastModified()));
    for (int index = DISK_FILES; index < files.length; index++) files[index].delete();
  }

  static Bitmap decode(byte[] bytes) {
    if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES) return null;
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    // This pass reads the size without allocating pixels; a failed read leaves a negative size,
    // which the check below rejects.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    if (bounds.outWidth < MIN_PX || bounds.outHeight < MIN_PX
        || bounds.outWidth > 12_000 || bounds.outHeight > 12_000) return null;
    int sample = 1;
    while (bounds.outWidth / (sample * 2) >= MAX_PX) sample *= 2;
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = sample;
    // RGB_565 takes two bytes per pixel and has no alpha.
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
  }

  static String hash(String value) throws Exception {
    StringBuilder out = new StringBuilder();
    byte[] input = value.getBytes("UTF-8");
    for (byte item : MessageDigest.getInstance("SHA-256").digest(input))
      out.append(String.format(Locale.ROOT, "%02x", item & 255));
    return out.toString();
  }

  static byte[] https(String url) throws Exception {
    // Only https URLs are fetched, and NetGate.check runs before any connection opens.
    if (!url.startsWith("https://")) throw new IOException("Not https");
    NetGate.check(url);
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(TIMEOUT_MS);
    connection.setReadTimeout(TIMEOUT_MS);
    // Repeat requests are served by the disk tier, not the HTTP cache.
    connection.setUseCaches(false);
    try {
      // Any status but 200 counts as no photo; a missing content type is allowed, a non-image one
      // is not.
      if (connection.getResponseCode() != 200) throw new IOException("No photo");
      String type = connection.getContentType();
      if (type != null && !type.startsWith("image/")) throw new IOException("Not an image");
      // A declared length over the cap fails before reading; the loop still enforces the cap when
      // the length is missing or wrong.
      if (connection.getContentLengthLong() > MAX_BYTES) throw new IOException("Too large");
      try (InputStream source = connection.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[32_768];
        for (int read; (read = source.read(buffer)) != -1;) {
          if (out.size() + read > MAX_BYTES) throw new IOException("Too large");
          out.write(buffer, 0, read);
        }
        return out.toByteArray();
      }
    } finally {
      // Disconnects on every path, success or failure.
      connection.disconnect();
    }
  }
}
