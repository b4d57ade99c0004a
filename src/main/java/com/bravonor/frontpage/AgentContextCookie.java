/*
 * Checks the single context cookie that an agent response sets and copies it into the WebView
 * cookie store, confirming the write before returning. capture() accepts only one exact form: a
 * fixed name, 32 bytes in canonical unpadded URL-safe Base64, and exactly the four required
 * attributes. acknowledge() runs on a worker thread and posts the write to the main looper, then
 * waits on a latch while polling the requester. A one-permit semaphore allows one acknowledgement
 * at a time.
 */
package com.bravonor.frontpage;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.bravonor.remote.Attempt;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class AgentContextCookie {
    static final String NAME = "__Host-fhq_agent_ctx";
    static final String ORIGIN = "https://agents.family.example";
    /**
     * One permit, taken with tryAcquire, so a second acknowledgement fails at once instead of
     * queueing; each path in the posted task returns it through the release runnable.
     */
    private static final Semaphore WRITER = new Semaphore(1);

    /**
     * When context is false, any Set-Cookie header is an error and null is returned; when true,
     * exactly one Set-Cookie value must be present. Set-Cookie2 is always rejected.
     */
    static String capture(Map<String, List<String>> headers, boolean context) throws IOException {
        String found = null;
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if ("Set-Cookie2".equalsIgnoreCase(entry.getKey())) throw invalid();
            if (!"Set-Cookie".equalsIgnoreCase(entry.getKey())) continue;
            for (String value : entry.getValue()) {
                if (found != null || !context) throw invalid();
                found = value;
            }
        }
        if (!context) return null;
        if (found == null || found.length() > 256) throw invalid();
        // The -1 limit keeps trailing empty parts, so a trailing semicolon yields an empty
        // attribute that matches no flag.
        String[] parts = found.split(";", -1);
        if (parts.length != 5
                || !parts[0].matches(NAME + "=[A-Za-z0-9_-]{43}")) throw invalid();
        String encoded = parts[0].substring(NAME.length() + 1);
        String normalized = Base64.getUrlEncoder().withoutPadding().encodeToString(
                Base64.getUrlDecoder().decode(encoded));
        if (!normalized.equals(encoded)) throw invalid();
        Set<String> flags = new HashSet<>(Arrays.asList(
                "secure", "httponly", "samesite=strict", "path=/"));
        // Each of the four attributes must remove a distinct flag, compared trimmed and
        // case-insensitively, so duplicates or extras fail.
        for (int i = 1; i < parts.length; ++i)
            if (!flags.remove(parts[i].trim().toLowerCase(Locale.ROOT))) throw invalid();
        return parts[0];
    }

    static void acknowledge(Attempt requester, String session, String value) throws IOException {
        // The method blocks until main-thread work finishes, so calling it on the main thread
        // would wait on itself.
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IOException("worker thread required");
        requester.check();
        if (!WRITER.tryAcquire()) throw new IOException("prior proof cookie acknowledgement pending");
        CountDownLatch written = new CountDownLatch(1);
        AtomicBoolean acknowledged = new AtomicBoolean(false);
        Runnable release = () -> {
            WRITER.release();
            written.countDown();
        };
        if (!new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // Re-checked on the main thread because the requester or session may have changed
                // between posting and running; sessionCookie failures land in the outer catch.
                if (!requester.live() || !session.equals(AgentOwnerExchange.sessionCookie("https://agents.family.example/family/"))) {
                    release.run();
                    return;
                }
                CookieManager cookies = CookieManager.getInstance();
                cookies.setCookie(ORIGIN, value + "; Secure; HttpOnly; SameSite=Strict; Path=/",
                        result -> {
                            try {
                                int stored = 0;
                                // The jar must hold exactly one cookie with this name, equal to
                                // value; a differing entry returns early with acknowledged still
                                // false, and the finally still releases.
                                String jar = cookies.getCookie("https://agents.family.example/family/");
                                if (jar != null) {
                                    for (String cookie : jar.split(";")) {
                                        String item = cookie.trim();
                                        if (!item.startsWith(NAME + "=")) continue;
                                        if (!item.equals(value)) return;
                                        ++stored;
                                    }
                                }
                                acknowledged.set(Boolean.TRUE.equals(result) && stored == 1
                                        && requester.live()
                                        && session.equals(AgentOwnerExchange.sessionCookie("https://agents.family.example/family/")));
                            } catch (IOException | RuntimeException ignored) {
                                acknowledged.set(false);
                            } finally {
                                release.run();
                            }
                        });
            } catch (IOException | RuntimeException ignored) {
                release.run();
            }
        })) {
            // Posting fails when the main looper is quitting, so the permit is returned here.
            release.run();
            throw invalid();
        }
        try {
            // Waits in slices of requester.timeout(100) milliseconds and checks the requester
            // between slices, so a cancelled requester ends the wait through check().
            while (!written.await(requester.timeout(100), TimeUnit.MILLISECONDS)) {
                requester.check();
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("cookie acknowledgement interrupted");
        }
        requester.check();
        if (!acknowledged.get()) throw invalid();
    }

    private static IOException invalid() {
        return new IOException("invalid agent context cookie");
    }
}
