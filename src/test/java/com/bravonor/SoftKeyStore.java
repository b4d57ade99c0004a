/*
 * install registers a provider named AndroidKeyStore with a KeyStore service and an EC
 * KeyPairGenerator service, and the two share key pairs through the static KEYS map. A generator
 * initialized with a KeyGenParameterSpec stores a fresh P-256 pair under that spec's alias, and
 * the KeyStore then answers lookups for that alias from the same map. install has to run before
 * either service is requested, and each call starts with an empty map.
 */
package com.bravonor;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The phone's "AndroidKeyStore" for the JVM, where Robolectric has none: software P-256 keys kept in memory. */
public final class SoftKeyStore {
    /**
     * Alias to key pair, shared by every Gen and Store instance; ConcurrentHashMap refuses a null
     * alias.
     */
    static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    private SoftKeyStore() {}

    public static synchronized void install() {
        // Removing a provider already under this name lets a second install replace it, and
        // clearing KEYS drops keys left by earlier tests.
        if (Security.getProvider("AndroidKeyStore") != null) Security.removeProvider("AndroidKeyStore");
        KEYS.clear();
        Provider p = new Provider("AndroidKeyStore", "1", "software keys for tests") {
            {
                putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
                    @Override public Object newInstance(Object param) { return new Store(); }
                });
                putService(new Service(this, "KeyPairGenerator", "EC", Gen.class.getName(), null, null) {
                    @Override public Object newInstance(Object param) { return new Gen(); }
                });
            }
        };
        // addProvider places the provider last in preference order, so it serves requests that
        // name AndroidKeyStore or that no earlier provider takes.
        Security.addProvider(p);
    }

    static final class Gen extends KeyPairGeneratorSpi {
        /**
         * Set only by initialize with a KeyGenParameterSpec; generateKeyPair without it puts a
         * null alias, which the map rejects and the catch wraps as IllegalStateException.
         */
        String alias;

        // Only keystore specs: any other EC request goes on to the platform's providers.
        @Override public void initialize(int keysize, SecureRandom random) { throw new InvalidParameterException("keystore only"); }

        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(spec instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("keystore only");
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        @Override public KeyPair generateKeyPair() {
            try {
                // This plain EC request carries a spec Gen itself refuses, so the pair comes from
                // another provider; it then replaces any pair already under the alias.
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                g.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair kp = g.generateKeyPair();
                KEYS.put(alias, kp);
                return kp;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    static final class Store extends KeyStoreSpi {
        /**
         * An unknown alias yields null, and the password is ignored.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.containsKey(alias) ? KEYS.get(alias).getPrivate() : null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return new Certificate[]{engineGetCertificate(alias)}; }
        @Override public Certificate engineGetCertificate(String alias) {
            // Expects a stored alias: for an unknown one KEYS.get returns null and getPublic
            // throws NullPointerException.
            PublicKey key = KEYS.get(alias).getPublic();
            // The certificate only carries the public key: getEncoded gives the key's own
            // encoding, and both verify methods accept any key.
            return new Certificate("X.509") {
                @Override public byte[] getEncoded() { return key.getEncoded(); }
                @Override public void verify(PublicKey k) {}
                @Override public void verify(PublicKey k, String sigProvider) {}
                @Override public String toString() { return "soft " + alias; }
                @Override public PublicKey getPublicKey() { return key; }
            };
        }
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        /**
         * Entries enter only through Gen, so each setter throws.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Load and store do nothing, so KeyStore.load(null) succeeds and nothing is written out.
         */
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
