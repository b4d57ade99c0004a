/*
 * Builds a browsable VIEW intent for the fixed prototype address, so any browser-capable app can
 * open it; SLOT numbers the route.
 */
package com.bravonor.frontpage.pages.work;

import android.content.Intent;
import android.net.Uri;

/** Browser route to the 3D prototype. */
final class PrototypeDestination {
    static final int SLOT = 8;
    static final String URL = "https://vps.example/bas3d/";

    static Intent intent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(URL)).addCategory(Intent.CATEGORY_BROWSABLE);
    }
}
