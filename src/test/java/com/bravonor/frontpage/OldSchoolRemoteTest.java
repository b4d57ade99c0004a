package com.bravonor.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The old-school remote, its voice commands and the commands other apps send, against the
 *  Roku TV and TV box stand-ins (stubs/RokuTv.java, stubs/TvBox.java). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class OldSchoolRemoteTest {
    FullscreenDashboard d;

    /** Runs reach the TVs through Ecp.transport: Living room on 127.0.0.1, Bedroom on 127.0.0.2. */
    @Before public void tvs() throws Exception {
        com.bravonor.Stubs.up();
        Ecp.transport = (host, method, path) -> Ecp.http(host.equals(Ecp.TVS[1][2]) ? "127.0.0.2" : "127.0.0.1", method, path);
    }

    static String tv(int room, String path, String field) throws Exception {
        return Ecp.field(Ecp.transport.send(Ecp.TVS[room][2], "GET", path).body, field);
    }

    static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(done.call());
    }

    View tag(String tag) { return d.getWindow().getDecorView().findViewWithTag(tag); }

    String text(String tag) { return ((TextView) tag(tag)).getText().toString(); }

    void click(String tag) { tag(tag).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /** From the launcher's Remote page to the old-school remote. */
    void open() {
        d = Start.launch();
        d.pager.select(3, false);
        Start.settle();
        d.pager.pages[3].findViewWithTag("old-school-remote").performClick();
        Start.settle();
    }

    @Test public void picksATvPressesKeysPairsTheBoxAndOpensAnApp() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The box's address setting; pairing finds it there when mDNS has nothing.
        AtvRemote.prefs(c).edit().putString("host", "127.0.0.1").commit();
        open();
        click("room-1");
        until(() -> text("remote-result").equals("Bedroom TV \u00b7 50\" Hisense Roku TV \u00b7 connected"));
        int volume = Integer.parseInt(tv(1, "/query/device-info", "volume"));
        click("tv-volup");
        until(() -> Integer.parseInt(tv(1, "/query/device-info", "volume")) == volume + 1);
        click("room-0");
        click("box-input");
        until(() -> tv(0, "/query/active-app", "active-app").contains("tvinput.hdmi4"));

        click("box-pair");
        until(() -> text("box-pair-result").contains("Step 3 of 3: the box accepted."));
        String code = AtvRemoteTest.screen().getString("code");
        ((EditText) tag("box-code")).setText(code.charAt(0) == 'F' ? "0" + code.substring(1) : "F" + code.substring(1));
        click("box-code-ok");
        until(() -> text("box-pair-result").contains("Not paired: That isn't the code on the TV"));
        ((EditText) tag("box-code")).setText(code);
        click("box-code-ok");
        until(() -> text("box-pair-result").contains("\u2713 Paired with the box"));

        click("box-back");
        click("box-down");
        until(() -> AtvRemoteTest.screen().getString("focus").equals("HeatVod"));
        until(() -> tag("box-yes") != null && tag("box-yes").isShown());
        click("box-yes");
        assertTrue(AtvRemote.prefs(c).contains("proven:box-down"));
        click("heat-apps");
        click("app:Heat:com.google.heatlive");
        until(() -> AtvRemoteTest.screen().getString("title").equals("HeatLive"));
        until(() -> AtvRemote.prefs(c).contains("menu-proof"));
    }

    @Test public void voiceCommandsRunOnTheTvs() throws Exception {
        open();
        int volume = Integer.parseInt(tv(1, "/query/device-info", "volume"));
        say("what's the weather like");
        assertTrue(text("remote-result").startsWith("That isn't a command I have."));
        say("in the bedroom, volume up twice");
        until(() -> Integer.parseInt(tv(1, "/query/device-info", "volume")) == volume + 2);
        assertEquals(1, RemoteCommands.room(d));
    }

    /** TALK, and the speech service answers with what was said. */
    void say(String said) {
        click("voice");
        Intent asked = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        ArrayList<String> heard = new ArrayList<>(List.of(said));
        shadowOf(d).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another app asks; the user allows it once; its command runs and the result goes back. */
    @Test public void otherAppsCommandsAskFirstThenRun() throws Exception {
        int volume = Integer.parseInt(tv(0, "/query/device-info", "volume"));
        Intent ask = new Intent(RemoteCommandActivity.ACTION).putExtra("command", "tv_volume_down").putExtra("times", 2);
        RemoteCommandActivity a = command(ask);
        a.getWindow().getDecorView().findViewWithTag("ai-allow").performClick();
        until(a::isFinishing);
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("\u2713 TV volume down \u00d72 (Living room TV)", result.getStringExtra("result"));
        assertTrue(result.getBooleanExtra("ran", false));
        assertEquals(volume - 2, Integer.parseInt(tv(0, "/query/device-info", "volume")));

        // Now allowed, it runs at once; a command the remote hasn't got is refused.
        RemoteCommandActivity b = command(new Intent(RemoteCommandActivity.ACTION).putExtra("command", "tv_explode"));
        until(b::isFinishing);
        assertEquals("That isn't a command the remote has.", shadowOf(b).getResultIntent().getStringExtra("result"));
        assertFalse(shadowOf(b).getResultIntent().getBooleanExtra("ran", true));
    }

    static RemoteCommandActivity command(Intent intent) {
        ActivityController<RemoteCommandActivity> c = Robolectric.buildActivity(RemoteCommandActivity.class, intent);
        shadowOf(c.get()).setCallingPackage("com.example.helper");
        return c.setup().get();
    }
}
