/*
 * Drives a TV remotely through a house relay over HTTPS: it asks the TV to report its screen,
 * sends key, launch and text presses, and turns the replies into a status line, screen text, a
 * picture and the focused control's box. Every request goes through the Wire interface, so
 * HttpsWire is the only part that opens connections, and Clock supplies the waits. A press or a
 * look posts to the press route under a fresh request id, then polls the report route until an
 * entry carries that id; a look then fetches the frame for the same id. Zoom adds pinch,
 * double-tap and drag zoom to an ImageView, and the activity itself only forwards to
 * BoxRemoteActivity.
 */
package com.bravonor.frontpage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.bravonor.net.NetGate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TvEyesActivity extends Activity {
    static final String ORIGIN = "https://harbor-relay.example";
    static final String BASE = "/family/api/eyes";
    static final String HOME_PKG = "com.harbor.hometv";
    /**
     * Byte caps handed to Wire.send as readLimit: 256 KiB (262144 bytes) for JSON answers and 300
     * KiB (307200) for a frame; HttpsWire throws once an answer passes its cap.
     */
    static final int JSON_LIMIT = 256 * 1024;
    static final int FRAME_LIMIT = 300 * 1024;
    // The TV's real screen size: boxes in the model are coordinates on THIS.
    static final int SCREEN_W = 1920, SCREEN_H = 1080;
    /**
     * The only keys keyBody accepts; each is written into the JSON body unescaped, so the list
     * must hold plain words.
     */
    static final List<String> KEYS =
            List.of("up", "down", "left", "right", "center", "back");

    /** Injectable HTTP transport. */
    interface Wire {
        /**
         * Returns the status, body and headers of one call; readLimit caps the body size, and
         * HttpsWire throws on routes that allowed() rejects.
         */
        Reply send(String method, String path, String jsonBody,
                   int readLimit) throws Exception;
    }

    /**
     * One HTTP answer: status code, raw body bytes, and the first value of each response header.
     */
    static final class Reply {
        final int code;
        final byte[] bytes;
        final Map<String, String> headers;
        Reply(int code, byte[] bytes, Map<String, String> headers) {
            this.code = code; this.bytes = bytes; this.headers = headers;
        }
        /**
         * Case-insensitive header lookup that returns an empty string rather than null when the
         * header is absent, so callers can test with isEmpty.
         */
        String header(String name) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                if (h.getKey() != null && h.getKey().equalsIgnoreCase(name)) {
                    return h.getValue();
                }
            }
            return "";
        }
        /**
         * Decodes the body as UTF-8 JSON; throws when the body is not a JSON object, for example
         * when it is empty.
         */
        JSONObject json() throws Exception {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        }
    }

    /**
     * The result shown for one look: a status line (empty when all went well), the screen text,
     * the frame's received-at header, and the image bytes or null.
     */
    static final class Look {
        final String status, text, at;
        final byte[] image;
        String focus = null;    // exact label of the focused button, when the TV said so
        int[] focusB = null;    // its {left, top, right, bottom} on the TV screen
        final boolean canEnroll; // signed in but not an admin: enrollment can be offered
        Look(String status, String text, String at, byte[] image) {
            this(status, text, at, image, false);
        }
        Look(String status, String text, String at, byte[] image,
             boolean canEnroll) {
            this.status = status; this.text = text; this.at = at;
            this.image = image; this.canEnroll = canEnroll;
        }
        /**
         * Sets the focus fields on this same object and returns it, so it can be chained onto a
         * constructor.
         */
        Look with(String focus, int[] box) {
            this.focus = focus; this.focusB = box; return this;
        }
    }

    /** Sends a press, waits for the TV to confirm it, then takes a fresh look. */
    static Look pressThenLook(Wire wire, Clock clock, String body,
                              String id, String historyId)
            throws Exception {
        // Each rejected press returns at once with only a status line; no look is taken, so text
        // and image stay empty.
        Reply p = wire.send("POST", BASE + "/press", body, JSON_LIMIT);
        if (p.code == 409) {
            return new Look("The TV is busy with the last press. Wait a moment.",
                    "", "", null);
        }
        if (p.code == 429) {
            return new Look("Too fast - wait a second between taps.",
                    "", "", null);
        }
        if (p.code == 403) {
            return new Look("This phone isn't allowed to press yet: it isn't an Eyes admin.",
                    "", "", null);
        }
        // Any other non-200, or a 200 whose JSON lacks ok:true, counts as refused; json() may
        // throw here if the body is not JSON.
        if (p.code != 200 || !p.json().optBoolean("ok")) {
            return new Look("The house refused the press (HTTP " + p.code + ").",
                    "", "", null);
        }
        // Null after 40 polls without a matching entry; r is then never read, because msg is
        // non-empty and short-circuits the Home check below.
        JSONObject r = wait(wire, clock, id);
        String msg = r == null ? "The TV didn't confirm the press within 20 seconds."
                : pressWhy(r.optString("why"));
        // A Home press only counts when the home app ended up in front.
        if (msg.isEmpty() && body.equals(homeBody(id))
                && !HOME_PKG.equals(r.optString("front_after"))) {
            msg = "Harbor Home TV didn't come to the front.";
        }
        // Give the TV a moment to settle before looking again.
        clock.sleep(1100);
        // The look posts its own see request under historyId and waits for the report entry with
        // that id.
        Look l = look(wire, clock, historyId);
        // A press error comes first and the look's status is appended after a space, e.g. the
        // no-text-field sentence followed by the text-only note.
        String status = msg.isEmpty() ? l.status
                : msg + (l.status.isEmpty() ? "" : " " + l.status);
        // Rebuilt so the combined status replaces the look's, keeping its text, time, image,
        // enroll flag and focus.
        return new Look(status, l.text, l.at, l.image, l.canEnroll)
                .with(l.focus, l.focusB);
    }

    /** The press's own outcome, in plain words. Only errors speak. */
    static String pressWhy(String why) {
        // An empty string means success, so callers test msg.isEmpty(); unknown codes are shown
        // raw after "The TV answered:".
        switch (why) {
            case "pressed":
                return "";
            case "refused_password":
                return "That's a password field - TV Eyes never types into it.";
            case "locked_purchase":
                return "That's a buy, rent or subscribe button - purchases are locked.";
            case "locked_installer":
                return "That screen is locked (installer) - only Home and Back work there.";
            case "locked_settings":
                return "That screen is locked (Settings) - only Home and Back work there.";
            case "locked_store":
                return "That screen is locked (Play Store) - only Home and Back work there.";
            case "not_found":
                return "There's no text field selected on the TV.";
            case "front_changed":
                return "The TV screen changed before the press - look at the new picture and try again.";
            case "helper_too_old":
                return "The TV's Eyes helper needs the 1.4 update accepted on the TV.";
            default:
                return "The TV answered: " + why;
        }
    }

    /**
     * Polls the report route up to 40 times, sleeping 500 ms before each, so at least 20 seconds
     * pass before giving up with null. Non-200 answers and reports without a presses array are
     * skipped, and the first entry whose request_id equals id is returned.
     */
    static JSONObject wait(Wire wire, Clock c, String id) throws Exception {
        for (int i = 0; i < 40; i++) {
            c.sleep(500);
            Reply r = wire.send("GET", BASE + "/report", null, JSON_LIMIT);
            if (r.code != 200) continue;
            JSONArray presses = r.json().optJSONArray("presses");
            if (presses == null) continue;
            for (int k = 0; k < presses.length(); k++) {
                JSONObject p = presses.optJSONObject(k);
                if (p != null && id.equals(p.optString("request_id"))) return p;
            }
        }
        return null;
    }

    interface Clock { void sleep(long ms) throws InterruptedException; }

    /**
     * 16 random bytes become 32 lowercase hex characters, the exact shape allowed() demands in the
     * see-frame query.
     */
    static String newId() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder();
        // %02x on a byte yields two digits even for negative values, e.g. (byte) -1 becomes ff.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /**
     * The id is spliced in unescaped, so it must be a hex id such as newId returns.
     */
    static String seeBody(String id) {
        return "{\"request_id\":\"" + id + "\",\"kind\":\"see\",\"frame\":true}";
    }

    /**
     * pressThenLook compares a press body against this exact string to recognise a Home press.
     */
    static String homeBody(String id) {
        return "{\"request_id\":\"" + id + "\",\"kind\":\"launch\",\"pkg\":\"" + HOME_PKG + "\"}";
    }

    /**
     * Rejects any key outside KEYS before it is spliced into the JSON text.
     */
    static String keyBody(String id, String key) {
        if (!KEYS.contains(key)) {
            throw new IllegalArgumentException("Not a TV Eyes key");
        }
        return "{\"request_id\":\"" + id + "\",\"kind\":\"key\",\"key\":\"" + key + "\"}";
    }

    /**
     * Built with JSONObject because text is free input whose quotes and backslashes need JSON
     * escaping.
     */
    static String textBody(String id, String text, boolean submit)
            throws JSONException {
        return new JSONObject().put("request_id", id).put("kind", "set_text")
                .put("text", text).put("submit", submit).toString();
    }

    /**
     * Maps a look report's why code to a status line; both read outcomes are silent, and look adds
     * its own note when the picture is missing.
     */
    static String why(String why) {
        switch (why) {
            case "read":
            case "read_no_frame":
                return "";
            case "helper_off":
            case "helper_not_enabled":
                return "The TV's Eyes helper is switched off.";
            case "helper_too_old":
                return "The TV's Eyes helper needs the 1.4 update accepted on the TV.";
            default:
                return "The TV answered: " + why;
        }
    }

    /**
     * Checks sign-in and admin rights, posts a see request under id, waits for its report, then
     * fetches the frame only after a full read.
     */
    static Look look(Wire wire, Clock clock, String id) throws Exception {
        Reply me = wire.send("GET", BASE + "/whoami", null, JSON_LIMIT);
        // Redirects count as signed out; HttpsWire does not follow them, so they arrive here as
        // 3xx codes.
        if (me.code == 401 || (me.code >= 300 && me.code < 400)) {
            return new Look("Sign in to the house on this phone first.",
                    "", "", null);
        }
        if (me.code != 200) {
            return new Look("The house relay isn't answering (HTTP " + me.code + "). Try again.",
                    "", "", null);
        }
        // Only this branch sets canEnroll, letting the caller offer enroll().
        if (!me.json().optBoolean("admin")) {
            return new Look("TV view needs this phone added as an admin.",
                    "", "", null, true);
        }
        Reply q = wire.send("POST", BASE + "/press", seeBody(id), JSON_LIMIT);
        if (q.code == 409) {
            return new Look("The TV is busy with another request. Try again in a few seconds.",
                    "", "", null);
        }
        if (q.code == 429) {
            return new Look("Too many requests just now. Wait a few seconds.",
                    "", "", null);
        }
        if (q.code != 200 || !q.json().optBoolean("ok")) {
            return new Look("The house refused the request (HTTP " + q.code + ").",
                    "", "", null);
        }
        JSONObject result = wait(wire, clock, id);
        if (result == null) {
            return new Look("The TV didn't answer within 20 seconds. Is it on?",
                    "", "", null);
        }
        String status = why(result.optString("why"));
        String text = screenText(result);
        // The picture is fetched only after a full read.
        Reply frame = null;
        if ("read".equals(result.optString("why"))) {
            frame = wire.send("GET",
                    BASE + "/see-frame?request_id=" + id, null, FRAME_LIMIT);
            // A failed frame fetch is dropped, leaving image null and at empty.
            if (frame.code != 200) frame = null;
        }
        byte[] image = frame == null ? null : frame.bytes;
        String at = frame == null ? ""
                : frame.header("X-Eyes-Received-At");
        if (!status.isEmpty()) {
            // The TV's own reason takes precedence.
        } else if (image == null) {
            status = "Text only: the TV sent no picture this time.";
        }
        JSONObject screen = result.optJSONObject("screen");
        JSONObject focused = null;
        // A rejected screen yields no focus, matching screenText, which quotes nothing from it.
        if (screen != null && !result.optBoolean("screen_rejected")) {
            // Uses the deduplicated list so a focus flag merged from a duplicate is still found;
            // the first flagged label wins.
            for (JSONObject l : dedupe(screen.optJSONArray("labels"))) {
                if (l.optBoolean("f")) { focused = l; break; }
            }
        }
        JSONArray fb = focused == null ? null : focused.optJSONArray("b");
        // A box is kept only with exactly four entries; non-numeric entries read as 0 through
        // optInt.
        int[] focusBox = fb != null && fb.length() == 4
                ? new int[] {fb.optInt(0), fb.optInt(1), fb.optInt(2), fb.optInt(3)}
                : null;
        return new Look(status, text, at,
                image).with(focused != null ? focused.optString("t") : null, focusBox);
    }

    /** The family-facing readout: the focused control by name, or an honest
     *  "nothing reported" - never a guess. */
    static String highlighted(Look look) {
        return look.focus == null || look.focus.isEmpty()
                ? "Highlighted: nothing reported by the TV"
                : "Highlighted: " + look.focus;
    }

    /** The frame box scaled from drawn-screen coordinates to the image's
     *  real pixels; null when the box is absent, degenerate, or off-screen. */
    static int[] frameBox(int[] b, int imageW, int imageH) {
        // Rejects boxes that leave the 1920x1080 screen or have zero or negative width or height.
        if (b == null || b.length != 4 || imageW <= 0 || imageH <= 0
                || b[0] < 0 || b[1] < 0 || b[2] > SCREEN_W || b[3] > SCREEN_H
                || b[2] <= b[0] || b[3] <= b[1]) return null;
        // Example: box {960, 540, 1200, 600} on a 1280x720 image gives sx = sy = 2/3 and {640,
        // 360, 800, 400}.
        float sx = (float) imageW / SCREEN_W;
        float sy = (float) imageH / SCREEN_H;
        return new int[] {Math.round(b[0] * sx), Math.round(b[1] * sy),
                Math.round(b[2] * sx), Math.round(b[3] * sy)};
    }

    /** An empty layout tagged "remote-front" with the remote's backdrop applied. */
    static android.widget.LinearLayout remoteFront(Activity activity) {
        android.widget.LinearLayout root =
                new android.widget.LinearLayout(activity);
        root.setTag("remote-front");
        RemoteFinish.backdrop(root);
        return root;
    }

    /**
     * Returns the frame unchanged when frameBox rejects the box; otherwise draws on a mutable ARGB
     * copy, leaving the input bitmap untouched.
     */
    static Bitmap withBox(Bitmap frame, int[] b) {
        int[] box = frameBox(b, frame.getWidth(), frame.getHeight());
        if (box == null) return frame;
        Bitmap out = frame.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        Paint halo = new Paint();
        halo.setStyle(Paint.Style.STROKE);
        // Stroke widths grow with frame width: at 1280 px the black halo is about 14.2 px and the
        // yellow line about 8.5 px, floored at 10 and 6.
        halo.setStrokeWidth(Math.max(10, frame.getWidth() / 90f));
        halo.setColor(0xFF000000);
        Paint stroke = new Paint();
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(Math.max(6, frame.getWidth() / 150f));
        stroke.setColor(0xFFFFD400);
        // The halo is drawn first and the narrower yellow stroke on top, leaving a black rim on
        // both sides of the yellow line.
        canvas.drawRect(box[0], box[1], box[2], box[3], halo);
        canvas.drawRect(box[0], box[1], box[2], box[3], stroke);
        return out;
    }

    /** Asks the relay to add this phone's sign-in as an Eyes admin and
     *  reports the outcome in plain words. */
    static String enroll(Wire wire) throws Exception {
        Reply me = wire.send("GET", BASE + "/whoami", null, JSON_LIMIT);
        // Any non-200 whoami, redirects included, is read as not signed in.
        if (me.code != 200) return "Sign in to the house on this phone first.";
        JSONObject body = me.json();
        if (body.optBoolean("admin")) {
            return "This phone is already allowed. Tap Refresh.";
        }
        String identity = body.optString("identity");
        // Only a 64-character lowercase hex identity is sent on to the enroll route.
        if (!identity.matches("[0-9a-f]{64}")) {
            return "The house didn't give this phone a sign-in to add.";
        }
        Reply e = wire.send("POST", BASE + "/enroll",
                new JSONObject().put("identity", identity).toString(), JSON_LIMIT);
        // Success needs both a 200 and admin:true in the reply; a 403 is read as the enrollment
        // window being closed.
        if (e.code == 200 && e.json().optBoolean("admin")) {
            return "This phone is now allowed. Tap Refresh.";
        }
        if (e.code == 403) {
            return "Not open: the crew has to open the 5-minute window on the Dell first.";
        }
        return "The house refused (HTTP " + e.code + ").";
    }

    /** The main-screen summary of a report: the title, then one line per
     *  label with the focused one marked; rejected screens are not quoted. */
    static String screenText(JSONObject result) {
        if (result.optBoolean("screen_rejected")) {
            return "(The screen text didn't pass the relay's check.)";
        }
        JSONObject screen = result.optJSONObject("screen");
        if (screen == null) return "";
        StringBuilder sb = new StringBuilder();
        String title = screen.optString("title");
        // A blank line separates the title from the labels.
        if (!title.isEmpty()) sb.append(title).append("\n\n");
        for (JSONObject label : dedupe(screen.optJSONArray("labels"))) {
            // The focused label gets a triangle marker, the rest a bullet; each label ends with a
            // newline.
            sb.append(label.optBoolean("f") ? "\u25b6 " : "\u2022 ")
                    .append(label.optString("t")).append('\n');
        }
        return sb.toString();
    }

    /**
     * Keeps labels in order, dropping any whose text equals an earlier kept label's and whose box
     * overlaps it. When a dropped duplicate was focused, the kept one is marked by writing f:true
     * into it, which changes the caller's JSON. Labels without a valid box never merge, because
     * overlap returns false.
     */
    static List<JSONObject> dedupe(JSONArray labels) {
        List<JSONObject> out = new ArrayList<>();
        if (labels == null) return out;
        for (int i = 0; i < labels.length(); i++) {
            JSONObject label = labels.optJSONObject(i);
            if (label == null) continue;
            JSONObject duplicate = null;
            for (JSONObject existing : out) {
                if (existing.optString("t").equals(label.optString("t"))
                        && overlap(existing.optJSONArray("b"), label.optJSONArray("b"))) {
                    duplicate = existing;
                    break;
                }
            }
            if (duplicate == null) {
                out.add(label);
            } else if (label.optBoolean("f")) {
                try { duplicate.put("f", true); } catch (JSONException ignored) {}
            }
        }
        return out;
    }

    /**
     * Strict comparisons on {left, top, right, bottom}: boxes that merely touch don't overlap,
     * e.g. {0,0,10,10} and {10,0,20,10} fail on 10 < 10.
     */
    static boolean overlap(JSONArray a, JSONArray b) {
        if (a == null || b == null || a.length() != 4 || b.length() != 4) {
            return false;
        }
        return a.optInt(0) < b.optInt(2) && b.optInt(0) < a.optInt(2)
                && a.optInt(1) < b.optInt(3) && b.optInt(1) < a.optInt(3);
    }

    static final class HttpsWire implements Wire {
        @Override
        public Reply send(
                String method, String path, String jsonBody, int readLimit)
                throws Exception {
            // The route check comes before NetGate.check and before any connection is opened.
            if (!allowed(method, path)) {
                throw new IOException("Not a TV Eyes route");
            }
            NetGate.check(ORIGIN + path);
            HttpsURLConnection c = (HttpsURLConnection)
                    new URL(ORIGIN + path).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            // Redirects are handed back as 3xx codes; look reads them as signed out.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setRequestMethod(method);
            c.setRequestProperty(
                    "Accept", "application/json, image/jpeg, image/png, image/webp");
            c.setRequestProperty("Cache-Control", "no-store");
            // The Cookie header is set only when houseCookie returns a non-empty value.
            String cookie = EyesTransport.houseCookie();
            if (cookie != null && !cookie.isEmpty()) {
                c.setRequestProperty("Cookie", cookie);
            }
            try {
                // A body is sent only when non-null; the GET calls here pass null, so they carry
                // no Origin or Content-Type.
                if (jsonBody != null) {
                    byte[] data = jsonBody.getBytes(StandardCharsets.UTF_8);
                    c.setRequestProperty("Origin", ORIGIN);
                    c.setRequestProperty("Content-Type", "application/json");
                    c.setDoOutput(true);
                    // Fixed-length streaming sends a Content-Length equal to the UTF-8 byte count.
                    c.setFixedLengthStreamingMode(data.length);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(data);
                    }
                }
                int code = c.getResponseCode();
                Map<String, String> headers = new LinkedHashMap<>();
                // The status line has a null key and is skipped; only the first value of a
                // repeated header is kept.
                for (Map.Entry<String, List<String>> entry : c.getHeaderFields().entrySet()) {
                    if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                        headers.put(entry.getKey(), entry.getValue().get(0));
                    }
                }
                // HttpURLConnection serves 4xx and 5xx bodies through getErrorStream, which can be
                // null, hence the empty-body Reply.
                InputStream stream = code >= 400
                        ? c.getErrorStream() : c.getInputStream();
                if (stream == null) {
                    return new Reply(code, new byte[0], headers);
                }
                try (InputStream in = stream;
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        // The cap is checked before each write, so a 300 KiB limit accepts exactly
                        // 307200 bytes and throws on one more.
                        if (out.size() + length > readLimit) {
                            throw new IOException("Answer too large");
                        }
                        out.write(buffer, 0, length);
                    }
                    return new Reply(code, out.toByteArray(), headers);
                }
            } finally {
                // disconnect runs on every exit from the try, including the too-large exception.
                c.disconnect();
            }
        }
    }

    /**
     * Exact method and path pairs only: POST press or enroll, GET whoami or report, or GET
     * see-frame with a 32-hex request_id.
     */
    static boolean allowed(String method, String path) {
        if ("POST".equals(method)) {
            return path.equals(BASE + "/press")
                    || path.equals(BASE + "/enroll");
        }
        // Pattern.quote makes the '?' in the path literal; matches needs the whole path to fit, so
        // extra query parameters are refused.
        return "GET".equals(method) && (path.equals(BASE + "/whoami")
                || path.equals(BASE + "/report")
                || path.matches(Pattern.quote(BASE + "/see-frame?request_id=") + "[0-9a-f]{32}"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen only forwards to the box remote.
        startActivity(new android.content.Intent(this, BoxRemoteActivity.class));
        // finish removes this activity, so Back from the remote does not return to it.
        finish();
    }

    /** Pinch, double-tap and drag zoom for the TV picture. */
    static final class Zoom {
        final ImageView imageView;
        final ScaleGestureDetector pinch;
        final GestureDetector taps;
        /**
         * Transform applied while zoomed; scale tracks the zoom factor, with 1 meaning the default
         * FIT_CENTER view.
         */
        final Matrix m = new Matrix();
        float scale = 1f;
        Zoom(ImageView imageView) {
            this.imageView = imageView;
            pinch = new ScaleGestureDetector(imageView.getContext(),
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector d) {
                    // The first pinch step from the unzoomed view rebuilds the matrix to fit the
                    // view width, so zoom starts from a known base.
                    if (scale <= 1.01f) fit();
                    // Clamped to 1x to 5x and only the ratio f is applied, e.g. scale 2 with
                    // factor 1.5 gives s = 3 and f = 1.5, while at 5x further growth gives f = 1.
                    float s = Math.max(1f, Math.min(5f, scale * d.getScaleFactor()));
                    float f = s / scale; scale = s;
                    m.postScale(f, f, d.getFocusX(), d.getFocusY()); apply();
                    return true;
                }
            });
            taps = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onDoubleTap(MotionEvent e) {
                    // Double-tap toggles: a zoomed view resets, an unzoomed one jumps to 2.5x
                    // around the tap point.
                    if (scale > 1.01f) reset(); else { fit(); scale = 2.5f; m.postScale(2.5f, 2.5f, e.getX(), e.getY()); apply(); }
                    return true;
                }
                @Override public boolean onScroll(MotionEvent a, MotionEvent e, float dx, float dy) {
                    // Drags pan only when zoomed; the scroll distances are old minus new position,
                    // so they are negated to move the picture with the finger.
                    if (scale <= 1.01f) return false;
                    m.postTranslate(-dx, -dy); apply(); return true;
                }
            });
            imageView.setOnTouchListener((v, e) -> {
                // While zoomed or multi-touch, the parent is asked not to intercept, so a
                // scrolling container doesn't take the gesture; both detectors see every event and
                // all touches are consumed.
                if ((scale > 1.01f || e.getPointerCount() > 1) && v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true);
                pinch.onTouchEvent(e); taps.onTouchEvent(e); return true;
            });
        }
        /**
         * Resets m to scale the drawable to the view's width from the top-left; with no drawable,
         * or before layout when the width is 0, it leaves the identity matrix.
         */
        void fit() {
            Drawable d = imageView.getDrawable(); m.reset();
            if (d != null && imageView.getWidth() > 0 && d.getIntrinsicWidth() > 0) {
                float s = imageView.getWidth() / (float) d.getIntrinsicWidth(); m.postScale(s, s);
            }
        }
        /**
         * Returns to FIT_CENTER with no custom matrix; m is rebuilt by fit() on the next zoom.
         */
        void reset() { scale = 1f; imageView.setScaleType(ImageView.ScaleType.FIT_CENTER); imageView.setImageMatrix(null); }
        void apply() { imageView.setScaleType(ImageView.ScaleType.MATRIX); imageView.setImageMatrix(m); }
    }
}
