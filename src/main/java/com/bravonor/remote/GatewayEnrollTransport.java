package com.bravonor.remote;

import android.webkit.CookieManager;

import com.bravonor.net.NetGate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The wire for {@link RelayEnroll}: requests to the gateway's eyes routes,
 *  carrying the session cookie from the WebView's cookie jar when present. */
public final class GatewayEnrollTransport implements RelayEnroll.Transport {
    /**
     * Every route these transports call must lie under this prefix; the post and get methods
     * reject anything else.
     */
    public static final String BASE = "https://house-relay.example/family/api/eyes";
    public static final String ORIGIN = "https://house-relay.example";

    @Override
    public RelayEnroll.Reply post(String path, byte[] body) throws IOException {
        String  url = BASE + path;
        if (!url.startsWith(BASE + "/")) throw new IOException("not the house relay");
        NetGate.check(url);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // 8 s to connect, 15 s to read the reply.
        c.setConnectTimeout(8000);
        c.setReadTimeout(15000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Redirects surface as status, never followed.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Origin", ORIGIN);
        // The cookie is looked up for the /family/ scope. When the jar has none, the request goes
        // out without one and the relay's reply decides.
        String cookie = CookieManager.getInstance().getCookie("https://house-relay.example/family/");
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try (OutputStream os = c.getOutputStream()) { os.write(body); }

        int status = c.getResponseCode();
        // Any redirect means the session cookie isn't being honored - collapse
        // every 3xx to signed-out.
        if (status >= 300 && status < 400)
            return new RelayEnroll.Reply(401, "{\"ok\":false,\"error\":\"signed_out\"}");

        // A null stream, for example an error with no body, gives an empty string.
        InputStream is = (status >= 400) ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        if (is != null) try (is) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) bb.write(buf, 0, n);
        }
        return new RelayEnroll.Reply(status, bb.toString("UTF-8"));
    }

    public RelayEnroll.Reply get(String path) throws IOException {
        // Uses Attempt.NONE and its timeouts.
        return get(path, Attempt.NONE);
    }

    /** GET with the session cookie; the attempt can abort the connection from
     *  outside and chooses the timeouts. */
    public RelayEnroll.Reply get(String path, Attempt attempt) throws IOException {
        String url = BASE + path;
        if (!url.startsWith(BASE + "/")) throw new IOException("not the house relay");
        NetGate.check(url);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Lets the attempt abort this socket from outside.
        attempt.register(c::disconnect);
        // The attempt is handed 5000 ms and returns the timeout actually used.
        c.setConnectTimeout(attempt.timeout(5000));
        c.setReadTimeout(attempt.timeout(5000));
        c.setRequestMethod("GET");
        // Same redirect rule as post: any 3xx becomes a signed-out 401.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Origin", ORIGIN);
        String cookie = CookieManager.getInstance().getCookie("https://house-relay.example/family/");
        if (cookie != null) c.setRequestProperty("Cookie", cookie);

        int status = c.getResponseCode();
        if (status >= 300 && status < 400)
            return new RelayEnroll.Reply(401, "{\"ok\":false,\"error\":\"signed_out\"}");

        InputStream is = (status >= 400) ? c.getErrorStream() : c.getInputStream();
        // Bounded read: a large reply can't balloon memory.
        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        if (is != null) try (is) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0 && bb.size() < 65536) bb.write(buf, 0, n);
        }
        return new RelayEnroll.Reply(status, bb.toString("UTF-8"));
    }
}
