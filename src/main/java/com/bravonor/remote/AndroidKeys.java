/*
 * Keeps two signing key pairs, device and pop, in the Android Keystore as P-256 EC keys for
 * SHA-256 signing. Each call reopens the keystore. device() reads the stored device entry and
 * gives null when there is none. createDevice() refuses to overwrite an existing entry, while
 * newPop() deletes any old pop entry before generating. Generation asks for StrongBox backing
 * first and retries without it when StrongBox is unavailable.
 */
package com.bravonor.remote;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.ECGenParameterSpec;

/** Android-Keystore implementation of {@link Keys}. */
public final class AndroidKeys implements Keys {
    static final String DEVICE = "brandon-remote-device";
    static final String POP = "brandon-remote-pop";

    /** Loaded per call (never cached). */
    KeyStore store() throws GeneralSecurityException {
        // load(null) must run before the AndroidKeyStore can be queried; its IOException is
        // rewrapped so callers handle a single checked type.
        try { KeyStore s = KeyStore.getInstance("AndroidKeyStore"); s.load(null); return s; }
        catch (IOException e) { throw new GeneralSecurityException(e); }
    }

    KeyPair load(String alias) throws GeneralSecurityException {
        KeyStore s = store();
        if (!s.containsAlias(alias)) return null;
        PrivateKey p = (PrivateKey) s.getKey(alias, null);
        // The public half comes from the certificate stored under the alias, alongside the private
        // key.
        return new KeyPair(s.getCertificate(alias).getPublicKey(), p);
    }

    KeyPair make(String alias) throws GeneralSecurityException {
        try { return gen(alias, true); }
        catch (StrongBoxUnavailableException e) { return gen(alias, false); }   // TEE fallback
    }

    KeyPair gen(String alias, boolean strongBox) throws GeneralSecurityException {
        // Generating through the AndroidKeyStore provider stores the new pair under the alias.
        KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        g.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setIsStrongBoxBacked(strongBox)
                .build());
        return g.generateKeyPair();
    }

    @Override
    public KeyPair device() throws GeneralSecurityException {
        return load(DEVICE);
    }

    @Override
    public KeyPair createDevice() throws GeneralSecurityException {
        if (store().containsAlias(DEVICE)) throw new GeneralSecurityException("already enrolled");
        return make(DEVICE);
    }

    @Override
    public KeyPair newPop() throws GeneralSecurityException {
        KeyStore s = store();
        if (s.containsAlias(POP)) s.deleteEntry(POP);               // replace any previous pop key
        return make(POP);
    }
}
