/*
 * Runs one background sync cycle against the house.example Feed API and keeps the results in a
 * FeedStore. run() hands cycle() to a single daemon worker thread; cycle() sends queued taps, then
 * pending checks, then fetches state, controls, truck, kinni and daily data through the current
 * Transport, and the main looper receives the Result through Listener. Requests go through a
 * Transport, by default https(), which attaches the WebView cookie. Static helpers read and write
 * the cached copies for callers that hold only a Context.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bravonor.net.NetGate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class FeedSync {
    public static final String ORIGIN = "https://house.example";
    static final int TIMEOUT_MS = 4500;
    static final int LIMIT = 2 * 1024 * 1024;
    static Transport DEFAULT = FeedSync::https;

    // True when DEFAULT has been replaced by a transport defined outside this class.
    public static boolean hasTestTransport() {
        Transport transport = DEFAULT;
        return transport != null && !transport.getClass().getName().startsWith(FeedSync.class.getName());
    }
    /**
     * Sends through whatever DEFAULT currently holds, so a replaced transport also takes effect
     * here.
     */
    public static Reply sendDefault(String method, String path, String body) throws IOException {
        return DEFAULT.send(method, path, body);
    }

    public static JSONObject cachedDaily(Context context) {
        return new FeedStore(context).daily();
    }

    /**
     * Returns 0 whenever the file is missing or unreadable, its JSON does not parse, or fetched_at
     * is absent.
     */
    public static long cachedDailyAt(Context context) {
        try {
            return new JSONObject(new FeedStore(context).read("daily.json")).optLong("fetched_at", 0);
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static JSONObject cachedState(Context context) {
        return new FeedStore(context).rawState();
    }

    /**
     * Any failure while saving is swallowed, so callers get no signal that the cache was left
     * unchanged.
     */
    public static void saveCachedDaily(Context context, String body, long fetchedAt) {
        try {
            new FeedStore(context).saveDaily(body, fetchedAt);
        } catch (Exception ignored) {}
    }

    public static void saveCachedState(Context context, String body, long fetchedAt) {
        try {
            new FeedStore(context).saveState(body, fetchedAt);
        } catch (Exception ignored) {}
    }

    /**
     * syncing(count) is posted only when at least one tap is queued; done(result) follows each
     * finished cycle.
     */
    interface Listener {
        void syncing(int count);
        void done(Result result);
    }

    interface Transport {
        Reply send(String method, String path, String body) throws IOException;
    }

    public static final class Reply {
        public final int code;
        public final String body;

        public Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * status stays 0 when cycle() threw a RuntimeException, is 1 on success, 2 on an I/O failure,
     * and 3 or 4 come from failure() or from a state body that does not parse.
     */
    static final class Result {
        int status;
        long at;
        String state;
        String kinni;
        boolean daily;
    }

    final FeedStore store;
    final Listener listener;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread makes cycles run one at a time; the daemon flag keeps it from holding the
     * process open.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "feed-sync");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Copied once at construction, so a later change to DEFAULT does not reach an instance that
     * already exists.
     */
    Transport transport = DEFAULT;
    boolean running;
    boolean again;

    FeedSync(FeedStore store, Listener listener) {
        this.store = store;
        this.listener = listener;
    }

    /**
     * A call made while a cycle is in flight only sets again, so any number of such calls
     * collapses into one follow-up cycle. For example, three calls during one cycle give exactly
     * one more cycle after done().
     */
    void run() {
        if (running) {
            again = true;
            return;
        }
        running = true;
        try {
            worker.execute(() -> {
                Result result;
                try {
                    result = cycle();
                } catch (RuntimeException ignored) {
                    result = new Result();
                }
                Result finished = result;
                // The flags are cleared and the listener is called on the main looper, and run()
                // is re-entered from there.
                main.post(() -> {
                    running = false;
                    listener.done(finished);
                    if (again) {
                        again = false;
                        run();
                    }
                });
            });
        } catch (RejectedExecutionException ignored) {
            running = false;
        }
    }

    void stop() {
        worker.shutdownNow();
    }

    /**
     * Each stage runs only if the one before it did not return early. Queued taps come first, so a
     * tap that cannot be delivered keeps the state from being fetched.
     */
    Result cycle() {
        Result back = new Result();
        List<FeedStore.Tap> taps = store.unsent();
        if (!taps.isEmpty()) {
            int total = taps.size();
            main.post(() -> listener.syncing(total));
        }
        for (FeedStore.Tap tap : taps) {
            Reply reply;
            try {
                reply = transport.send("POST", "/feed/api/tap", new JSONObject()
                        .put("topic_id", tap.topic)
                        .put("delivery_id", tap.delivery)
                        .put("choice", tap.choice)
                        .put("tap_id", tap.id)
                        .toString());
            } catch (IOException | org.json.JSONException ignored) {
                back.status = 2;
                return back;
            }
            // A tap counts as sent only when the server returns 200 and the body holds ok:true. A
            // 400 or 404 drops the tap for good. Any other code stops the cycle with the tap still
            // queued.
            if (reply.code == 200 && ok(reply.body)) {
                store.sent(tap.id);
            } else if (reply.code == 400 || reply.code == 404) {
                store.drop(tap.id);
            } else {
                back.status = failure(reply.code);
                return back;
            }
        }
        for (Map.Entry<String, Boolean> check : store.pendingChecks().entrySet()) {
            Reply reply;
            try {
                reply = transport.send("POST", "/feed/api/kinni-controls/check", new JSONObject()
                        .put("item", check.getKey())
                        .put("done", check.getValue())
                        .toString());
            } catch (IOException | org.json.JSONException ignored) {
                back.status = 2;
                return back;
            }
            // A 200 reply carries fresh controls, so it is saved before the check is marked done;
            // a failed save still marks it. A 409 or 400 also clears the check. Any other code
            // leaves the remaining checks for later, but the cycle goes on to fetch state.
            if (reply.code == 200) {
                try {
                    store.saveControls(reply.body, System.currentTimeMillis());
                } catch (IOException | org.json.JSONException ignored) {}
                store.checked(check.getKey(), check.getValue());
            } else if (reply.code == 409 || reply.code == 400) {
                store.checked(check.getKey(), check.getValue());
            } else break;
        }
        Reply reply;
        try {
            reply = transport.send("GET", "/feed/api/state", null);
        } catch (IOException ignored) {
            back.status = 2;
            return back;
        }
        if (reply.code != 200) {
            back.status = failure(reply.code);
            return back;
        }
        try {
            JSONObject state = new JSONObject(reply.body);
            // A body must have both briefings and news objects before it is saved; otherwise the
            // catch below reports status 3.
            if (state.optJSONObject("briefings") == null || state.optJSONObject("news") == null) {
                throw new org.json.JSONException("not a Feed state");
            }
            // From here on, back.state is set, so a later JSON or I/O failure ends the block but
            // the cycle still reports status 1.
            back.at = System.currentTimeMillis();
            store.saveState(reply.body, back.at);
            back.state = reply.body;
            Reply controls = transport.send("GET", "/feed/api/kinni-controls", null);
            if (controls.code == 200) {
                JSONObject body = new JSONObject(controls.body);
                store.saveControls(controls.body, back.at);
                JSONObject truck = body.optJSONObject("truck");
                // The truck image is fetched only when the controls name a sha256 that differs
                // from the stored one.
                if (truck != null && !truck.optString("sha256").equals(store.truckSha())) {
                    Reply truckReply = transport.send("GET", "/feed/api/kinni-controls/truck", null);
                    if (truckReply.code == 200) {
                        JSONObject truckBody = new JSONObject(truckReply.body);
                        store.saveTruck(android.util.Base64.decode(truckBody.getString("jpeg_b64"), android.util.Base64.DEFAULT),
                                truckBody.getString("sha256"));
                    }
                }
            }
            // kinni is fetched separately only when the state does not embed it; parsing the body
            // first keeps malformed JSON out of the store.
            if (state.optJSONObject("kinni") == null) {
                Reply kinni = transport.send("GET", "/feed/api/kinni", null);
                if (kinni.code == 200) {
                    new JSONObject(kinni.body);
                    store.saveKinni(kinni.body, back.at);
                    back.kinni = kinni.body;
                }
            }
            // This is reached only when no earlier step in the try threw, so a failed controls,
            // truck or kinni request also skips the daily fetch.
            daily(store, transport, back);
        } catch (org.json.JSONException ignored) {
            if (back.state == null) {
                back.status = 3;
                return back;
            }
        } catch (IOException ignored) {
            if (back.state == null) {
                back.status = 2;
                return back;
            }
        }
        back.status = 1;
        return back;
    }

    /**
     * Swallows every failure, so it never changes status. back.daily becomes true only when the
     * reply is 200 and its body holds ok:true.
     */
    static void daily(FeedStore store, Transport transport, Result back) {
        try {
            Reply reply = transport.send("GET", "/colony/api/daily", null);
            if (reply.code == 200 && new JSONObject(reply.body).optBoolean("ok")) {
                store.saveDaily(reply.body, back.at);
                back.daily = true;
            }
        } catch (IOException | org.json.JSONException | RuntimeException ignored) {}
    }

    /**
     * A body that does not parse, or lacks ok, gives false.
     */
    static boolean ok(String body) {
        try {
            return new JSONObject(body).optBoolean("ok");
        } catch (org.json.JSONException ignored) {
            return false;
        }
    }

    static String cookie() {
        return cookie("https://house.example/feed/");
    }

    /**
     * If the CookieManager cannot be reached here, the lookup is retried on the main looper with a
     * wait of up to 2 seconds. On the main thread it returns null at once, because waiting would
     * block the very looper the posted task needs.
     */
    public static String cookie(String url) {
        try {
            android.webkit.CookieManager manager = android.webkit.CookieManager.getInstance();
            return manager.getCookie(url);
        } catch (Throwable ignored) {
            if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) return null;
            String[] value = new String[1];
            java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                try {
                    value[0] = android.webkit.CookieManager.getInstance().getCookie(url);
                } catch (Throwable ignoredInner) {
                } finally {
                    latch.countDown();
                }
            });
            try {
                latch.await(2, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException ignoredWait) {
                Thread.currentThread().interrupt();
            }
            // Stays null if the main thread did not finish within the timeout or its lookup
            // failed.
            return value[0];
        }
    }

    /**
     * Tries the four paths in order and returns the first non-empty cookie string, or null if none
     * has one.
     */
    public static String houseCookie() {
        String[] urls = {
                "https://house.example/",
                "https://house.example/colony/",
                "https://house.example/feed/",
                "https://house.example/family/"
        };
        for (String url : urls) {
            String value = cookie(url);
            if (value != null && !value.isEmpty()) return value;
        }
        return null;
    }

    /**
     * The LinkedHashMap keeps the headers in insertion order. Content-Type and Origin are added
     * only for requests that carry a JSON body.
     */
    static Map<String, String> headers(boolean json, String cookie) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/json");
        if (cookie != null && !cookie.isEmpty()) headers.put("Cookie", cookie);
        if (json) {
            headers.put("Content-Type", "application/json");
            headers.put("Origin", ORIGIN);
        }
        return headers;
    }

    /**
     * The address is passed to NetGate.check before any connection is opened. Redirects are not
     * followed, so a 3xx comes back as its own code and failure() maps it to status 4.
     */
    static Reply https(String method, String path, String body) throws IOException {
        NetGate.check(ORIGIN + path);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers(body != null, cookie()).entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            }
            int code = connection.getResponseCode();
            // For codes of 400 and above the error stream is read, and a missing stream gives an
            // empty body.
            try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (in == null) return new Reply(code, "");
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[8192];
                    for (int read; (read = in.read(chunk)) != -1; ) {
                        // Stops at LIMIT (2,097,152 bytes). For example, with 2,093,000 bytes
                        // already read, a full 8,192-byte chunk would reach 2,101,192 and throws.
                        if (out.size() + read > LIMIT) throw new IOException("Feed answer too large");
                        out.write(chunk, 0, read);
                    }
                    return new Reply(code, out.toString(StandardCharsets.UTF_8.name()));
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Maps 401 and any 3xx code to 4 and every other code to 3. For example, 302 gives 4 and 500
     * gives 3.
     */
    static int failure(int code) {
        return code == 401 || code >= 300 && code < 400 ? 4 : 3;
    }

}
