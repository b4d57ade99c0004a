/*
 * Performs a single GET of a fixed catalog URL once NetGate approves it, sending an Origin header
 * and any WebView cookies held for the family path, and returns status, body bytes and the parsed
 * sequence header together. Redirects are not followed, so a 3xx status comes back unchanged for
 * the caller to judge. Statuses of 400 and above still return their body, read from the error
 * stream.
 */
package com.bravonor.remote;

import android.webkit.CookieManager;

import com.bravonor.net.NetGate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** One-shot catalog fetch, checked by NetGate and sent with the WebView
 *  cookies of the family site. */
public final class DellCatalogTransport {
    private static final String ORIGIN = "https://catalog-host.example";
    private static final String FAMILY = ORIGIN + "/family/";
    private static final String CATALOG_URL = FAMILY + "tvdata/catalog";

    private DellCatalogTransport() {}

    public static final class Reply {
        public final int status;
        public final byte[] body;
        /** Missing or malformed is -1. */
        public final long seqHeader;

        Reply(int status, byte[] body, long seqHeader) {
            this.status = status;
            this.body = body;
            this.seqHeader = seqHeader;
        }
    }

    public static Reply getCatalog() throws IOException {
        NetGate.check(CATALOG_URL);
        HttpURLConnection connection = (HttpURLConnection) new URL(CATALOG_URL).openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(20_000);
        connection.setRequestMethod("GET");
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Origin", ORIGIN);
        String cookie = CookieManager.getInstance().getCookie(FAMILY);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        int status = connection.getResponseCode();
        String sequence = connection.getHeaderField("X-TvData-Seq");
        // Missing, blank or non-numeric headers all leave -1; for example " 42 " trims and parses
        // to 42.
        long parsed = -1;
        try { if (sequence != null) parsed = Long.parseLong(sequence.trim()); } catch (Exception ignored) {}
        // getErrorStream can be null when there is no error body, and the null check below then
        // yields an empty body.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            if (in != null) {
                byte[] buffer = new byte[16_384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    output.write(buffer, 0, n);
                    // The limit is checked after each chunk is appended, so the buffer can pass 32
                    // MiB by up to one 16 KiB chunk before the fetch fails.
                    if (output.size() > 32 * 1024 * 1024) throw new IOException("catalog too large");
                }
            }
        } finally {
            // Running in finally closes the stream and disconnects even when the size check
            // throws.
            if (in != null) in.close();
            connection.disconnect();
        }
        return new Reply(status, output.toByteArray(), parsed);
    }
}
