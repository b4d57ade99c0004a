package com.bravonor.remote;

import com.bravonor.net.NetGate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The wire for {@link CodeEnroll}: POSTs to the gateway's eyes routes without
 *  a session cookie. Any redirect reads as signed out; other statuses are
 *  returned with their body. */
public final class GatewayCodeTransport implements CodeEnroll.CodeTransport {

    public GatewayCodeTransport() {}

    @Override
    public RelayEnroll.Reply post(String path, byte[] body) throws IOException {
        // The path is appended to BASE, so it must start with "/". Otherwise the prefix check
        // below throws.
        String url = GatewayEnrollTransport.BASE + path;
        // Only the house's own /eyes/ namespace ever leaves this transport.
        if (!url.startsWith(GatewayEnrollTransport.BASE + "/")) throw new IOException("not the house relay");
        // Runs before any connection is opened.
        NetGate.check(url);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(15000);
        c.setRequestMethod("POST");
        // Unlike the enroll transport, no Cookie header is set here.
        c.setDoOutput(true);
        // Redirects surface as status, never followed.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Origin", GatewayEnrollTransport.ORIGIN);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body);
        }

        // This call sends the request; IOExceptions from the connection propagate to the caller.
        int status = c.getResponseCode();
        // Any 3xx is treated as a signed-out session.
        if (status >= 300 && status < 400)
            return new RelayEnroll.Reply(401, "{\"ok\":false,\"error\":\"signed_out\"}");
        // The 3xx check comes first, so a redirect's body is never read.
        return new RelayEnroll.Reply(status, readBody(status, c));
    }

    private static String readBody(int status, HttpURLConnection c) throws IOException {
        // Error statuses read the error stream, which may be null; that yields an empty body
        // rather than an exception.
        InputStream is = (status >= 400) ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        if (is != null) try (is) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) bb.write(buf, 0, n);
        }
        // Bytes are decoded as UTF-8 only after the whole body is collected, so multi-byte
        // characters split across chunks stay intact.
        return bb.toString("UTF-8");
    }
}
