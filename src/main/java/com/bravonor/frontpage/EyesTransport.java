/*
 * Fetches a picture of a box's TV screen through a house relay over HTTPS and forwards taps on it,
 * cross-checking replies against the metadata announced before them. poll optionally heartbeats
 * /watch, reads /viewer for the stop epoch and frame metadata, downloads the frame, compares its
 * headers and decoded bounds, then records which frame id is shown and when. tap sends a press
 * only for that displayed, still-fresh frame, then re-reads /viewer until the box reports the
 * outcome. A shared generation counter lets cancel and stop abort calls in flight, and epoch
 * carries the relay's stop epoch from poll or stop into tap.
 */
package com.bravonor.frontpage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import com.bravonor.net.NetGate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class EyesTransport implements EyesPanel.Transport {
    static final String DEVICE = "v6-plus";
    static final String BASE = "/family/api/eyes";
    /**
     * JSON replies are capped at 65536 bytes and images at 524288; HttpsWire enforces the cap
     * while reading and send checks it again.
     */
    static final int JSON_LIMIT = 64 * 1024;
    static final int FRAME_LIMIT = 512 * 1024;
    /**
     * Applies both to a frame's age in poll and to how long tap keeps accepting the displayed
     * frame.
     */
    static final long FRAME_STALE_MS = 5000;
    static final long TOUCH_CONFIRM_MS = 5000;
    static final String ORIGIN = "https://house-relay.example";
    final Wire wire;
    final Clock clock;
    /**
     * Incremented by cancel; poll and tap capture it at entry, so check fails once a cancel
     * happens during their work.
     */
    final AtomicInteger generation = new AtomicInteger();
    /**
     * Holds the id of the last frame poll returned, or "" after a poll starts or a cancel, so tap
     * only accepts the newest successful frame.
     */
    volatile String displayed = "";
    /**
     * Stop epoch from the last viewer or stop reply, -1 before any; tap demands that later replies
     * carry the same value.
     */
    long epoch = -1;
    /**
     * Estimated capture time of the displayed frame on the Clock's timeline, not the time it
     * arrived.
     */
    long displayedAt;
    EyesTransport() { this(new HttpsWire(), REAL_CLOCK); }
    EyesTransport(Wire wire, Clock clock) { this.wire = wire; this.clock = clock; }
    /**
     * Accepts 1 to 96 letters, digits, dots, underscores, colons or hyphens; null fails.
     */
    static boolean token(String s) { return s != null && s.matches("[A-Za-z0-9._:-]{1,96}"); }
    static EyesPanel.Frame empty(String s) { return new EyesPanel.Frame(null, "", 0, s); }
    void check(int g) throws InterruptedException { if (generation.get() != g || Thread.currentThread().isInterrupted()) throw new InterruptedException("Eyes closed"); }
    /**
     * Checking the generation before and after the wire call discards replies that land after a
     * cancel; the length is rechecked because another Wire may not enforce the limit.
     */
    Reply send(int g, String method, String path, String body, int limit) throws Exception {
        check(g); Reply reply = wire.send(method, path, body, limit); check(g);
        if (reply.bytes.length > limit) throw new IOException("Eyes answer too large");
        return reply;
    }
    /**
     * Every other code, including 5xx, falls to the general message.
     */
    static String error(int code) {
        // Redirects mean the house session is missing, like 401.
        if (code == 401 || (code >= 300 && code < 400)) return "Sign in to the house to use Eyes.";
        if (code == 403) return "The house refused the Eyes request.";
        return "Eyes is unavailable. Check the house connection and box Eyes switch.";
    }
    @Override public EyesPanel.Frame poll(boolean heartbeat) throws Exception {
        // Clearing displayed first means a poll that fails leaves no frame tappable.
        int g = generation.get(); displayed = "";
        if (heartbeat) {
            Reply r = send(g, "POST", BASE + "/watch", new JSONObject().put("device_id", DEVICE).toString(), JSON_LIMIT);
            if (r.code != 200) return empty(error(r.code));
            JSONObject o = r.json(); if (!o.optBoolean("ok") || !o.optBoolean("watching") || !DEVICE.equals(o.optString("device_id"))) return empty("The box Eyes session is not ready.");
        }
        // Taken before the viewer request so the frame's age includes that round trip.
        long requested = clock.now();
        Reply r2 = send(g, "GET", BASE + "/viewer?device_id=" + DEVICE, null, JSON_LIMIT);
        if (r2.code != 200) return empty(error(r2.code));
        JSONObject viewer = r2.json(); if (!viewer.optBoolean("ok") || !DEVICE.equals(viewer.optString("device_id"))) return empty("Eyes is not connected to this box.");
        // getLong throws if stop_epoch is missing; epoch is stored even when the viewer is
        // reported stopped.
        epoch = viewer.getLong("stop_epoch"); if (epoch < 1 || !viewer.optBoolean("watching")) return empty("Eyes is stopped on the house relay.");
        JSONObject frame = viewer.optJSONObject("frame");
        if (frame == null) return empty("Waiting for the box picture. Check that Eyes is enabled on the box.");
        String id = frame.optString("frame_id"); int width = frame.optInt("width"), height = frame.optInt("height");
        int bytes = frame.optInt("bytes"); long snapshotAge = frame.optLong("age_ms", -1);
        // age_ms defaults to -1, so a missing age fails validation here.
        if (!token(id) || !DEVICE.equals(frame.optString("device_id")) || width < 1 || height < 1 || width > 7680 || height > 7680 ||
                bytes < 1 || bytes > FRAME_LIMIT || snapshotAge < 0) throw new IOException("Invalid Eyes frame metadata");
        // For example, age_ms 3000 plus a viewer request that took 2500 ms gives 5500, over 5000,
        // so the frame is treated as stale.
        if (frame.optBoolean("stale") || (snapshotAge + clock.now() - requested) > FRAME_STALE_MS) return empty("The TV picture is old. Waiting for a fresh frame.");
        // Rebuilt locally and compared with frame_url so only the expected route is fetched;
        // URLEncoder turns ':' into %3A, which viewerRoute's pattern allows.
        String path = BASE + "/frame?frame_id=" + URLEncoder.encode(id, "UTF-8") + "&device_id=" + DEVICE;
        if (!path.equals(frame.optString("frame_url"))) throw new IOException("Unexpected Eyes image location");
        long frameRequested = clock.now();
        Reply image = send(g, "GET", path, null, FRAME_LIMIT);
        // 409 and 404 are expected transitions between frames, so they return a message instead of
        // throwing.
        if (image.code == 409) return empty("The TV picture changed. Fetching the next frame…");
        if (image.code == 404) return empty("Waiting for the box picture.");
        if (image.code != 200) return empty(error(image.code));
        // number throws IOException on a missing or non-numeric header, and getLong, getInt and
        // getString throw if the viewer metadata lacks those fields.
        if (!id.equals(image.header("X-Eyes-Frame-Id")) || !DEVICE.equals(image.header("X-Eyes-Device-Id")) || epoch != number(image, "X-Eyes-Stop-Epoch") ||
                width != number(image, "X-Eyes-Width") || height != number(image, "X-Eyes-Height") || frame.getLong("capture_epoch") != number(image, "X-Eyes-Capture-Epoch") ||
                frame.getInt("window_id") != number(image, "X-Eyes-Window-Id") || !frame.getString("foreground").equals(image.header("X-Eyes-Foreground"))) throw new IOException("Eyes frame identity changed");
        // Parameters are dropped, so "image/png; charset=x" becomes "image/png"; a missing header
        // gives "" and fails the next check.
        String contentType = image.header("Content-Type").split(";", 2)[0].trim();
        if (!contentType.equals(frame.optString("content_type")) ||
                !Arrays.asList("image/jpeg", "image/png", "image/webp").contains(contentType) || image.bytes.length != bytes) throw new IOException("Invalid Eyes picture");
        // A bounds-only decode reads size and MIME type without allocating pixels, so the declared
        // values are checked before the full decode.
        BitmapFactory.Options probe = new BitmapFactory.Options(); probe.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.length, probe);
        if (probe.outWidth != width || probe.outHeight != height || !contentType.equals(probe.outMimeType)) throw new IOException("Eyes image dimensions mismatch");
        // Downsample so the longest side is at most 1920 pixels.
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
        while (Math.max(width, height) / options.inSampleSize > 1920) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.length, options);
        if (bitmap == null) throw new IOException("Unreadable Eyes picture");
        long serverAge = number(image, "X-Eyes-Age-Ms");
        // Takes the larger of two age estimates: snapshot age plus time since the viewer request,
        // or the server's age header plus time since the frame request. Example: 1000 + 600 = 1600
        // against 1200 + 300 = 1500 gives 1600.
        long displayAge = Math.max(snapshotAge + clock.now() - requested, clock.now() + serverAge - frameRequested);
        // The bitmap is recycled when discarded, and the generation is checked again because
        // decoding takes time.
        if (serverAge < 0 || displayAge > FRAME_STALE_MS || generation.get() != g) { bitmap.recycle(); return empty("The TV picture is old. Waiting for a fresh frame."); }
        // Backdating by displayAge makes tap's freshness check measure the picture's age rather
        // than time since receipt.
        displayed = id; displayedAt = clock.now() - displayAge;
        return new EyesPanel.Frame(bitmap, id, displayAge, "TV picture · tap a control to press it on the box.");
    }
    /**
     * header returns "" when absent, so parsing fails and the call throws IOException.
     */
    static long number(Reply r, String name) throws IOException {
        try { return Long.parseLong(r.header(name)); } catch (NumberFormatException e) { throw new IOException("Missing Eyes frame metadata"); }
    }
    @Override public String tap(String frameId, int x, int y, String requestId) throws Exception {
        // The epoch is read once so a later stop cannot change what the acknowledgement is
        // compared against.
        int g = generation.get(); long observedEpoch = epoch;
        // Coordinates must lie in 0..1000 inclusive, and the frame must be the displayed one
        // captured no more than 5000 ms ago.
        if (!token(frameId) || !token(requestId) || x < 0 || x > 1000 || y < 0 || y > 1000 ||
                !frameId.equals(displayed) || (clock.now() - displayedAt) > FRAME_STALE_MS) return "The picture changed or is too old. No press was sent.";
        JSONObject body = new JSONObject().put("frame_id", frameId).put("request_id", requestId).put("x", x).put("y", y).put("device_id", DEVICE);
        Reply selected = send(g, "POST", BASE + "/tap", body.toString(), JSON_LIMIT);
        if (selected.code == 409) return "The picture changed or expired. No press was queued.";
        if (selected.code == 429) return "Too many presses. Wait for the next picture.";
        if (selected.code != 200) return error(selected.code);
        // The acknowledgement must echo the request id, frame id, device and the observed epoch; a
        // missing stop_epoch defaults to -1 and fails.
        JSONObject ack = selected.json(); if (!ack.optBoolean("ok") || !requestId.equals(ack.optString("request_id")) ||
                !frameId.equals(ack.optString("frame_id")) || !DEVICE.equals(ack.optString("device_id")) || ack.optLong("stop_epoch", -1) != observedEpoch)
            return "The box has not confirmed this press. Check the TV before trying again.";
        // Re-reads /viewer about every 250 ms until last_tap reports this request or the 5000 ms
        // deadline passes.
        long deadline = clock.now() + TOUCH_CONFIRM_MS;
        while (clock.now() < deadline) {
            check(g);
            Reply status = send(g, "GET", BASE + "/viewer?device_id=" + DEVICE, null, JSON_LIMIT);
            if (status.code != 200) return "The box has not confirmed the press. Check the TV before trying again.";
            JSONObject viewer = status.json();
            if (!viewer.optBoolean("ok") || !DEVICE.equals(viewer.optString("device_id")) || viewer.optLong("stop_epoch", -1) != observedEpoch || !viewer.optBoolean("watching")) return "Eyes stopped before the press was confirmed.";
            JSONObject last = viewer.optJSONObject("last_tap");
            // pressed must be a real JSON boolean, so a missing or string value keeps the loop
            // waiting.
            if (last != null && requestId.equals(last.optString("request_id")) && frameId.equals(last.optString("frame_id")) && last.opt("pressed") instanceof Boolean) {
                return last.getBoolean("pressed") ? "The box confirmed the press." : "The box did not press that control. Refresh the picture and try again.";
            }
            clock.sleep(250);
        }
        return "The box has not confirmed the press. Check the TV before trying again.";
    }
    /**
     * Bumping the generation fails calls in progress at their next check, and wire.cancel
     * disconnects any open connection.
     */
    @Override public void cancel() { generation.incrementAndGet(); displayed = ""; wire.cancel(); }
    @Override public void stop() throws Exception {
        // cancel runs first so the stop request is sent under the new generation and is not
        // rejected by its own check; epoch becomes -1 if the reply omits stop_epoch.
        cancel(); Reply r = send(generation.get(), "POST", BASE + "/stop", "{}", JSON_LIMIT);
        if (r.code != 200) throw new IOException("Eyes stop not acknowledged"); epoch = r.json().optLong("stop_epoch", -1);
    }
    interface Clock { long now(); void sleep(long ms) throws InterruptedException; }
    /**
     * elapsedRealtime counts time in sleep and ignores wall-clock changes, so the age and deadline
     * arithmetic stays consistent.
     */
    static final Clock REAL_CLOCK = new Clock() { public long now() { return SystemClock.elapsedRealtime(); } public void sleep(long ms) throws InterruptedException { Thread.sleep(ms); } };
    interface Wire { default void cancel() {} Reply send(String method, String path, String body, int limit) throws Exception; }
    static final class Reply {
        final int code; final byte[] bytes; final Map<String, String> headers;
        Reply(int code, byte[] bytes, Map<String, String> headers) { this.code = code; this.bytes = bytes; this.headers = headers; }
        /**
         * Matches names case-insensitively and returns "" when absent, so string comparisons fail
         * instead of throwing.
         */
        String header(String name) { for (Map.Entry<String, String> e : headers.entrySet()) if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) return e.getValue(); return ""; }
        JSONObject json() throws Exception { return new JSONObject(new String(bytes, StandardCharsets.UTF_8)); }
    }
    static final class HttpsWire implements Wire {
        /**
         * Snapshotted at the start of each send and compared before the body is written and before
         * the response is read.
         */
        final AtomicInteger cancelled = new AtomicInteger();
        volatile HttpsURLConnection current;
        /**
         * Disconnecting the current connection unblocks a thread waiting in connect or read.
         */
        public void cancel() { cancelled.incrementAndGet(); HttpsURLConnection c = current; if (c != null) c.disconnect(); }
        public Reply send(String method, String path, String body, int limit) throws Exception {
            if (!viewerRoute(method, path)) throw new IOException("Invalid Eyes route");
            int g = cancelled.get(); NetGate.check(ORIGIN + path);
            HttpsURLConnection c = (HttpsURLConnection) new URL(ORIGIN + path).openConnection(); current = c;
            // Redirects are not followed, so a redirect arrives as a 3xx code that error treats as
            // signed out.
            c.setConnectTimeout(2500); c.setReadTimeout(2500); c.setInstanceFollowRedirects(false); c.setUseCaches(false);
            c.setRequestMethod(method);
            for (Map.Entry<String, String> h : headers(body != null, houseCookie()).entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            try {
                if (cancelled.get() != g) throw new InterruptedException("Eyes closed");
                if (body != null) {
                    byte[] out = body.getBytes(StandardCharsets.UTF_8); c.setDoOutput(true); c.setFixedLengthStreamingMode(out.length);
                    try (OutputStream stream = c.getOutputStream()) { stream.write(out); }
                }
                if (cancelled.get() != g) throw new InterruptedException("Eyes closed");
                // Content-Length is -1 when unknown, which passes here; the read loop then
                // enforces the limit.
                int code = c.getResponseCode(); if (c.getContentLengthLong() > limit) throw new IOException("Eyes answer too large");
                Map<String, String> headers = new LinkedHashMap<>();
                // Keeps the first value of each named header; the status line's null key is
                // skipped.
                for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) if (h.getKey() != null && !h.getValue().isEmpty()) headers.put(h.getKey(), h.getValue().get(0));
                // Codes of 400 and above read the error stream, which may be null and then gives
                // an empty body.
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream(); if (in == null) return new Reply(code, new byte[0], headers);
                try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192]; int read;
                    // The size is checked before each write, so the buffer never grows past the
                    // limit.
                    while ((read = input.read(buffer)) != -1) { if (out.size() + read > limit) throw new IOException("Eyes answer too large"); out.write(buffer, 0, read); }
                    return new Reply(code, out.toByteArray(), headers);
                }
            } finally { c.disconnect(); if (current == c) current = null; }
        }
    }
    /**
     * POST allows only watch, stop and tap; GET allows only the viewer path or a frame path whose
     * id uses token characters with ':' written as %3A.
     */
    static boolean viewerRoute(String method, String path) {
        if ("POST".equals(method)) return path.equals(BASE + "/watch") || path.equals(BASE + "/stop") || path.equals(BASE + "/tap");
        return "GET".equals(method) && (path.equals(BASE + "/viewer?device_id=" + DEVICE) ||
                path.matches("/family/api/eyes/frame\\?frame_id=(?:[A-Za-z0-9._-]|%3A){1,96}&device_id=" + DEVICE));
    }
    /**
     * Origin and Content-Type are added only for requests with a JSON body, and the cookie is
     * omitted when null or empty.
     */
    static Map<String, String> headers(boolean json, String cookie) {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("Accept", "application/json, image/jpeg, image/png, image/webp"); out.put("Cache-Control", "no-store");
        if (cookie != null && !cookie.isEmpty()) out.put("Cookie", cookie);
        if (json) { out.put("Origin", ORIGIN); out.put("Content-Type", "application/json"); }
        return out;
    }
    static String houseCookie() {
        // Off the main thread CookieManager may refuse; retry on the main looper and wait briefly.
        try { return CookieManager.getInstance().getCookie(ORIGIN + "/family/"); } catch (Throwable ready) {
            // On the main thread the posted task could not run until this call returned, so
            // waiting would only time out.
            if (Looper.myLooper() == Looper.getMainLooper()) return null;
            final String[] cookie = { null }; final CountDownLatch done = new CountDownLatch(1);
            new Handler(Looper.getMainLooper()).post(() -> {
                try { cookie[0] = CookieManager.getInstance().getCookie(ORIGIN + "/family/"); } catch (Throwable ignored) {} done.countDown();
            });
            // Waits at most 2 seconds and returns null if the main looper has not answered; an
            // interrupt is restored so the next check sees it.
            try { done.await(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            return cookie[0];
        }
    }
}
