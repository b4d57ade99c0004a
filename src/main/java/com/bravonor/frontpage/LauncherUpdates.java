/*
 * Checks a signed release manifest, downloads and verifies the launcher APK plus an optional
 * Briefing companion APK, and hands them to Android's PackageInstaller. A check runs on the single
 * WORKER thread, from automatic() or the panel, and is gated by ACTIVE. It fetches the manifest
 * and its signature through signedManifestFromRoots(), parses them as a Release, and saves the raw
 * text under "release". Installing re-reads that saved text with saved(), claims the OWNER record,
 * downloads and verifies every file, then stages companions first and the launcher last, with the
 * chain preferences telling continueChain() what comes next. Results return through
 * UpdateResultActivity actions that end in the session id and are matched by bound(). All state
 * lives in one SharedPreferences file named by CHANNEL, plus the static confirm, confirmFor and
 * panel fields.
 */
package com.bravonor.frontpage;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravonor.net.NetGate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LauncherUpdates {
    /**
     * INTERVAL is 86,400,000 ms (one day) and HOUR is 3,600,000 ms; every() picks HOUR in
     * automatic mode and INTERVAL otherwise.
     */
    static final long INTERVAL = 24L * 60L * 60L * 1000L, HOUR = 60L * 60L * 1000L;
    /**
     * SIX_H (21,600,000 ms) is both the minimum gap between silent self-installs and the age after
     * which a started self-update counts as lost; PARKED_MS (600,000 ms) is how long an owner with
     * a session stays held.
     */
    static final long SIX_H = 6L * HOUR, PARKED_MS = 10L * 60L * 1000L;
    /**
     * CHANNEL names the preferences file, the notification channel and the worker thread.
     * COMPANION followed by a session id is the result action for companion installs.
     */
    static final String CHANNEL = "launcher-updates", COMPANION = "launcher.update.companion.";
    /**
     * Base64 of an X.509-encoded EC public key; it is copied into publicKey, which
     * manifestSigned() decodes for every signature check.
     */
    static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEORt5t6s7gLH9ylakXFbCWG5LyUWSh4e0PtW4ZvGWHgVUk8wOXUEfbCdCXmtFJtFdasB9KB7U1j7w63qjZluQPg==";
    /**
     * Prefixed to the manifest bytes before verification, so a signature only matches when it was
     * made over this exact prefix plus the manifest.
     */
    static final String SIG_DOMAIN = "phone-update-manifest-v1\n";
    /**
     * Companion entries for MEALS are skipped when parsing, and version() asks MealsDoorActivity
     * for its installed version instead of the package manager.
     */
    static final String MEALS = "com.bravonor.meals", BRIEFING = "com.bravonor.briefing";
    /**
     * 32L << 20 is 33,554,432 bytes (32 MiB), the upper bound on a companion's declared size.
     */
    static final long COMPANION_MAX_APK = 32L << 20;
    // Switches the update mode to automatic once, the first time this build runs.
    static final String BY_ORDER = "mode_by_order_20261119";
    /**
     * commit() writes synchronously, so the flag is on disk before note() runs. Once the flag is
     * set, later calls return at once, which leaves any mode the user picks afterwards untouched.
     */
    static void byOrder(android.content.Context context) {
        SharedPreferences sp = prefs(context);
        if (sp.getBoolean(BY_ORDER, false)) return;
        sp.edit().putString("self_update_mode", "auto").putBoolean(BY_ORDER, true).commit();
        note(context, "finished", "mode_set_by_order");
    }
    // Shown when another install already holds the package installer.
    static final String BUSY = "An install is already in progress (Android's install screen may be open). Finish or cancel it there, then try again.";
    /**
     * DEVICE is both the required "device" value in the manifest and the path segment under each
     * root, for example root + "phone/manifest.json".
     */
    static final String ON_DEMAND = "on_demand", AUTO = "auto", DEVICE = "phone";
    static final String ROOT = "https://updates-primary.example/family/launcher-updates/v1/";
    static final String FALLBACK_ROOT = "https://updates-fallback.example/family/launcher-updates/v1/";
    /**
     * Order matters: signedManifestFromRoots() and saved() try the primary root first and the
     * fallback second.
     */
    static final String[] ROOTS = {ROOT, FALLBACK_ROOT};
    /**
     * Lowercase hex SHA-256 of the one signing certificate that both a downloaded APK and the
     * installed launcher must carry; it is compared with hex() output, which is also lowercase.
     */
    static final String SIGNER = "b65214bc0ba0027d4585a1208eee5d8dcf8bf1b736c635309ccd558fcb944786";
    /**
     * 96L << 20 is 100,663,296 bytes (96 MiB), the largest launcher APK size a manifest may
     * declare.
     */
    static final long MAX_APK = 96L << 20;
    /**
     * RESULT plus a session id, for example "launcher.update.result.57", is the action that
     * bound(Context, String, int) parses to match an install result.
     */
    static final String RESULT = "launcher.update.result.", REOFFER = "launcher.update.reoffer", NOTIFY = "android.permission.POST_NOTIFICATIONS";
    /**
     * NOTICE is reused as the notification id, the permission request code and the notification's
     * PendingIntent request code.
     */
    static final int NOTICE = 423;
    /**
     * download() always goes through the static net field, which defaults to http(); the limit is
     * the byte ceiling for the whole body.
     */
    interface Net { void get(String url, OutputStream output, long limit) throws Exception; }
    /**
     * A single daemon thread, so checks and installs run one after another and never keep the
     * process alive.
     */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, CHANNEL); t.setDaemon(true); return t; });
    /**
     * True while a check or install is queued or running on WORKER. Each starter takes it with
     * compareAndSet(false, true) and resets it in a finally block.
     */
    static final AtomicBoolean ACTIVE = new AtomicBoolean();
    /**
     * READ_MS is the per-read timeout and ATTEMPTS the total connection attempts. PAUSE_MS is the
     * base back-off, multiplied by the attempt number. WALL_MS (1,200,000 ms) bounds a whole
     * download.
     */
    static Net net = LauncherUpdates::http; static int READ_MS = 30000, ATTEMPTS = 6; static long PAUSE_MS = 2000L, WALL_MS = 20L * 60L * 1000L;
    // Preference key holding the install that currently owns the package installer:
    // who started it, its session id, the process id and when it was last stamped.
    static final String OWNER = "owner";
    /**
     * confirm and confirmFor hold Android's confirmation intent and its session id in memory only,
     * so a new process starts with none. panel is the update dialog that is currently shown, if
     * any.
     */
    static Intent confirm; static int confirmFor = -1; static AlertDialog panel;
    /**
     * The step that advances a multi-package install; it defaults to continueChain() and is a
     * static field so it can be swapped.
     */
    static Consumer<Context> NEXT = LauncherUpdates::continueChain;
    /**
     * Parses an APK file with its signing certificates; only signed() uses it.
     */
    static BiFunction<Context, File, PackageInfo> ARCHIVE = (c, f) ->
            c.getPackageManager().getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
    /**
     * The key manifestSigned() actually decodes; it starts as PUBLIC_KEY and is a mutable static.
     */
    static String publicKey = PUBLIC_KEY;

    /**
     * Marks a download that gave up after its attempts or deadline; failure() maps it to
     * "download_stopped".
     */
    static final class DownloadStopped extends IOException {
        DownloadStopped(Throwable cause) { super("Download stopped", cause); } }
    /**
     * An update manifest that has been parsed and checked, together with the root it came from and
     * the raw text kept for saving.
     */
    static final class Release {
        final String pkg; final long version, bytes; final String sha, name, url, raw, root; final Companion briefing;
        Release(String text, String pkg, long installed) throws Exception { this(text, pkg, installed, false); }
        Release(String text, String pkg, long installed, boolean current) throws Exception { this(text, pkg, installed, current, ROOT); }
        /**
         * With current true, a release equal to the installed version is accepted (companion-only
         * repair); with current false, it must be strictly newer. Any missing JSON field throws
         * JSONException before the range checks run.
         */
        Release(String text, String pkg, long installed, boolean current, String root) throws Exception {
            // Measured in UTF-8 bytes, so the cap matches the 32768-byte fetch limit used for the
            // manifest.
            if (text.getBytes(StandardCharsets.UTF_8).length > 32768) throw new IOException("Manifest too large");
            JSONObject j = new JSONObject(text);
            if (j.getInt("schema") != 1 || !DEVICE.equals(j.getString("device"))) throw new IOException("Wrong release channel");
            this.pkg = j.getString("package"); this.version = j.getLong("versionCode"); this.bytes = j.getLong("bytes");
            this.sha = j.getString("sha256"); this.name = j.getString("versionName"); this.url = j.getString("url");
            this.raw = text; this.root = root; this.briefing = companions(j, root);
            // The package must match the caller's, the version must fit in an int, the size must
            // be between 1024 bytes and MAX_APK, the hash must be 64 lowercase hex digits, and the
            // name must be 1 to 40 characters from a small set.
            if (!pkg.equals(this.pkg) || (current ? this.version < installed : this.version <= installed)
                    || this.version > Integer.MAX_VALUE || bytes < 1024 || bytes > MAX_APK
                    || !sha.matches("[0-9a-f]{64}") || !name.matches("[A-Za-z0-9 ._-]{1,40}"))
                throw new IOException("No valid newer release");
            // The URL must be rebuilt exactly from the fields. For version 57 and hash h it must
            // equal root + "phone/releases/57-h.apk", which also keeps it under knownSource().
            if (!url.equals(root + "phone/releases/" + version + "-" + sha + ".apk")) throw new IOException("Release source rejected");
        }
    }
    /**
     * A companion APK entry from the manifest; only the Briefing package is accepted.
     */
    static final class Companion {
        final String pkg, sha, name, url; final long version, bytes;
        Companion(JSONObject j) throws Exception { this(j, ROOT); }
        Companion(JSONObject j, String root) throws Exception {
            pkg = j.getString("package"); version = j.getLong("versionCode"); bytes = j.getLong("bytes");
            sha = j.getString("sha256"); name = j.getString("versionName"); url = j.getString("url");
            // Same shape as the release rules, with the smaller size cap. Because version must be
            // at least 1, an uninstalled companion (version 0) always counts as needed.
            if (!BRIEFING.equals(pkg) || version < 1 || version > Integer.MAX_VALUE || bytes < 1024
                    || bytes > COMPANION_MAX_APK || !sha.matches("[0-9a-f]{64}") || !name.matches("[A-Za-z0-9 ._-]{1,40}")
                    || !url.equals(root + "phone/releases/" + version + "-" + sha + ".apk"))
                throw new IOException("Companion rejected");
        }
        /**
         * version() returns 0 when the package is absent, so a companion that is not installed is
         * reported as needed.
         */
        boolean needed(Context c) { return version > version(c, pkg); }
        String label() { return "Briefing " + name; }
        String file() { return "briefing"; }
    }
    static Companion companions(JSONObject j) throws Exception { return companions(j, ROOT); }
    /**
     * Returns null when the manifest has no "companions" key. More than two entries is rejected,
     * MEALS entries are skipped, and a second non-Meals entry throws, so at most one Briefing
     * survives.
     */
    static Companion companions(JSONObject j, String root) throws Exception {
        if (!j.has("companions")) return null;
        JSONArray a = j.getJSONArray("companions");
        if (a.length() > 2) throw new IOException("Companions rejected");
        Companion briefing = null;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i); String pkg = o.optString("package");
            if (MEALS.equals(pkg)) continue;
            if (briefing != null) throw new IOException("Companion repeated");
            briefing = new Companion(o, root);
        }
        return briefing;
    }
    /**
     * Returns an empty list or a list holding just the Briefing companion.
     */
    static List<Companion> all(Release release) { List<Companion> out = new ArrayList<>(); if (release.briefing != null) out.add(release.briefing); return out; }
    /**
     * Keeps only the companions whose manifest version is above the installed one.
     */
    static List<Companion> needed(Context context, Release release) {
        List<Companion> out = new ArrayList<>(); for (Companion item : all(release)) if (item.needed(context)) out.add(item); return out;
    }
    /**
     * Joins labels as "A", "A and B" or "A, B and C"; for example, two items give "Briefing 3 and
     * X 2".
     */
    static String names(List<Companion> items) { StringBuilder out = new StringBuilder(); for (int i = 0; i < items.size(); i++) out.append(i == 0 ? "" : i == items.size() - 1 ? " and " : ", ").append(items.get(i).label()); return out.toString(); }
    /**
     * Any failure from the package manager, such as an unknown package, gives 0.
     */
    static long version(Context context, String pkg) {
        // Meals reports its installed version through its own door activity.
        if (MEALS.equals(pkg)) return MealsDoorActivity.installed(context);
        try { return context.getPackageManager().getPackageInfo(pkg, 0).getLongVersionCode(); }
        catch (Exception ignored) { return 0; }
    }
    // A saved manifest may have come from any configured root, so each is tried in order.
    private static Release saved(String text, String pkg, long installed, boolean current) throws Exception {
        // If every root fails, the exception from the last root is thrown.
        Exception last = null;
        for (String root : ROOTS) try { return new Release(text, pkg, installed, current, root); } catch (Exception e) { last = e; }
        throw last;
    }
    /**
     * One private preferences file holds every key used here: status, release, checked, owner,
     * chain keys, pending, audit and the self-update records.
     */
    static SharedPreferences prefs(Context context) { return context.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE); }
    /**
     * The launcher's own long version code; it throws if the package manager cannot report it.
     */
    static long installed(Context context) throws Exception { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode(); }
    static long every(Context context) {
        return AUTO.equals(mode(context)) ? HOUR : INTERVAL;
    }
    static void automatic(Context context) {
        // The application context is used because this work outlives the caller. A current time
        // earlier than the stored "checked" value (the clock went back) also triggers a check.
        Context app = context.getApplicationContext(); byOrder(app); long now = System.currentTimeMillis(), last = prefs(app).getLong("checked", 0);
        // compareAndSet keeps a second check from queuing while one is queued or running; the
        // finally block frees ACTIVE even when check() throws.
        if ((now < last || now - last >= every(app)) && ACTIVE.compareAndSet(false, true)) WORKER.execute(() -> {
            try { check(app, true); } finally { ACTIVE.set(false); }
        });
    }
    static String check(Context context) { return check(context, false); }
    /**
     * "checked" is stamped before the network work, so a failed check still waits a full interval
     * before automatic() tries again. The returned status is also saved under "status" for the
     * panel.
     */
    static String check(Context context, boolean launcherInitiated) {
        prefs(context).edit().putLong("checked", System.currentTimeMillis()).apply(); String status;
        try {
            SignedManifest signed = signedManifestFromRoots();
            String text = new String(signed.raw, StandardCharsets.UTF_8); JSONObject j = new JSONObject(text);
            Release offered = null;
            // This branch is taken when the manifest describes the launcher version already
            // installed, so only companions can be missing.
            if (j.getInt("schema") == 1 && DEVICE.equals(j.getString("device")) && context.getPackageName().equals(j.getString("package"))
                    && j.getLong("versionCode") == installed(context)) {
                // If the equal-version manifest fails validation, offered stays null and the
                // missing list is empty, which is reported as current.
                try { offered = new Release(text, context.getPackageName(), installed(context), true, signed.root); } catch (Exception ignored) {}
                List<Companion> missing = offered == null ? new ArrayList<>() : needed(context, offered);
                // Removing "release" makes offer() report that nothing is saved.
                if (missing.isEmpty()) { status = "Installed release is current."; prefs(context).edit().remove("release").apply(); }
                else {
                    prefs(context).edit().putString("release", offered.raw).apply();
                    status = names(missing) + " " + (missing.size() == 1 ? "is" : "are") + " available. Tap Install available update.";
                    // autoInstall() runs only for checks the launcher started itself and only in
                    // automatic mode.
                    if (launcherInitiated && AUTO.equals(mode(context)) && "installing".equals(autoInstall(context, offered)))
                        status = names(missing) + (missing.size() == 1 ? " is" : " are") + " updating by itself.";
                }
            } else {
                // A manifest that is not newer, or names another package, throws here and falls
                // through to the generic failure status.
                Release offer = new Release(text, context.getPackageName(), installed(context), false, signed.root);
                prefs(context).edit().putString("release", offer.raw).apply();
                // The wording depends on selfEnabled(), which decides whether stageInstall() asks
                // Android for a session that needs no user action.
                status = "Update " + offer.name + " is available." + (selfEnabled(context) ? " It installs without Android's confirm screen when you tap Install available update." : " Android confirmation is required.");
                // The result of autoInstall() is not used here; its reason is recorded through
                // note().
                if (launcherInitiated && AUTO.equals(mode(context))) autoInstall(context, offer);
            }
        } catch (ManifestRefused rejected) {
            // A signature refusal is recorded in "self_last" and in the audit log; other failures
            // are not.
            note(context, "refused", "manifest_signature");
            status = "Update check refused: the update list wasn't signed by Robin's key. Your installed pages keep working. Retry later.";
        } catch (Exception ignored) {
            status = "Update service unavailable or release rejected. Your installed pages keep working. Retry later."; }
        prefs(context).edit().putString("status", status).apply(); return status;
    }
    /**
     * Buffers the whole body in memory, so it is only used with small limits (32768 and 512
     * bytes).
     */
    static byte[] fetch(String url, int limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); download(url, output, limit); return output.toByteArray();
    }
    static void download(String url, OutputStream output, long limit) throws Exception {
        // Every download is checked against the known roots before any connection is opened.
        if (!knownSource(url)) throw new IOException("Source rejected");
        net.get(url, output, limit);
    }
    static boolean knownSource(String url) {
        // The URL must start with a root followed by "phone/"; other paths under a root are
        // refused.
        for (String root : ROOTS) if (url.startsWith(root + DEVICE + "/")) return true;
        return false;
    }
    /**
     * Streams url into output with retries and resume. expected is the Content-Length (-1 if
     * unknown), done counts bytes written, and last keeps the most recent error for
     * DownloadStopped.
     */
    static void http(String url, OutputStream output, long limit) throws Exception {
        long expected = -1, done = 0, deadline = SystemClock.elapsedRealtime() + WALL_MS; IOException last = null;
        // Retries go on while nothing has arrived yet or the total length is known (so a Range
        // resume can be checked). For example, a body with no length that breaks after some bytes
        // is not retried.
        for (int attempt = 0; attempt < ATTEMPTS && (attempt == 0 || done == 0 || expected >= 0); attempt++) {
            // Back-off grows linearly: 2 s before attempt 1, 4 s before attempt 2, up to 10 s
            // before attempt 5, which adds 30 s over six attempts.
            if (attempt > 0) Thread.sleep(PAUSE_MS * attempt);
            // NetGate.check runs before every attempt, including resumes.
            NetGate.check(url); HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so any 3xx status fails the 200 check. Identity encoding
            // keeps the byte count equal to Content-Length.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000);
            connection.setReadTimeout(READ_MS); connection.setRequestProperty("Accept-Encoding", "identity"); connection.setUseCaches(false);
            // Asks for the bytes that have not arrived yet; for example, after 1000 bytes it sends
            // "bytes=1000-".
            if (done > 0) connection.setRequestProperty("Range", "bytes=" + done + "-");
            try {
                // Failing to get a status line counts as a retryable drop rather than a refusal.
                int code; try { code = connection.getResponseCode(); } catch (IOException ex) { last = ex; continue; }
                // A fresh response must be 200 and no longer than limit. A resumed one must be 206
                // with the exact Content-Range; for done 1000 and expected 5000 that is "bytes
                // 1000-4999/5000".
                if (done == 0) { if (code != 200) throw new IOException("Update endpoint unavailable"); expected = connection.getContentLengthLong(); if (expected > limit) throw new IOException("Download too large"); }
                else if (code != 206 || !("bytes " + done + "-" + (expected - 1) + "/" + expected).equals(connection.getHeaderField("Content-Range"))) throw new IOException("Resume refused");
                // Failing to open the body stream is also treated as a retryable drop.
                InputStream stream; try { stream = connection.getInputStream(); } catch (IOException ex) { last = ex; continue; }
                boolean complete = false;
                try (InputStream input = stream) {
                    byte[] buffer = new byte[32768]; int count;
                    while (true) {
                        // A dropped read is retried with a Range request; bounds and write failures are not.
                        try { count = input.read(buffer); } catch (IOException ex) { last = ex; break; }
                        // End of stream with a known length that is short sets last and leaves
                        // complete false, so the loop resumes from done.
                        if (count == -1) { if (expected >= 0 && done != expected) last = new IOException("Transfer ended early"); else complete = true; break; }
                        // The limit and wall-clock deadline are checked before writing, so output
                        // never gets more than limit bytes. The deadline uses elapsedRealtime, so
                        // wall-clock changes do not affect it.
                        done += count; if (done > limit || SystemClock.elapsedRealtime() > deadline) throw new IOException("Download bounds exceeded"); output.write(buffer, 0, count);
                    }
                }
                // Only a fully received body returns; any other exit from the read loop moves on
                // to the next attempt.
                if (complete) return;
            } finally { connection.disconnect(); }
        }
        // Reached when attempts run out or the loop condition stops retries; the last drop becomes
        // the cause.
        throw new DownloadStopped(last);
    }
    /**
     * Walks the cause chain looking for out-of-space messages first. So a DownloadStopped whose
     * cause mentions ENOSPC reports "storage_full", not "download_stopped".
     */
    static String failure(Throwable error) { for (Throwable cur = error; cur != null; cur = cur.getCause()) { String m = String.valueOf(cur.getMessage()); if (m.contains("ENOSPC") || m.contains("No space left")) return "storage_full"; } return error instanceof DownloadStopped ? "download_stopped" : "rejected"; }
    /**
     * Any code other than the two known ones, including "rejected", gets the generic text.
     */
    static String failureText(String failure) {
        if ("download_stopped".equals(failure)) return "The download stopped before it finished (the connection was too slow or dropped). Nothing was installed. Tap Install available update to try again.";
        if ("storage_full".equals(failure)) return "There isn't enough free storage for the update. Nothing was installed. Free some space, then tap Install available update.";
        return "Update could not be verified or started. Installed pages and settings are unchanged. Retry later.";
    }
    /**
     * Two lowercase hex digits per byte; Locale.ROOT keeps the formatting the same in every
     * locale.
     */
    static String hex(byte[] bytes) { StringBuilder out = new StringBuilder(); for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item & 0xff)); return out.toString(); }
    /**
     * Streams the file in 32 KiB chunks, so large APKs are never loaded whole; returns lowercase
     * hex that can be compared with Release.sha.
     */
    static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768]; int count; while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        } return hex(digest.digest());
    }
    /**
     * The archive must name the release package and version and have exactly one signer whose
     * certificate hash equals SIGNER; a null PackageInfo (an unparsable archive) is rejected.
     */
    static void identity(PackageInfo info, Release release) throws Exception {
        if (info == null || !(release.pkg.equals(info.packageName) && info.getLongVersionCode() == release.version
                && info.signingInfo != null && !info.signingInfo.hasMultipleSigners()))
            throw new IOException("APK identity rejected");
        Signature[] signers = info.signingInfo.getApkContentsSigners();
        if (signers == null || signers.length != 1 || !SIGNER.equals(hex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()))))
            throw new IOException("APK signer rejected");
    }
    /**
     * Cheap checks come first: version still newer than installed, exact size and SHA-256. Then
     * the archive's identity, and finally the installed launcher must also carry SIGNER, so the
     * two certificates match.
     */
    static void verify(Context context, File file, Release release) throws Exception {
        PackageInfo update;
        if (release.version <= installed(context) || file.length() != release.bytes || !digest(file).equals(release.sha))
            throw new IOException("APK integrity or version rejected");
        update = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        identity(update, release);
        PackageInfo current = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (current.signingInfo == null || current.signingInfo.hasMultipleSigners()
                || !SIGNER.equals(hex(MessageDigest.getInstance("SHA-256").digest(current.signingInfo.getApkContentsSigners()[0].toByteArray()))))
            throw new IOException("Installed signer rejected");
    }
    /**
     * Reuses update.apk when it still verifies against this release. Otherwise it downloads into
     * pending.apk, fsyncs, verifies, and then replaces update.apk. The finally block removes
     * pending.apk on every path.
     */
    static File candidate(Context context, Release release) throws Exception {
        File dir = new File(context.getFilesDir(), "launcher-release"); if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Storage unavailable");
        File existing = new File(dir, "update.apk"), temporary = new File(dir, "pending.apk");
        if (existing.isFile()) { try { verify(context, existing, release); return existing; } catch (Exception ignored) {} }
        try { try (FileOutputStream output = new FileOutputStream(temporary)) { download(release.url, output, release.bytes); output.getFD().sync(); } verify(context, temporary, release); Files.move(temporary.toPath(), existing.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        finally { temporary.delete(); } return existing;
    }
    /**
     * Runs before each createSession, so a session left over from an earlier attempt cannot hold
     * the installer. Sessions that fail to abandon are skipped and not counted.
     */
    static int sweep(PackageInstaller installer) {
        // Abandon every session this package created earlier.
        int abandoned = 0;
        for (PackageInstaller.SessionInfo session : installer.getMySessions()) {
            try { installer.abandonSession(session.getSessionId()); abandoned++; }
            catch (RuntimeException ignored) {}
        }
        return abandoned;
    }
    /**
     * Negative ids mean no session, and runtime errors from the installer are ignored.
     */
    static void abandon(Context context, int sessionId) {
        if (sessionId < 0) return;
        try { context.getPackageManager().getPackageInstaller().abandonSession(sessionId); }
        catch (RuntimeException ignored) {}
    }
    /**
     * A missing or unparsable record both read as no owner.
     */
    static JSONObject owner(Context c) {
        try { String raw = prefs(c).getString(OWNER, null);
            if (raw == null) return null;
            return new JSONObject(raw); } catch (JSONException e) { return null; }
    }
    // An owner without a session is held only by this process and within the download budget;
    // an owner with a session is held while Android still knows the session and it is recent.
    static boolean held(Context c, JSONObject o) {
        // A negative age means the clock went back; such a record is not held and can be taken
        // over. Missing fields default to id -1 and time 0.
        int id = o.optInt("id", -1); long age = System.currentTimeMillis() - o.optLong("at_ms", 0);
        if (age < 0) return false;
        // For example, an owner stamped 25 minutes ago by this same process is still held, because
        // the limit is WALL_MS plus PARKED_MS, which is 30 minutes.
        if (id < 0) return o.optInt("pid", -1) == android.os.Process.myPid() && age < WALL_MS + PARKED_MS;
        return c.getPackageManager().getPackageInstaller().getSessionInfo(id) != null && age < PARKED_MS;
    }
    // Returns the name of the install still holding ownership, or null after taking it for `who`.
    static synchronized String claim(Context c, String who) {
        JSONObject current = owner(c);
        if (current != null && held(c, current)) return current.optString("who", "install");
        try { prefs(c).edit().putString(OWNER, new JSONObject().put("who", who).put("id", -1)
                .put("pid", android.os.Process.myPid()).put("at_ms", System.currentTimeMillis()).toString()).commit(); }
        catch (JSONException ignored) {}
        confirm = null; confirmFor = -1;
        audit(c, c.getPackageName(), -1L, "owner", who); return null;
    }
    /**
     * Adds the session id to the existing owner and restamps the time, which restarts the
     * PARKED_MS window. It does nothing when no owner is recorded.
     */
    static synchronized void own(Context c, int id) {
        JSONObject current = owner(c); if (current == null) return;
        try { prefs(c).edit().putString(OWNER, current.put("id", id).put("at_ms", System.currentTimeMillis()).toString()).commit(); }
        catch (JSONException ignored) {}
    }
    /**
     * Clears both the saved owner and the in-memory confirm intent; an audit row is written only
     * when an owner was actually recorded.
     */
    static synchronized void release(Context c) {
        if (prefs(c).contains(OWNER)) { prefs(c).edit().remove(OWNER).commit(); audit(c, c.getPackageName(), -1L, "owner", "released"); }
        confirm = null; confirmFor = -1;
    }
    // Remember Android's confirmation intent for this session so reopen() can bring it forward.
    static synchronized void parked(Context c, int id, Intent target) { confirm = target; confirmFor = id; own(c, id); }
    /**
     * The intent is picked under the lock but started outside it. It is used only when it belongs
     * to the session the current owner holds, and it is copied with NEW_TASK because c need not be
     * an activity.
     */
    static boolean reopen(Context c) {
        Intent target; synchronized (LauncherUpdates.class) {
            JSONObject current = owner(c); target = confirm != null && current != null
                    && current.optInt("id", -1) == confirmFor ? confirm : null; }
        if (target == null) return false;
        try { c.startActivity(new Intent(target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true; }
        catch (RuntimeException ignored) { return false; }
    }
    /**
     * True only when an owner exists, holds exactly this non-negative session id, and was claimed
     * under one of the allowed names.
     */
    static synchronized boolean bound(Context c, int id, String... allowed) {
        JSONObject current = owner(c); if (current == null || id < 0 || current.optInt("id", -1) != id) return false;
        String who = current.optString("who"); for (String candidate : allowed) if (candidate.equals(who)) return true; return false;
    }
    // A result belongs to us only if its action carries the session id that the current owner staged.
    static boolean bound(Context c, String action, int id) {
        // The action must be a known prefix followed by 1 to 10 digits; for example,
        // "launcher.update.result.57" with id 57 passes, and a 10-digit value past int range fails
        // parseInt and returns false.
        if (action == null) return false;
        String digits = action.startsWith(RESULT) ? action.substring(RESULT.length())
                : action.startsWith(COMPANION) ? action.substring(COMPANION.length()) : null;
        if (digits == null || !digits.matches("[0-9]{1,10}")) return false;
        int parsed; try { parsed = Integer.parseInt(digits); } catch (NumberFormatException e) { return false; }
        if (parsed != id) return false;
        // Only installs claimed by the panel or by the automatic path count as ours.
        return bound(c, id, "panel", "auto");
    }
    /**
     * Re-verifies the file right before staging. When self-install is on, the start is recorded
     * first, so selfResult() has a "started" state to finish.
     */
    static int stageInstall(Context context, File candidate, Release release) throws Exception {
        verify(context, candidate, release); boolean selfInstall = selfEnabled(context);
        if (selfInstall) selfStarted(context, release); return session(context, candidate, release.bytes, selfInstall);
    }
    static int session(Context context, File candidate, long bytes) throws Exception { return session(context, candidate, bytes, false); }
    /**
     * Full install for the launcher's own package. Silent asks Android to skip the confirm screen;
     * Android may still require one.
     */
    static PackageInstaller.SessionParams launcherParams(Context context, long bytes, boolean silent) {
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName()); params.setSize(bytes);
        params.setRequireUserAction(silent ? PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                : PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        return params;
    }
    /**
     * Sweeps old sessions, creates one, records its id as the owner's, streams the APK into it as
     * base.apk, fsyncs and commits. If anything before the commit throws, the session is abandoned
     * so it cannot block the next attempt.
     */
    static int session(Context context, File candidate, long bytes, boolean silent) throws Exception {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller(); PackageInstaller.SessionParams params = launcherParams(context, bytes, silent);
        sweep(installer);
        int id = installer.createSession(params); own(context, id); boolean committed = false;
        try {
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream input = new FileInputStream(candidate); OutputStream output = session.openWrite("base.apk", 0, bytes)) {
                    byte[] buffer = new byte[32768]; int count; while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count); session.fsync(output);
                }
                // The session id is in the action, so each session gets its own PendingIntent and
                // bound() can match the result.
                Intent result = new Intent(context, UpdateResultActivity.class).setAction(RESULT + id);
                session.commit(resultIntent(context, id, result).getIntentSender()); committed = true;
            }
            return id;
        } finally { if (!committed) installer.abandonSession(id); }
    }
    static void install(Context context, Release release) throws Exception { install(context, release, false); }
    /**
     * Downloads and verifies every needed file before staging anything, so a failed download
     * leaves nothing half-installed. The first companion is staged before the launcher, because
     * installing the launcher replaces this process.
     */
    static void install(Context context, Release release, boolean auto) throws Exception {
        boolean launcher = release.version > installed(context); List<Companion> needed = needed(context, release);
        File apk = launcher ? candidate(context, release) : null; List<File> files = new ArrayList<>();
        for (Companion companion : needed) files.add(companion(context, companion));
        // pending() is called only when a launcher download exists, so the notice and awaiting()
        // refer to update.apk.
        if (launcher) pending(context, release); StringBuilder names = new StringBuilder();
        // Lists the companions after the first as comma-separated packages for continueChain();
        // needed [A, B, C] gives "B,C", since A is staged now.
        for (int i = 1; i < needed.size(); i++) names.append(i == 1 ? "" : ",").append(needed.get(i).pkg);
        // "chain" is true when more steps follow the first companion. "chain-label" keeps the
        // first word of its label, for example "Briefing" from "Briefing 3".
        prefs(context).edit().putBoolean("chain", !needed.isEmpty() && (launcher || needed.size() > 1))
                .putString("chain-next", names.toString()).putBoolean("chain-launcher", launcher).putString("chain-label", needed.isEmpty() ? "" : needed.get(0).label().split(" ")[0]).putBoolean("chain-auto", auto).commit();
        if (!needed.isEmpty()) companionSession(context, files.get(0), needed.get(0));
        else if (launcher) stageInstall(context, apk, release);
    }
    /**
     * Uses the same cache-then-download pattern as candidate(), but keyed by file(). A cached file
     * is reused only when its size and hash match, and a Briefing file must also pass signed().
     */
    static File companion(Context context, Companion release) throws Exception {
        File dir = new File(context.getFilesDir(), "launcher-release"); if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Storage unavailable");
        File existing = new File(dir, release.file() + ".apk"), temporary = new File(dir, release.file() + ".pending"); if (existing.isFile() && existing.length() == release.bytes && digest(existing).equals(release.sha)) { if (BRIEFING.equals(release.pkg)) signed(context, existing, release); return existing; }
        try { try (FileOutputStream output = new FileOutputStream(temporary)) { download(release.url, output, release.bytes); output.getFD().sync(); }
            if (temporary.length() != release.bytes || !digest(temporary).equals(release.sha)) throw new IOException("Companion integrity rejected");
            // Parsing without signing data is only a package and version check here. A null parse
            // passes this line, but signed() rejects it for Briefing.
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(temporary.getAbsolutePath(), 0); if (info != null && (!release.pkg.equals(info.packageName) || info.getLongVersionCode() != release.version)) throw new IOException("Companion identity rejected");
            if (BRIEFING.equals(release.pkg)) signed(context, temporary, release);
            Files.move(temporary.toPath(), existing.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally { temporary.delete(); } return existing;
    }
    // The companion APK must carry the expected package, version and the family's single signer.
    static void signed(Context context, File file, Companion release) throws Exception {
        PackageInfo info = ARCHIVE.apply(context, file);
        if (info == null || !release.pkg.equals(info.packageName) || info.getLongVersionCode() != release.version || info.signingInfo == null || info.signingInfo.hasMultipleSigners()) throw new IOException("Companion identity rejected");
        Signature[] signers = info.signingInfo.getApkContentsSigners();
        if (signers == null || signers.length != 1 || !SIGNER.equals(hex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray())))) throw new IOException("Companion signer rejected");
    }
    /**
     * Companions are always installed with Android's confirmation required, even when the launcher
     * itself self-installs.
     */
    static PackageInstaller.SessionParams companionParams(Companion release) {
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(release.pkg); params.setSize(release.bytes); params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        return params;
    }
    /**
     * The "started" note is written before the session, so companionResult() can find which
     * package and version the result belongs to. The rest mirrors session(), with the COMPANION
     * action prefix.
     */
    static int companionSession(Context context, File candidate, Companion release) throws Exception {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller(); PackageInstaller.SessionParams params = companionParams(release);
        companionNote(context, release.pkg, release.version, "started", "confirm");
        sweep(installer);
        int id = installer.createSession(params); own(context, id); boolean committed = false;
        try {
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream input = new FileInputStream(candidate); OutputStream output = session.openWrite("base.apk", 0, release.bytes)) {
                    byte[] buffer = new byte[32768]; int count; while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count); session.fsync(output);
                }
                Intent result = new Intent(context, UpdateResultActivity.class).setAction(COMPANION + id);
                session.commit(resultIntent(context, id, result).getIntentSender()); committed = true;
            }
            return id;
        } finally { if (!committed) installer.abandonSession(id); }
    }
    /**
     * Passes installed 0 with current true, so any saved manifest parses. Each companion adds a
     * sentence saying whether it is installed; any failure, including no saved manifest, gives an
     * empty string.
     */
    static String mealsState(Context context) {
        try {
            List<Companion> companions = all(saved(prefs(context).getString("release", ""), context.getPackageName(), 0, true));
            StringBuilder note = new StringBuilder();
            for (Companion release : companions) {
                String label = release.label().split(" ")[0];
                note.append(version(context, release.pkg) >= release.version
                    ? " " + release.label() + " is installed too."
                    : " " + release.label() + " is NOT installed yet: tap Install available update to finish " + label + ".");
            }
            return note.toString();
        } catch (Exception ignored) { return ""; }
    }
    static void continueChain(Context context) {
        // Re-reads the saved manifest against the current version, so a missing or unparsable
        // manifest lands in the catch, which releases ownership.
        try { String remaining = prefs(context).getString("chain-next", ""); Release release = saved(prefs(context).getString("release", ""), context.getPackageName(), installed(context), true);
            // Takes the first package from "chain-next" and finds the matching companion in the
            // manifest; a package no longer listed leaves companion null.
            if (!remaining.isEmpty()) { String next = remaining.split(",")[0]; Companion companion = null;
                for (Companion item : all(release)) if (item.pkg.equals(next)) companion = item;
                // Drops the first entry, so "B,C" becomes "C" and "C" becomes empty.
                remaining = remaining.contains(",") ? remaining.substring(remaining.indexOf(",") + 1) : ""; boolean more = prefs(context).getBoolean("chain-launcher", false);
                prefs(context).edit().putBoolean("chain", more || !remaining.isEmpty()).putString("chain-next", remaining).putString("chain-label", companion == null ? "" : companion.label().split(" ")[0]).commit();
                // Stages the companion only if it is still needed. Otherwise it releases ownership
                // when nothing is left, or recurses to the next entry; the recursion ends because
                // the list shrinks each time.
                if (companion != null && companion.needed(context)) companionSession(context, companion(context, companion), companion); else if (remaining.isEmpty() && !more) release(context); else continueChain(context); return; }
            // After the companions, the launcher is staged only if the manifest is still newer
            // than the installed version; otherwise ownership is released.
            prefs(context).edit().remove("chain-launcher").commit(); if (release.version > installed(context)) stageInstall(context, candidate(context, release), release); else release(context);
        } catch (Exception ignored) { release(context); prefs(context).edit().putString("status", "The launcher update could not start. Open Launcher updates and tap Install available update again." + mealsState(context)).apply(); }
    }
    static void show(Activity activity) { show(activity, false); }
    /**
     * Builds the panel. With offerNow set it goes straight to the install offer and skips the
     * notification-permission request.
     */
    static void show(final Activity activity, boolean offerNow) {
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(28, 20, 28, 16);
        final TextView status = new TextView(activity); status.setText("One launcher contains Front, Home and Work. Theme checks run about every six hours when Android permits; code checks run at most once daily while the launcher is used.\n\nInstalling code needs your approval in Android. If Android requests permission to install from this launcher, you decide whether to allow it. No permission is requested on launch.\n\n" + prefs(activity).getString("status", "No update check yet.")); layout.addView(status);
        Button check = new Button(activity); check.setText("Check for update"); layout.addView(check);
        Button install = new Button(activity); install.setText("Install available update"); layout.addView(install);
        Button selfButton = new Button(activity); selfButton.setText("Launcher installs its own updates: " + (selfEnabled(activity) ? "On" : "Off")); layout.addView(selfButton);
        Button modeButton = new Button(activity); modeButton.setText("Update mode: " + (AUTO.equals(mode(activity)) ? "automatic" : "on demand")); layout.addView(modeButton);
        final TextView selfStatus = new TextView(activity); selfStatus.setText(selfSummary(activity)); layout.addView(selfStatus);
        // The self-install switch is saved at once with commit(); the summary is refreshed so it
        // shows the new setting.
        selfButton.setOnClickListener(v -> { setSelfEnabled(activity, !selfEnabled(activity)); selfButton.setText("Launcher installs its own updates: " + (selfEnabled(activity) ? "On" : "Off")); selfStatus.setText(selfSummary(activity)); });
        Runnable refreshModePanel = () -> { modeButton.setText("Update mode: " + (AUTO.equals(mode(activity)) ? "automatic" : "on demand")); selfStatus.setText(selfSummary(activity)); };
        modeButton.setOnClickListener(v -> {
            // Turning automatic off happens at once; turning it on goes through the confirmAuto()
            // dialog first.
            if (AUTO.equals(mode(activity))) { setMode(activity, ON_DEMAND); refreshModePanel.run(); }
            else confirmAuto(activity, () -> { setMode(activity, AUTO); refreshModePanel.run(); });
        });
        // A tap while a check or install is active is ignored. The result is posted to the UI
        // thread and dropped if the activity has been destroyed.
        check.setOnClickListener(v -> { if (!ACTIVE.compareAndSet(false, true)) return; status.setText("Checking release service…"); Context worker = activity.getApplicationContext(); WORKER.execute(() -> { try { String result = check(worker); activity.runOnUiThread(() -> { if (!activity.isDestroyed()) status.setText(result); }); } finally { ACTIVE.set(false); } }); });
        install.setOnClickListener(v -> offer(activity, status, false));
        // panel is kept so foreground() can tell whether it is showing and "Not now" can close it.
        panel = GlassSurface.dialog(new AlertDialog.Builder(activity).setTitle("Launcher updates").setView(layout).setPositiveButton("Close", null).show());
        // Cleared only when the dismissed dialog is still the stored one, so a newer panel is not
        // forgotten.
        panel.setOnDismissListener(dialog -> { if (panel == dialog) panel = null; });
        if (offerNow) { offer(activity, status, true); return; }
        // Ask for notification permission once, from the panel rather than on launch.
        if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(NOTIFY) != PackageManager.PERMISSION_GRANTED && !prefs(activity).getBoolean("notify-asked", false)) {
            prefs(activity).edit().putBoolean("notify-asked", true).apply();
            activity.requestPermissions(new String[]{NOTIFY}, NOTICE);
        }
    }
    /**
     * Offers whatever the saved manifest still needs; reoffer adds a "Not now" button that
     * dismisses this version.
     */
    static void offer(final Activity activity, final TextView status, final boolean reoffer) {
        Release manifest; long installed;
        // current is true, so an equal-version manifest with a missing companion is still offered.
        try { installed = installed(activity); manifest = saved(prefs(activity).getString("release", ""), activity.getPackageName(), installed, true);
            // Nothing newer and no companion missing is treated as having nothing saved.
            if (manifest.version == installed && needed(activity, manifest).isEmpty()) throw new IOException("nothing to install"); }
        catch (Exception ignored) { status.setText("No valid newer release is saved. Check for updates first."); return; }
        // repair means only companions will be installed; deferred names them for the dialog text.
        final Release release = manifest; final List<Companion> needed = needed(activity, release); boolean repair = release.version <= installed; String deferred = names(needed);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
            .setTitle((repair ? "Install " + deferred : needed.isEmpty() ? "Install launcher " + release.name : "Install launcher " + release.name + " and " + deferred) + "?")
            .setMessage((selfEnabled(activity) ? "The launcher installs without Android's confirm screen" + (needed.isEmpty() ? "." : "; Android still asks you to confirm " + deferred + ".") : "Android will ask you to confirm the installation.") + " Meals updates separately, from its own link. Your current app and saved choices remain if you cancel. The release service must be activated before new downloads are available.");
        dialog.setNegativeButton("Cancel", null).setPositiveButton("Continue", (ignored, button) -> {
            // Without the install-source permission, the offer only explains the setting and
            // stops.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                // The install-source permission is the user's choice; only point them to the setting.
                GlassSurface.dialog(new AlertDialog.Builder(activity)
                    .setTitle("Allow this update source?")
                    .setMessage("Android requires your explicit permission for this launcher to request app updates. Open its setting, choose whether to allow it, then return and tap Install available update. You can leave it disabled.")
                    .setNegativeButton("Cancel", null).setPositiveButton("Open Android setting", (alert, which) -> {
                        try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName()))); }
                        catch (ActivityNotFoundException ignoredSetting) { status.setText("Android install-source settings are unavailable on this device."); }
                    }).show());
                return;
            }
            final Context worker = activity.getApplicationContext();
            // If another install owns the installer, its parked confirm screen is brought forward
            // when possible; otherwise the user sees BUSY.
            if (claim(worker, "panel") != null) {
                // Bring Android's confirm screen forward if it was swept away.
                if (!reopen(activity)) status.setText(BUSY);
                return;
            }
            // Ownership is claimed before ACTIVE is taken, so when a check is running the claim
            // must be given back here.
            if (!ACTIVE.compareAndSet(false, true)) {
                // A check is running; give up ownership so a later tap can try again.
                release(worker);
                status.setText("An update check is running. Give it a moment, then tap Install available update again.");
                return;
            }
            status.setText("Downloading and verifying signed update… On a slow connection this can take a few minutes.");
            WORKER.execute(() -> {
                try {
                    // On success ownership stays held; it is passed on through the installer
                    // result and continueChain().
                    install(worker, release);
                    activity.runOnUiThread(() -> {
                        if (!activity.isDestroyed()) status.setText("Update handed to Android. Installation is not yet confirmed; any confirm screen is Android's.");
                    });
                } catch (Exception error) {
                    // Any failure before hand-off frees ownership so the next tap can claim it.
                    release(worker);
                    String failure = failure(error);
                    note(worker, "failed", failure);
                    activity.runOnUiThread(() -> { if (!activity.isDestroyed()) status.setText(failureText(failure)); });
                } finally { ACTIVE.set(false); }
            });
        });
        // "Not now" records the dismissal, which silences the notice and foreground() for this
        // version, and also closes the panel.
        if (reoffer) dialog.setNeutralButton("Not now", (alert, which) -> { dismiss(activity, release.version); AlertDialog open = panel; if (open != null) open.dismiss(); });
        GlassSurface.dialog(dialog.show());
    }
    /**
     * Clearing "dismissed" makes a fresh download announced again even if an earlier version was
     * dismissed.
     */
    static void pending(Context context, Release release) {
        prefs(context).edit().putLong("pending", release.version).remove("dismissed").commit(); notice(context, release);
    }
    // A downloaded update stays announced until it is installed, dismissed, or its APK is gone.
    static Release awaiting(Context context) {
        // 0 means no downloaded launcher is waiting.
        SharedPreferences p = prefs(context); long version = p.getLong("pending", 0);
        if (version == 0) return null;
        // Once the installed version reaches the pending one, the pending state, file and
        // notification are cleared.
        try { long installed = installed(context); if (installed >= version) { clearPending(context); return null; }
            Release release = saved(p.getString("release", ""), context.getPackageName(), installed, false);
            // Announced only when the saved manifest is for that same version, this version was
            // not dismissed, and update.apk still has exactly the expected size.
            if (release.version == version && p.getLong("dismissed", 0) != version
                && new File(new File(context.getFilesDir(), "launcher-release"), "update.apk").length() == release.bytes) return release;
        } catch (Exception ignored) {}
        return null;
    }
    /**
     * Distinguishes a bad or missing signature from network or parse failures, so check() can
     * report it separately.
     */
    static final class ManifestRefused extends IOException { ManifestRefused() { super("manifest signature"); } }
    /**
     * Carries the verified manifest bytes together with the root that served them, so release URLs
     * are checked against that root.
     */
    static final class SignedManifest { final byte[] raw; final String root;
        SignedManifest(byte[] r, String o) { raw = r; root = o; } }
    static byte[] signedManifest() throws Exception { return signedManifestFromRoots().raw; }
    static SignedManifest signedManifestFromRoots() throws Exception {
        // Tries each root in order and returns the first manifest whose signature verifies. If any
        // root refused the signature, a refusal is thrown even when a later root failed for
        // another reason.
        Exception last = null; boolean rejected = false;
        for (String root : ROOTS) try {
            // The manifest is limited to 32768 bytes and the signature to 512 bytes.
            byte[] raw = fetch(root + DEVICE + "/manifest.json", 32768); byte[] signature;
            // A missing or unreadable signature counts as a refusal.
            try { signature = fetch(root + DEVICE + "/manifest.json.sig", 512); }
            catch (Exception ignored) { throw new ManifestRefused(); }
            // The signature is checked over the exact fetched bytes before anything parses them as
            // JSON.
            if (!manifestSigned(raw, signature)) throw new ManifestRefused();
            return new SignedManifest(raw, root);
        } catch (ManifestRefused failure) { last = failure; rejected = true; }
        catch (Exception failure) { last = failure; }
        // With no refusal, the last network or other error is thrown.
        if (rejected) throw new ManifestRefused(); throw last;
    }
    // The signature is base64, optionally followed by one newline, over SIG_DOMAIN then the manifest bytes.
    static boolean manifestSigned(byte[] manifest, byte[] blob) {
        try {
            String text = new String(blob, StandardCharsets.US_ASCII);
            if (text.endsWith("\n")) text = text.substring(0, text.length() - 1);
            // Only one trailing newline is dropped. An empty text, a text over 200 characters or
            // any character outside the base64 set fails before any crypto runs.
            if (text.isEmpty() || text.length() > 200 || !text.matches("[A-Za-z0-9+/=]+")) return false;
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA"); verifier.initVerify(key); verifier.update(SIG_DOMAIN.getBytes(StandardCharsets.US_ASCII)); verifier.update(manifest);
            // Any exception, including a bad key or malformed DER, gives false rather than an
            // error.
            return verifier.verify(Base64.decode(text, Base64.DEFAULT));
        } catch (Exception ignored) { return false; }
    }
    /**
     * Defaults to on when never set.
     */
    static boolean selfEnabled(Context c) { return prefs(c).getBoolean("self_update_enabled", true); }
    static void setSelfEnabled(Context c, boolean value) { prefs(c).edit().putBoolean("self_update_enabled", value).commit(); }
    static String mode(Context c) {
        // Any stored value other than "auto", including a missing one, reads as on-demand.
        return AUTO.equals(prefs(c).getString("self_update_mode", ON_DEMAND)) ? AUTO : ON_DEMAND;
    }
    static void setMode(Context c, String value) {
        prefs(c).edit().putString("self_update_mode", AUTO.equals(value) ? AUTO : ON_DEMAND).commit();
        note(c, "finished", "mode_set");
    }
    static PendingIntent resultIntent(Context c, int id, Intent intent) {
        // The session id is the request code, so each session has its own PendingIntent.
        // FLAG_MUTABLE lets the installer add its status extras, and from API 34 the creator also
        // allows the result activity to start from the background.
        if (Build.VERSION.SDK_INT >= 34) return PendingIntent.getActivity(c, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE,
            ActivityOptions.makeBasic().setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle());
        return PendingIntent.getActivity(c, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
    static AlertDialog confirmAuto(Activity a, Runnable then) {
        return GlassSurface.dialog(new AlertDialog.Builder(a)
            .setTitle("Turn on automatic updates?")
            .setMessage("Future launcher updates will install automatically without asking, until automatic is turned off.")
            .setPositiveButton("Turn on", (d, w) -> then.run()).setNegativeButton("Cancel", null).show());
    }
    /**
     * Each gate that stops the install is recorded through note() and its reason returned;
     * "installing" means a session was staged.
     */
    static String autoInstall(Context c, Release genuine) {
        if (!selfEnabled(c)) { note(c, "skipped", "switch_off"); return "switch_off"; }
        List<Companion> needed = needed(c, genuine);
        if (!needed.isEmpty()) { note(c, "skipped", "companion_needs_confirm"); return "companion_needs_confirm"; }
        long now = System.currentTimeMillis(); long last = prefs(c).getLong("self_started_ms", 0);
        // A stored start time in the future (the clock went back) is reset to now, which then
        // counts as a start just now.
        if (last > now) { prefs(c).edit().putLong("self_started_ms", now).commit(); last = now; }
        // For example, a start 5 hours ago gives now - last of 18,000,000 ms, below SIX_H, so this
        // run is skipped.
        if (last != 0 && now - last < SIX_H) { note(c, "skipped", "rate_6h"); return "rate_6h"; }
        // Never start while another install holds the package installer.
        if (claim(c, "auto") != null) { note(c, "skipped", "install_in_progress"); return "install_in_progress"; }
        // Downloads and verifies the APK, announces it, then stages it; stageInstall() records the
        // start time when self-install is on.
        try { if (needed.isEmpty()) { File apk = candidate(c, genuine); pending(c, genuine); stageInstall(c, apk, genuine); }
            else { install(c, genuine, true); prefs(c).edit().putLong("self_started_ms", System.currentTimeMillis()).commit(); }
            return "installing";
        } catch (Exception ignored) { release(c); note(c, "failed", "apk_rejected"); return "apk_rejected"; }
    }
    static void selfStarted(Context c, Release genuine) {
        // from stays -1 if the installed version cannot be read.
        long at = System.currentTimeMillis(); long from = -1; try { from = installed(c); } catch (Exception ignored) {}
        try { prefs(c).edit().putLong("self_started_ms", at).putString("self_update", new JSONObject()
            .put("state", "started").put("from", from).put("to", genuine.version).put("mode", mode(c)).put("at_ms", at).toString()).commit(); }
        catch (JSONException ignored) {}
        note(c, "started", "installing");
    }
    /**
     * Keeps only the latest result in "self_last" and appends the same event to the audit log.
     */
    static void note(Context c, String result, String reason) {
        try { prefs(c).edit().putString("self_last", new JSONObject().put("result", result).put("why", reason)
            .put("at_ms", System.currentTimeMillis()).toString()).commit(); audit(c, c.getPackageName(), -1L, result, reason); }
        catch (JSONException ignored) {}
    }
    static void audit(Context c, String pkg, long code, String result, String reason) {
        // An unparsable audit log throws JSONException and the row is dropped.
        try { JSONArray rows = new JSONArray(prefs(c).getString("audit", "[]"));
            rows.put(new JSONObject().put("pkg", pkg).put("to", code).put("result", result).put("why", reason).put("mode", mode(c))
                .put("at_ms", System.currentTimeMillis()));
            // Keeps at most 40 rows by removing from the front, so the oldest go first.
            while (rows.length() > 40) rows.remove(0); prefs(c).edit().putString("audit", rows.toString()).commit(); }
        catch (JSONException ignored) {}
    }
    static void companionNote(Context c, String pkg, long code, String result, String reason) {
        // "companion_last" is what companionResult() later reads to learn which package a result
        // is for.
        try { prefs(c).edit().putString("companion_last", new JSONObject().put("pkg", pkg).put("to", code)
            .put("result", result).put("why", reason).put("at_ms", System.currentTimeMillis()).toString()).commit(); }
        catch (JSONException ignored) {}
        audit(c, pkg, code, result, reason);
    }
    static void companionResult(Context c, int status, boolean rejected) {
        // Without a recorded companion package the result is ignored.
        try { JSONObject companion = new JSONObject(prefs(c).getString("companion_last", "{}")); String pkg = companion.optString("pkg");
            long code = companion.optLong("to", -1); if (pkg.isEmpty()) return;
            // On success the cached APK for that package is deleted. A pending user action is
            // logged as failed when rejected is set, and otherwise as waiting for confirmation.
            if (status == PackageInstaller.STATUS_SUCCESS) { companionNote(c, pkg, code, "finished", "installed"); new File(new File(c.getFilesDir(), "launcher-release"), MEALS.equals(pkg) ? "meals.apk" : "briefing.apk").delete(); }
            else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) companionNote(c, pkg, code, rejected ? "failed" : "confirm", rejected ? "confirm_needed_in_background" : "user_action_needed");
            else companionNote(c, pkg, code, "failed", "install_status_" + Math.abs(status));
        } catch (JSONException ignored) {}
    }
    static void selfResult(Context c, int status) {
        // Only a self-update in the "started" state is updated, so repeated or unrelated results
        // do nothing.
        try { JSONObject j = new JSONObject(prefs(c).getString("self_update", "{}"));
            if (!"started".equals(j.optString("state"))) return;
            if (status == PackageInstaller.STATUS_SUCCESS) { prefs(c).edit().putString("self_update", j.put("state", "finished").toString()).commit(); note(c, "finished", "installed"); }
            else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) note(c, "confirm", "user_action_needed");
            else { prefs(c).edit().putString("self_update", j.put("state", "failed").toString()).commit(); note(c, "failed", "install_status_" + Math.abs(status)); }
        } catch (JSONException ignored) {}
    }
    /**
     * Reads the self-update record and settles a "started" one by checking the installed version
     * or the six-hour limit; a corrupt record reads as empty.
     */
    static JSONObject selfState(Context c) {
        JSONObject state; try { state = new JSONObject(prefs(c).getString("self_update", "{}")); } catch (JSONException e) { state = new JSONObject(); }
        if ("started".equals(state.optString("state"))) {
            // A started self-update finishes once its version is installed, or is lost after six hours.
            long installedVersion = -1;
            try { installedVersion = installed(c); } catch (Exception ignored) {}
            // A missing "to" defaults to Long.MAX_VALUE, so the version test can never mark such a
            // record finished.
            try { if (installedVersion >= state.optLong("to", Long.MAX_VALUE)) { prefs(c).edit().putString("self_update", state.put("state", "finished").toString()).commit(); note(c, "finished", "installed"); }
                else if (System.currentTimeMillis() - state.optLong("at_ms", 0) > SIX_H) { prefs(c).edit().putString("self_update", state.put("state", "failed").toString()).commit(); note(c, "failed", "lost"); }
            } catch (JSONException ignored) {}
        }
        return state;
    }
    static String selfSummary(Context c) {
        // Combines the switch, the mode, the settled self-update state, the last reason and the
        // last companion event into one line.
        JSONObject state = selfState(c); String lastRaw = prefs(c).getString("self_last", null), reason = "";
        try { if (lastRaw != null) reason = new JSONObject(lastRaw).optString("why"); } catch (JSONException ignored) {}
        String companion = "";
        try { JSONObject item = new JSONObject(prefs(c).getString("companion_last", "{}")); if (item.has("pkg")) companion = " " + (MEALS.equals(item.optString("pkg")) ? "Meals" : "Briefing") + ": " + item.optString("result") + " (to " + item.optLong("to") + "), " + item.optString("why") + "."; }
        catch (JSONException ignored) {}
        return "Self-update: " + (selfEnabled(c) ? "on" : "off") + ", " + (AUTO.equals(mode(c)) ? "automatic" : "on demand") + ". Last: "
            + state.optString("state", "none") + (state.has("to") ? " (to " + state.optLong("to") + ")" : "") + (reason.isEmpty() ? "" : ", " + reason) + "." + companion;
    }
    static void clearPending(Context context) {
        // The cached launcher APK is deleted too, so awaiting() cannot announce it again.
        prefs(context).edit().remove("pending").remove("notified").remove("dismissed").commit();
        new File(new File(context.getFilesDir(), "launcher-release"), "update.apk").delete();
        context.getSystemService(NotificationManager.class).cancel(NOTICE);
    }
    static void dismiss(Context context, long version) {
        // Records which version was dismissed; a newer pending() clears this record.
        prefs(context).edit().putLong("dismissed", version).commit(); context.getSystemService(NotificationManager.class).cancel(NOTICE);
    }
    static void foreground(Activity activity) {
        // Shows the offer when the launcher comes to the front and a downloaded update is still
        // waiting.
        Release release = awaiting(activity); if (release == null) return;
        notice(activity, release);
        // No offer while a check or install is active, and none while the panel is already
        // showing.
        if (ACTIVE.get()) return;
        AlertDialog open = panel;
        if (open == null || !open.isShowing()) show(activity, true);
    }
    static void notice(Context context, Release release) {
        // Each version is notified at most once, and on API 33 and later only with the
        // notification permission.
        if (prefs(context).getLong("notified", 0) == release.version || (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(NOTIFY) != PackageManager.PERMISSION_GRANTED)) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class); manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Launcher updates", NotificationManager.IMPORTANCE_DEFAULT));
        // Opens FullscreenDashboard with the REOFFER action; FLAG_IMMUTABLE keeps the intent
        // fixed.
        PendingIntent intent = PendingIntent.getActivity(context, NOTICE, new Intent(context, FullscreenDashboard.class).setAction(REOFFER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTICE, new Notification.Builder(context, CHANNEL).setSmallIcon(context.getApplicationInfo().icon).setContentTitle("Launcher update downloaded").setContentText("Tap to install " + release.name).setContentIntent(intent).setAutoCancel(true).build());
        // "notified" is written only after the notification is posted.
        prefs(context).edit().putLong("notified", release.version).commit();
    }
}
