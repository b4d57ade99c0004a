/*
 * Fetches a JSON inbox envelope over HTTPS at most once per interval on one daemon worker thread,
 * then stores it and the JPEG photos it references under the app's files directory. soon queues
 * carry, which calls the replaceable net transport, extracts photo hashes with photosOf, downloads
 * each missing photo and keeps it only if its SHA-256 matches its name, writes the envelope, then
 * deletes photo files no longer referenced. The static last and ticking fields are shared by every
 * caller and by the main-thread timer. Every file goes through a temp file and a rename, so a
 * partly written file never replaces a stored one.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.bravonor.net.NetGate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Periodically copies the Meals inbox envelope and its photos into local storage. */
final class InboxCarry {
    /**
     * carry returns exactly one of these four outcomes.
     */
    static final int CARRIED = 0;
    static final int SIGNED_OUT = 1;
    static final int OFFLINE = 2;
    static final int NOT_AN_INBOX = 3;
    static final String ORIGIN = "https://inbox-host.example";
    static final String ENVELOPE = "/meals-inbox/v1/inbox.json";
    static final String PHOTOS = "/meals-inbox/v1/photos/";
    static final int TIMEOUT_MS = 8_000;
    /**
     * Byte caps handed to the transport: 1 << 20 = 1,048,576 bytes for the envelope and 6 << 20 =
     * 6,291,456 bytes per photo.
     */
    static final int ENVELOPE_MAX = 1 << 20;
    static final int PHOTO_MAX = 6 << 20;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, used both as the minimum gap between carries and as the timer
     * period.
     */
    static final long EVERY = 30L * 60L * 1000L;

    /**
     * A single thread runs carries in submission order, so two carries never touch the files at
     * once; as a daemon it does not keep the process alive.
     */
    static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "inbox-carry");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Wall-clock time of the last queued carry, 0 before the first; ticking records that the
     * repeating timer has been posted.
     */
    static volatile long last;
    static volatile boolean ticking;

    interface Net {
        Reply get(String path, String accept, int max) throws IOException;
    }

    /**
     * body is null whenever the transport did not accept the response; type is never null.
     */
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type == null ? "" : type;
            this.body = body;
        }
    }

    /** Replaceable transport; defaults to HTTPS through NetGate. */
    static Net net = InboxCarry::https;

    /**
     * Queues a carry when none has run yet, when EVERY has passed, or when the clock went
     * backwards; with last = 1,000,000 and now = 2,000,000 the gap is 1,000,000 ms, under
     * 1,800,000, so nothing is queued. It also starts, once, a main-looper timer that calls back
     * into soon every EVERY ms.
     */
    static void soon(Context context) {
        // Only the application context is captured by the task and timer, so the caller's activity
        // is not retained.
        Context app = context.getApplicationContext();
        long now = System.currentTimeMillis();
        if (last == 0 || (now - last) >= EVERY || now < last) {
            // last is set before queuing, so a rejected or failed carry still waits a full
            // interval.
            last = now;
            try {
                WORKER.execute(() -> carry(app));
            } catch (RejectedExecutionException ignored) {
                // Worker no longer accepts tasks; skip this round.
            }
        }
        if (!ticking) {
            ticking = true;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    soon(app);
                    // The runnable reposts itself; ticking stays true, so later soon calls never
                    // start a second timer.
                    handler.postDelayed(this, EVERY);
                }
            }, EVERY);
        }
    }

    static File dir(Context context) {
        return new File(context.getFilesDir(), "inbox");
    }

    static File envelopeFile(Context context) {
        return new File(dir(context), "envelope.json");
    }

    static File photoFile(Context context, String hash) {
        // Only 64 lowercase hex characters, the length of a SHA-256 hex digest, become a file
        // name, so the name can never hold separators or dots; anything else gives null.
        if (!hash.matches("[0-9a-f]{64}")) return null;
        return new File(new File(dir(context), "photos"), hash + ".jpg");
    }

    /**
     * Runs on the worker thread; any failure before the envelope is written leaves all stored
     * files as they were.
     */
    static int carry(Context context) {
        Reply envelope;
        try {
            envelope = net.get(ENVELOPE, "application/json", ENVELOPE_MAX);
        } catch (IOException firstTimeOffline) {
            return OFFLINE;
        }
        // The transport does not follow redirects, so a 3xx such as a bounce to a sign-in page, or
        // a 401, is reported as signed out.
        if (envelope.code == 401 || (envelope.code >= 300 && envelope.code < 400)) {
            return SIGNED_OUT;
        }
        // Any other status, a non-JSON type, or a body dropped for exceeding the cap (reported as
        // 413) counts as offline.
        if (envelope.code != 200
                || !envelope.type.toLowerCase(Locale.ROOT).startsWith("application/json")
                || envelope.body == null) {
            return OFFLINE;
        }
        Set<String> photos;
        try {
            photos = photosOf(envelope.body);
        } catch (Exception hostile) {
            return NOT_AN_INBOX;
        }
        for (String hash : photos) {
            File file = photoFile(context, hash);
            // Photos are named by content hash, so an existing file is never fetched again.
            if (file.isFile()) continue;
            try {
                Reply image = net.get(PHOTOS + hash + ".jpg", "image/jpeg", PHOTO_MAX);
                // Kept only for a 200 image/jpeg reply whose body starts with the bytes FF D8 and
                // whose SHA-256 hex equals the requested name; any mismatch silently leaves that
                // one photo absent without failing the carry.
                if (image.code == 200
                        && image.type.toLowerCase(Locale.ROOT).startsWith("image/jpeg")
                        && image.body != null && image.body.length >= 3
                        && (image.body[0] & 0xFF) == 0xFF
                        && (image.body[1] & 0xFF) == 0xD8
                        && hex(sha256(image.body)).equals(hash)) {
                    write(file, image.body);
                }
            } catch (IOException onePhotoLeavesItAbsent) {
                // A missing photo leaves only that file absent.
            }
        }
        try {
            write(envelopeFile(context), envelope.body);
        } catch (IOException e) {
            return OFFLINE;
        }
        // Deletes every file whose name is not a referenced hash plus ".jpg", which also removes
        // leftover ".tmp" files; listFiles gives null when the directory does not exist yet.
        File[] existing = new File(dir(context), "photos").listFiles();
        if (existing != null) {
            for (File file : existing) {
                String name = file.getName();
                if (!name.endsWith(".jpg")
                        || !photos.contains(name.substring(0, name.length() - 4))) {
                    file.delete();
                }
            }
        }
        return CARRIED;
    }

    /**
     * Accept only a version 1 meals-inbox container, then decode its base64
     * payload document to find the photo references of its items.
     */
    static Set<String> photosOf(byte[] bytes) throws JSONException {
        JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        if (envelope.optInt("v") != 1 || !"meals-inbox".equals(envelope.optString("kind"))) {
            throw new JSONException("not an inbox");
        }
        // A missing payload throws JSONException, but malformed base64 throws
        // IllegalArgumentException, which is why carry catches Exception.
        JSONObject payload = new JSONObject(new String(
                Base64.getDecoder().decode(envelope.getString("payload")),
                StandardCharsets.UTF_8));
        JSONArray items = payload.getJSONArray("items");
        Set<String> photos = new TreeSet<>();
        // More than 50 items rejects the envelope rather than truncating it; the TreeSet drops
        // duplicate hashes, so a shared photo is fetched once.
        if (items.length() > 50) throw new JSONException("too many");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            JSONObject record = item.getJSONObject("record");
            String hash = record.optString("photo");
            // optString gives "" for a missing photo, so items without a well-formed hash are
            // skipped.
            if (hash.matches("[0-9a-f]{64}")) {
                photos.add(hash);
            }
        }
        return photos;
    }

    /**
     * Writes to name plus ".tmp", syncs it to disk, then renames over the target; if that rename
     * fails the target is deleted and the rename retried once, throwing IOException when it fails
     * again.
     */
    static void write(File to, byte[] bytes) throws IOException {
        to.getParentFile().mkdirs();
        File temp = new File(to.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
            out.getFD().sync();
        }
        if (!temp.renameTo(to)) {
            to.delete();
            if (!temp.renameTo(to)) throw new IOException("rename");
        }
    }

    static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (Exception impossible) {
            // SHA-256 is a required algorithm on the Java platform, so this path is not expected
            // to run.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Two lowercase hex digits per byte, so a 32-byte digest gives the 64-character names
     * photoFile accepts.
     */
    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format("%02x", value));
        return out.toString();
    }

    /**
     * Returns the WebView cookie for the inbox path, or null. When CookieManager throws on a
     * worker thread, the lookup is posted to the main looper and this thread waits up to two
     * seconds; on the main thread it returns null at once, since waiting there would block the
     * posted task.
     */
    static String cookie() {
        try {
            return CookieManager.getInstance().getCookie(ORIGIN + "/meals-inbox/");
        } catch (Throwable noWebView) {
            // CookieManager failed on this thread; retry on the main thread below.
        }
        if (Looper.myLooper() == Looper.getMainLooper()) return null;
        String[] out = {null};
        CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                out[0] = CookieManager.getInstance().getCookie(ORIGIN + "/meals-inbox/");
            } catch (Throwable latched) {
                done.countDown();
                return;
            }
            done.countDown();
        });
        try { done.await(2, TimeUnit.SECONDS); } catch (InterruptedException stop) {
            Thread.currentThread().interrupt();
        }
        return out[0];
    }

    /**
     * Performs one GET after NetGate.check, with caches off and redirects not followed. Non-200
     * replies carry no body; a declared length over max, or a stream that grows past max while
     * read in 16 KiB chunks, yields a synthetic 413 with no body. The finally block disconnects on
     * every path.
     */
    static Reply https(String path, String accept, int max) throws IOException {
        NetGate.check(ORIGIN + path);
        HttpsURLConnection http = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
        try {
            http.setConnectTimeout(TIMEOUT_MS);
            http.setReadTimeout(TIMEOUT_MS);
            http.setInstanceFollowRedirects(false);
            http.setUseCaches(false);
            http.setRequestMethod("GET");
            http.setRequestProperty("Accept", accept);
            String cookie = cookie();
            if (cookie != null && !cookie.isEmpty()) http.setRequestProperty("Cookie", cookie);
            int code = http.getResponseCode();
            if (code != 200) return new Reply(code, http.getContentType(), null);
            if (http.getContentLengthLong() > max) {
                return new Reply(413, http.getContentType(), null);
            }
            try (InputStream in = http.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (out.size() + read > max) {
                        return new Reply(413, http.getContentType(), null);
                    }
                    out.write(buffer, 0, read);
                }
                return new Reply(code, http.getContentType(), out.toByteArray());
            }
        } finally {
            http.disconnect();
        }
    }

}
