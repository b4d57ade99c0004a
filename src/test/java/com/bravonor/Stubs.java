package com.bravonor;

import android.webkit.CookieManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Starts stubs/Stubs.java once per test JVM, as its own process, and waits for it to listen. */
public final class Stubs {
    private Stubs() {}

    public static synchronized void up() throws Exception {
        if (System.getProperty("stubs.up") != null) return;
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", "target/stubs",
                "-Djavax.net.ssl.keyStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.keyStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
                "Stubs").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", 443)) { break; }
            catch (IOException e) { if (i > 150) throw e; Thread.sleep(100); }
        }
        System.setProperty("stubs.up", "yes");
    }

    /**
     * Signs in to the house stand-in as its sign-in page does (the password form posted to
     * loginUrl) and keeps the gw_session cookie it answers in the WebView jar for that host.
     */
    public static HttpURLConnection houseLogin(String loginUrl, String password) throws Exception {
        up();
        URL url = new URL(loginUrl);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(("password=" + password).getBytes(StandardCharsets.UTF_8));
        String cookie = c.getResponseCode() > 0 ? c.getHeaderField("Set-Cookie") : null;
        if (cookie != null) CookieManager.getInstance().setCookie("https://" + url.getHost(), cookie);
        return c;
    }
}
