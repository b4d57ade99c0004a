package com.bravonor.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AtvRemoteTest {
    /** What the TV shows on the box's input, from the box stand-in (stubs/TvBox.java). */
    static JSONObject screen() throws Exception { return new JSONObject(BoxLan.http("127.0.0.1", "/screen", null)); }

    static JSONObject until(Predicate<JSONObject> seen) throws Exception {
        JSONObject s = screen();
        for (int i = 0; i < 100 && !seen.test(s); i++) { Thread.sleep(50); s = screen(); }
        assertTrue(s.toString(), seen.test(s));
        return s;
    }

    /** Pair with the code the box puts on the TV, hand over the LAN key, then open an app,
     *  type into its search, fetch its icon and press Back; another key on its address is refused. */
    @Test public void pairsWithTheCodeOnTheTvThenDrivesTheBox() throws Exception {
        com.bravonor.Stubs.up();
        Context c = RuntimeEnvironment.getApplication();
        AtvRemote.box.pairStart(c, "127.0.0.1");
        String code = until(s -> !s.isNull("code")).getString("code");
        String wrong = String.format("%02X", (Integer.parseInt(code.substring(0, 2), 16) + 1) & 0xff) + code.substring(2);
        IOException refused = assertThrows(IOException.class, () -> AtvRemote.box.pairFinish(c, wrong));
        assertEquals("That isn't the code on the TV", refused.getMessage());
        assertFalse(AtvRemote.box.paired(c));

        AtvRemote.box.pairFinish(c, code.toLowerCase());
        assertTrue(AtvRemote.box.paired(c));
        assertEquals("127.0.0.1", AtvRemote.prefs(c).getString("host", null));
        // A pairing opens only for the host it was made with.
        assertThrows(IOException.class, () -> AtvRemote.Real.forSelected(c, "127.0.0.2"));

        BoxLan.handoff(c);
        AtvRemote.box.launch(c, BoxLan.link(BoxLan.menu(c), "com.google.heatlive"));
        until(s -> s.optString("title").equals("HeatLive"));
        assertTrue(BoxLan.relayed(c).getBoolean("opened"));
        AtvRemote.box.type(c, "Tom and Jerry");
        until(s -> s.optString("text").equals("Tom and Jerry"));
        assertTrue(HeatIcons.refresh(c, List.of("com.google.heatlive")));
        assertNotNull(HeatIcons.cached(c, "com.google.heatlive"));
        AtvRemote.box.key(c, 4);
        until(s -> s.optString("title").equals("Harbor Home"));

        // Another key on the box's address (here its signed API's) is not the box that paired.
        AtvRemote.PORT = com.bravonor.remote.BoxClient.PORT;
        try {
            IOException other = assertThrows(IOException.class, () -> AtvRemote.box.key(c, 4));
            assertTrue(other.toString(), other.toString().contains("Not the paired box"));
        } finally {
            AtvRemote.PORT = 6466;
        }
    }
}
