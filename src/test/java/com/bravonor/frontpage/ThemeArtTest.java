package com.bravonor.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** A preset's sphere art and its bundled manifests come from the packaged resources and assets. */
@RunWith(RobolectricTestRunner.class)
public class ThemeArtTest {
    @Test public void bundledPresetFindsItsArtThroughThePinnedIds() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        assertTrue(ThemeSpheres.missing(c, "christmas").isEmpty());
        int art = ThemeSpheres.pack(c, "christmas").get(R.id.front_ai);
        assertEquals(R.drawable.christmas_front_ai, art);
        assertNotNull(BitmapFactory.decodeResource(c.getResources(), art));

        // The process start creates BundledThemes.Init, which opens the shipped assets.
        Robolectric.setupContentProvider(BundledThemes.Init.class);
        JSONObject home = new JSONObject(new String(
                BundledThemes.read("fall", "home/manifest.json", 32768), StandardCharsets.UTF_8));
        assertEquals("home", home.getString("feed"));
        assertEquals(15, home.getJSONArray("items").length());
    }
}
