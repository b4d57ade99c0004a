package com.bravonor.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceAgentTest {
    static final List<VoiceAgent.App> APPS = Arrays.asList(
            new VoiceAgent.App("HeatVod", "com.google.heatvod"),
            new VoiceAgent.App("HeatVod Ultra", "com.google.heatvodultra"));

    static String steps(String heard) {
        StringBuilder out = new StringBuilder();
        for (VoiceAgent.Step s : VoiceAgent.plan(heard, APPS)) {
            // Every step is one RemoteCommands.run takes.
            assertTrue(s.cmd, VoiceAgent.COMMANDS.containsKey(s.cmd));
            out.append(s.cmd).append(s.arg == null ? "" : "=" + s.arg).append(s.times > 1 ? "x" + s.times : "").append(' ');
        }
        return out.toString().trim();
    }

    @Test public void spokenCommandsBecomeTheStepsTheRemoteRuns() {
        assertEquals("tv_volume_upx3", steps("Volume up 3"));
        assertEquals("tv_show_box", steps("switch to the box"));
        assertEquals("box_open=com.google.heatvod", steps("open HeatVod"));
        assertEquals("box_home", steps("go home"));
        assertEquals("room=1 tv_mute", steps("In the bedroom, mute the TV"));
        assertEquals("box_open=com.google.heatvodultra box_downx2", steps("open heat vod ultra and then down twice"));
        // Typed text is kept as said, "and" included, and never read as commands.
        assertEquals("box_power box_type=Tom and Jerry", steps("turn off the box, then search for Tom and Jerry"));
        assertEquals("tv_power", steps("turn the TV off"));
        assertEquals("", steps("what's the weather like"));
    }
}
