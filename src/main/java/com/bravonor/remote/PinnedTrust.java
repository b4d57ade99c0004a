/*
 * Checks a TLS server by comparing the SPKI string that Sig.spki derives from its leaf
 * certificate's public key against one pin string fixed at construction, and refuses the client
 * role outright.
 */
package com.bravonor.remote;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** A TrustManager that accepts only a server whose leaf certificate carries the
 * pinned SPKI. Client certificates are never accepted. */
public final class PinnedTrust implements X509TrustManager {
    private final String pinnedSpkiB64;
    public PinnedTrust(String pinnedSpkiB64) {
        if (pinnedSpkiB64 == null) throw new IllegalArgumentException("no pin");
        this.pinnedSpkiB64 = pinnedSpkiB64;
    }

    @Override public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        if (chain == null || chain.length == 0) throw new CertificateException("no certificate");
        // Only chain[0], the leaf, is compared; intermediates and authType are not examined, so
        // any certificate carrying the pinned key passes whoever signed it.
        String got = Sig.spki(chain[0].getPublicKey());
        // Exact string comparison, so the pin must be written in the same encoding that Sig.spki
        // returns.
        if (!got.equals(pinnedSpkiB64)) throw new CertificateException("box key is not the pinned one");
    }

    @Override public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException { throw new CertificateException("client role not used"); }

    /**
     * Empty array: no issuer is advertised.
     */
    @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
}
