package com.bravonor.remote;

import java.security.GeneralSecurityException;
import java.security.PublicKey;

/** The issuer's public key, pinned: the SPKI is only accepted when its SHA-256
 *  matches PIN. */
public final class Issuer {
    public static final String SPKI =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEEYrYZG4vRGr8ge55MTvcn37QGn5mlVXW0OOeqiXfbN1ASPDH6N1gau_wa1U-KselPP0T0WtM7dtiEPYigzHKYA";
    public static final String PIN = "a025164167ddfbf23c1ac270806fff3db6030e31e500384601279a843e1a6946";
    private Issuer() {}

    public static PublicKey key() throws GeneralSecurityException {
        // The pin is checked on every call, before the key is built. Any change to SPKI needs a
        // matching PIN.
        if (!PIN.equals(Sig.sha256Hex(Sig.unb64(SPKI)))) {
            throw new GeneralSecurityException("K_issuer pin mismatch");
        }
        return Sig.publicKey(SPKI);
    }
}
