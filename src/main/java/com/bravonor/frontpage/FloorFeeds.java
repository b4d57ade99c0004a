/*
 * Fetches one of three fixed floor feeds from house.example through a ContentProvider call.
 * request() sends the call through the ContentResolver, and call() checks the method and name
 * before read() makes the HTTPS GET. Results come back as a Bundle with an int status and a string
 * body. The other provider methods do nothing.
 */
package com.bravonor.frontpage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.bravonor.net.NetGate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public final class FloorFeeds extends ContentProvider {
    static final String AUTHORITY = "com.bravonor.frontpage.floorfeeds";
    static final String METHOD = "read";
    static final int LIMIT = 256 * 1024;
    /**
     * call() accepts only these names, so no other path under the floor API can be reached through
     * the provider.
     */
    static final List<String> NAMES = Arrays.asList("network-status", "bot-feed", "crew-history");

    static String url(String name) {
        return "https://house.example/family/api/floor/" + name;
    }

    /**
     * A null Bundle or a RuntimeException from the resolver both come back as status 0 with an
     * empty body.
     */
    static Bundle request(Context context, String name) {
        try {
            Bundle body = context.getContentResolver()
                    .call(Uri.parse("content://" + AUTHORITY), METHOD, name, null);
            return body != null ? body : reply(0, "");
        } catch (RuntimeException ignored) {
            return reply(0, "");
        }
    }

    static Bundle reply(int status, String body) {
        Bundle out = new Bundle();
        out.putInt("status", status);
        out.putString("body", body);
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String name, Bundle extras) {
        if (!METHOD.equals(method) || name == null || !NAMES.contains(name)) {
            return reply(400, "");
        }
        try {
            return read(url(name), CrewPanelRead.houseCookie());
        } catch (IOException ignored) {
            return reply(0, "");
        }
    }

    /**
     * NetGate.check is called before the connection opens, and redirects are not followed. Any
     * code other than 200 comes back with an empty body. The read timeout is 12 seconds, longer
     * than the 4.5-second connect timeout.
     */
    static Bundle read(String address, String cookie) throws IOException {
        NetGate.check(address);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(4500);
            connection.setReadTimeout(12000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            if (cookie != null && !cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }
            int code = connection.getResponseCode();
            if (code != 200) return reply(code, "");
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    // A body over LIMIT (262,144 bytes) is discarded as status 0 instead of
                    // throwing. For example, 260,000 bytes plus an 8,192-byte chunk is 268,192,
                    // which stops the read.
                    if (out.size() + read > LIMIT) return reply(0, "");
                    out.write(buffer, 0, read);
                }
                return reply(200, new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The query, type, insert, delete and update methods return null or 0, since the provider is
     * used only through call().
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
