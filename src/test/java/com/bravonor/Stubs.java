package com.bravonor;

import java.io.IOException;
import java.net.Socket;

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
}
