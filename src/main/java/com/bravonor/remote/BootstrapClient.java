package com.bravonor.remote;

import java.io.IOException;

/** Client for the box's unauthenticated bootstrap listener. TLS 1.3 where the server
 *  certificate's chain, hostname and expiry are not consulted; instead its SPKI is
 *  recorded and returned for the caller to compare against the pin. */
public final class BootstrapClient {
    final String host;
    final int port;

    BootstrapClient(String h, int p) { host = h; port = p; }
    static BootstrapClient to(String h, int p) { return new BootstrapClient(h, p); }

    /** One challenge fetch, parsed. {@code peerSpki} is the SPKI of the server's certificate. */
    public static final class Result {
        public final org.json.JSONObject boxIdentity;
        public final String peerSpki;
        Result(org.json.JSONObject b, String s) { boxIdentity = b; peerSpki = s; }
    }

    public Result challenge() throws IOException { return challenge(Attempt.NONE); }

    public Result challenge(Attempt at) throws IOException {
        // One-slot holder the trust manager fills during the handshake; the anonymous class cannot
        // assign a local.
        final String[] spki = new String[1];
        javax.net.ssl.X509TrustManager pin = new javax.net.ssl.X509TrustManager() {
            @Override public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a)
                    throws java.security.cert.CertificateException {
                // This context only acts as a client, so a client-certificate check is refused.
                throw new java.security.cert.CertificateException("no client certs");
            }
            @Override public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a)
                    throws java.security.cert.CertificateException {
                // An empty chain fails the handshake rather than leaving spki unset.
                if (c == null || c.length == 0)
                    throw new java.security.cert.CertificateException("no peer certificate");
                // Identity is the pin — no chain/expiry/hostname (see class doc).
                spki[0] = Sig.spki(c[0].getPublicKey());
            }
            @Override public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new java.security.cert.X509Certificate[0];
            }
        };
        javax.net.ssl.SSLSocket s = null;
        try {
            javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLSv1.3");
            // No key managers: no client certificate is presented.
            ctx.init(null, new javax.net.ssl.TrustManager[] { pin }, new java.security.SecureRandom());
            s = (javax.net.ssl.SSLSocket) ctx.getSocketFactory().createSocket();
            // Runs before any connection, so unit tests fail without touching the network.
            com.bravonor.net.NetGate.check(host);                                    // unit-test network gate
            // Registered before connect so cancel() can close a socket blocked in connect or read.
            at.register(s);
            // Connect gets at most 3000 ms and reads at most 5000 ms, each cut to the attempt's
            // remaining budget.
            s.connect(new java.net.InetSocketAddress(host, port), at.timeout(3000));
            s.setSoTimeout(at.timeout(5000));
            // TLS 1.3 only.
            s.setEnabledProtocols(new String[] { "TLSv1.3" });
            s.startHandshake();
            java.io.OutputStream os = s.getOutputStream();
            // "Connection: close" makes the server end the stream, which readBody relies on to
            // stop reading.
            os.write(("GET /remote/challenge HTTP/1.1\r\nHost: " + host
                    + "\r\nConnection: close\r\nContent-Length: 0\r\n\r\n")
                    .getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            os.flush();
            String body = readBody(s.getInputStream());
            org.json.JSONObject bi = new org.json.JSONObject(body).optJSONObject("box_identity");
            // A missing spki means the trust manager never saw a certificate; both parts are
            // required.
            if (bi == null || spki[0] == null) throw new IOException("no statement");
            return new Result(bi, spki[0]);
        } catch (java.security.GeneralSecurityException | org.json.JSONException e) {
            throw new IOException(e);
        } finally {
            // Runs on every path, including failures after register().
            if (s != null) try { s.close(); } catch (IOException ignored) { }
        }
    }

    /** Body of an HTTP 200 reply, reading stops once about 64 KiB are buffered;
     *  any other status is a failure. */
    static String readBody(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int r;
        while ((r = in.read(buf)) > 0 && raw.size() < 65536) raw.write(buf, 0, r);
        String text = raw.toString("UTF-8");
        // Only a status line starting "HTTP/1.1 200" is accepted.
        if (!text.startsWith("HTTP/1.1 200")) throw new IOException("challenge refused");
        // The body starts after the first blank line ending the headers.
        int i = text.indexOf("\r\n\r\n");
        if (i < 0) throw new IOException("bad reply");
        return text.substring(i + 4);
    }
}
