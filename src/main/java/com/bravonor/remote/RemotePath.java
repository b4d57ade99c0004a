/*
 * Turns probe results into a path decision: onOpen picks the first path at launch, and whileDirect
 * and whileAway re-decide it later. tcpProbe produces the Probe value they consume. Each Decision
 * pairs the path with the line to show, and null means nothing is said.
 */
package com.bravonor.remote;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

/** Pure stay-or-switch policy for the independent Remote data paths. */
public final class RemotePath {
    public static final String SWITCHED_AWAY = "Switched to AWAY mode - through the home server";
    public static final String BACK_DIRECT = "Back on DIRECT - straight to the TV";
    public static final String NOT_RESPONDING = "The TV isn't responding.";
    public static final String CABIN_NO_AWAY = "AWAY reaches the Home TV only. Choose Home to control the Home TV from here.";
    public static final long CONNECT_MS = 1_500L, LOSS_MS = 10_000L;
    public static final long HANDSHAKE_MS = 5_000L, AWAY_PROBE_MS = 30_000L;

    public enum Path { DIRECT, AWAY, NONE }
    public enum Probe { ANSWERED, REFUSED, NO_ROUTE }
    public enum Direct { OK, REFUSED, HUNG }
    public static final class Decision {
        public final Path path;
        public final String line; // null while staying quiet
        public Decision(final Path p, final String l) { path = p; line = l; }
    }

    /** The launch verdict: DIRECT when the TV answers and the direct link works;
     *  otherwise NONE or AWAY, with the line to show (null when nothing is said). */
    public static Decision onOpen(final boolean noAway, final Probe probe,
                                  final Direct direct) {
        // A TV that answers the probe but refuses the direct link yields NONE with no line; only a
        // hung link is reported as not responding.
        if (probe == Probe.ANSWERED) {
            if (direct == Direct.OK) return new Decision(Path.DIRECT, null);
            if (direct == Direct.HUNG) return new Decision(Path.NONE, NOT_RESPONDING);
            return new Decision(Path.NONE, null);
        }
        // Only a probe with no route can lead to AWAY; noAway replaces that with NONE and the
        // Home-only notice.
        if (probe == Probe.REFUSED) return new Decision(Path.NONE, NOT_RESPONDING);
        if (noAway) return new Decision(Path.NONE, CABIN_NO_AWAY);
        return new Decision(Path.AWAY, SWITCHED_AWAY);
    }

    public static Decision whileDirect(final boolean noAway, final long down,
                                       final Probe probe) {
        // Outages shorter than LOSS_MS never switch: down 9 999 ms with NO_ROUTE stays DIRECT,
        // while 10 000 ms with NO_ROUTE gives AWAY, or NONE when noAway is set.
        if (down < LOSS_MS || probe == Probe.ANSWERED) return new Decision(Path.DIRECT, null);
        if (probe == Probe.REFUSED) return new Decision(Path.NONE, NOT_RESPONDING);
        if (noAway) return new Decision(Path.NONE, CABIN_NO_AWAY);
        return new Decision(Path.AWAY, SWITCHED_AWAY);
    }

    /**
     * Leaves AWAY only when the direct probe answers; any other result stays on AWAY without a
     * line.
     */
    public static Decision whileAway(final Probe probe) {
        return probe == Probe.ANSWERED
                ? new Decision(Path.DIRECT, BACK_DIRECT)
                : new Decision(Path.AWAY, null);
    }

    /** A refused connect never by itself switches the path. */
    public static boolean refusalSwitchesPath() {
        return false;
    }

    public static Probe tcpProbe(final String host, final int port) {
        try (Socket sock = new Socket()) {
            sock.connect(new InetSocketAddress(host, port), (int) CONNECT_MS);
            return Probe.ANSWERED;
        } catch (final ConnectException refused) {
            // String.valueOf turns a null message into "null", so a ConnectException without text
            // counts as NO_ROUTE; timeouts and other IOExceptions also land on NO_ROUTE.
            final String msg = String.valueOf(refused.getMessage()).toLowerCase(Locale.ROOT);
            return msg.contains("refused") ? Probe.REFUSED : Probe.NO_ROUTE;
        } catch (final IOException other) { return Probe.NO_ROUTE; }
    }
}
