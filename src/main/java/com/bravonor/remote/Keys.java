package com.bravonor.remote;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;

/** One seam for the signing keys the device holds. */
public interface Keys {
    /** Per-action proof-of-possession key, distinct from K_device. */
    KeyPair newPop() throws GeneralSecurityException;

    /** A signature over the exact bytes given. */
    default String sign(PrivateKey priv, byte[] msgBytes) throws GeneralSecurityException {
        // Signs exactly the bytes given, with no canonicalisation here; callers must pass the
        // final encoded message.
        return Sig.sign(priv, msgBytes);
    }

    /** Mint K_device, the device's relationship key pair. */
    java.security.KeyPair createDevice() throws GeneralSecurityException;

    /** The device's K_device pair, or null if not yet made. */
    java.security.KeyPair device() throws GeneralSecurityException;

    /** sha256 hex of the K_device public key encoding. Throws if not enrolled. */
    default String devicePubSha256() throws GeneralSecurityException {
        // device() is read once so the null check and the hash use the same pair.
        KeyPair kd = device();
        if (kd == null) throw new GeneralSecurityException("not enrolled");
        // Hex of SHA-256 is 64 characters, taken over the public key's standard encoding.
        return Sig.sha256Hex(kd.getPublic().getEncoded());
    }
}
