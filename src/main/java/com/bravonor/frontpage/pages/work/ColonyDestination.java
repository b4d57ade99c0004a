/*
 * Defines two ways to reach the colony briefing: directly through the linked briefing activity, or
 * through a browsable link to a fixed web address. It also checks that a package's one signing
 * certificate matches a pinned SHA-256 digest.
 */
package com.bravonor.frontpage.pages.work;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.bravonor.briefing.BriefingActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Colony briefing route. */
public final class ColonyDestination {
    static final int SLOT = 7;
    static final String URL = "https://vps.example/colony/briefing";
    static final String APP = "com.bravonor.briefing";

    static final String SIGNER = "b65214bc0ba0027d4585a1208eee5d8dcf8bf1b736c635309ccd558fcb944786";

    public static Intent open(Context context) {
        return new Intent(context, BriefingActivity.class);
    }

		// Accepts only a single signer whose SHA-256 certificate digest equals SIGNER.
    static boolean signed(PackageInfo p) {
        try {
            if (p == null || p.signingInfo == null || p.signingInfo.hasMultipleSigners()) return false;
            Signature[] s = p.signingInfo.getApkContentsSigners();
            if (s == null || s.length != 1) return false;
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s[0].toByteArray());
            // Each byte is masked to 0–255 and printed as two lowercase hex digits, so a 32-byte
            // digest becomes the 64-character form SIGNER uses.
            StringBuilder x = new StringBuilder(); for (byte b : d) x.append(String.format(Locale.ROOT, "%02x", b & 255));
            return SIGNER.equals(x.toString());
        } catch (NoSuchAlgorithmException e) { return false; }
    }

    static Intent intent() {
			// Fails fast with IllegalStateException instead of building an intent with an empty
			// address.
			if (URL.isEmpty()) throw new IllegalStateException("Colony route not confirmed");
			return new Intent(Intent.ACTION_VIEW, Uri.parse(URL)).addCategory(Intent.CATEGORY_BROWSABLE);
    }
}
