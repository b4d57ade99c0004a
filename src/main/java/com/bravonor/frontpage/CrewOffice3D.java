package com.bravonor.frontpage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Launch helpers for the 3D Crew Office, which runs in its own process.
 * Kept JVM-pure where possible so the logic is testable without Android
 * instrumentation.
 */
public final class CrewOffice3D {
    /** The colon-prefixed manifest process suffix; the separate process is
     * the base package name followed by this suffix. */
    static final String PROCESS_SUFFIX = ":crew3d";

    /** RustDesk's application id. */
    static final String RUSTDESK_PKG = "com.carriez.flutter_hbb";

    /** Machine names a remote screen tile may refer to. */
    static final List<String> REMOTE_MACHINES =
            Arrays.asList("nas", "dell", "seth", "abel");

    private CrewOffice3D() {}

    public static Intent open(Context context) {
        return new Intent(context, CrewOffice3DActivity.class);
    }

    static boolean isOfficeProcess(String currentProcess, String basePackage) {
        // Requiring a non-empty base package stops a process named ":crew3d" alone from matching.
        return currentProcess != null
            && basePackage != null
            && !basePackage.isEmpty()
            && currentProcess.equals(basePackage + PROCESS_SUFFIX);
    }

    /** The wait before a kick doubles from KICK_AFTER_MS with each kick
     * already made; no more than MAX_KICKS kicks are made. */
    static final long KICK_AFTER_MS = 5_000L;
    static final int MAX_KICKS = 6;

    static boolean needsSurfaceKick(
            long startElapsedMs,
            long surfaceCreatedElapsedMs,
            long inputElapsedMs,
            long nowElapsedMs,
            int kicksSoFar) {
        // A surface time of zero or less means no surface yet, so no kick is made.
        if (surfaceCreatedElapsedMs <= 0L || kicksSoFar >= MAX_KICKS) return false;
        // The latest of start, surface creation or input restarts the wait, so any input postpones
        // a kick.
        long since = Math.max(startElapsedMs,
            Math.max(surfaceCreatedElapsedMs, inputElapsedMs));
        // The wait doubles per kick: 5 s, 10 s, 20 s, 40 s, 80 s, then 160 s before the sixth and
        // final kick.
        return nowElapsedMs - since >= KICK_AFTER_MS << kicksSoFar;
    }

    static boolean rustDeskInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(RUSTDESK_PKG, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The message shown when a remote screen tile is tapped. */
    static String remoteTap(String machine, boolean rustDeskInstalled) {
        // One machine name maps to a fixed phrase and other names are capitalised. For example,
        // "nas" becomes "Nas", and null or "" becomes "this computer".
        String label = "dell".equals(machine) ? "the Dell"
            : machine != null && !machine.isEmpty()
                ? Character.toUpperCase(machine.charAt(0)) + machine.substring(1)
                : "this computer";
        // The lookup is case-sensitive, so "Nas" is not in the list and gets the not-wired
        // message.
        if (machine != null && REMOTE_MACHINES.contains(machine)) {
            if (!rustDeskInstalled) {
                return "RustDesk isn't installed on this phone, so "
                    + label + " can't be opened from here yet.";
            }
            return "Remote access for "
                + label + " isn't set up yet - it's waiting on Alex's "
                + "go-ahead for the RustDesk host and its secure sign-in.";
        }
        return "That screen isn't wired to a computer.";
    }

    /** Parses a little-endian count followed by length-prefixed UTF-8
     * strings; stops at the first truncated or invalid entry. */
    static List<String> parseCommandLine(byte[] data) {
        List<String> args = new ArrayList<>();
        if (data == null || data.length < Integer.BYTES) return args;
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // A negative count skips the loop and returns an empty list. An oversized count is cut
        // short by the remaining-bytes checks. For example, count 1, length 2, then "hi" gives
        // ["hi"].
        int size = buffer.getInt();
        for (int i = 0; i < size; i++) {
            if (buffer.remaining() < Integer.BYTES) return args;
            int length = buffer.getInt();
            if (length < 0 || length > buffer.remaining()) return args;
            byte[] bytes = new byte[length];
            buffer.get(bytes);
            args.add(new String(bytes, StandardCharsets.UTF_8));
        }
        return args;
    }
}
