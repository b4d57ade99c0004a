/*
 * Finds DNS-SD services of one type on the local network within a time limit and returns each
 * resolved IPv4 host with its "box_id" TXT value. find starts discovery and queues each service
 * the discovery listener reports. It then resolves the queued services one after another on the
 * calling thread, each resolve waiting on a latch until its callback fires or the deadline nears.
 * Discovery is stopped in finally whenever it was started, including when a wait is interrupted.
 * myAddress separately reports the device's own first IPv4 address and prefix length on the active
 * network.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.bravonor.remote.RemoteDiscovery;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// One discovery, one resolve at a time, and only IPv4 answers are kept.
final class NsdSource implements RemoteDiscovery.Source {

    /**
     * The application context, taken once in the constructor, so the finder doesn't keep the
     * passed-in activity or service alive.
     */
    final Context appContext;

    NsdSource(Context context) { this.appContext = context.getApplicationContext(); }

    @Override public List<RemoteDiscovery.Found> find(String type, long timeoutMs)
            throws InterruptedException {
        List<RemoteDiscovery.Found> found = new ArrayList<>();
        NsdManager nsd = (NsdManager) appContext.getSystemService(Context.NSD_SERVICE);
        // Without the NSD system service the result is an empty list, not null.
        if (nsd == null) return found;
        // The listener fires on another thread; the poll loop below takes the hits on this one.
        LinkedBlockingQueue<NsdServiceInfo> hits = new LinkedBlockingQueue<>();
        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            @Override public void onServiceFound(NsdServiceInfo info) { hits.offer(info); }
            @Override public void onServiceLost(NsdServiceInfo info) {}
            @Override public void onDiscoveryStarted(String t) {}
            @Override public void onDiscoveryStopped(String t) {}
            @Override public void onStartDiscoveryFailed(String t, int c) {}
            @Override public void onStopDiscoveryFailed(String t, int c) {}
        };
        // One absolute deadline covers discovery and every resolve; with timeoutMs 3000, a hit
        // that arrives at 2900 ms gets at most 100 ms to resolve.
        long deadline = System.currentTimeMillis() + timeoutMs;
        boolean started = false;
        try {
            // Discovering can throw; that becomes "not found", not a crash.
            nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener);
            started = true;
            // The loop ends when the deadline passes or no further service arrives before it, so
            // with no services at all it waits the full timeout. A service reported twice is
            // resolved and added twice; nothing removes duplicates.
            while (true) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) break;
                NsdServiceInfo hit = hits.poll(remaining, TimeUnit.MILLISECONDS);
                if (hit == null) break;
                // One resolve in flight at a time.
                final NsdServiceInfo[] resolved = new NsdServiceInfo[1];
                final CountDownLatch done = new CountDownLatch(1);
                nsd.resolveService(hit, new NsdManager.ResolveListener() {
                    @Override public void onResolveFailed(NsdServiceInfo i, int c) {
                        done.countDown();
                    }
                    @Override public void onServiceResolved(NsdServiceInfo i) {
                        resolved[0] = i;
                        done.countDown();
                    }
                });
                // Bound the wait by what is left of the deadline.
                done.await(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                // resolved[0] stays null when the resolve failed or its callback hadn't come by
                // the end of the wait; such hits, and IPv6 hosts, are skipped.
                NsdServiceInfo info = resolved[0];
                if (info == null || !(info.getHost() instanceof Inet4Address)) continue;
                // boxId is null when the TXT record lacks "box_id"; the address is still added.
                String boxId = txt(info.getAttributes(), "box_id");
                found.add(new RemoteDiscovery.Found(boxId, info.getHost().getHostAddress()));
            }
        } catch (RuntimeException ignored) {
        } finally {
            // Stopping is only attempted after discoverServices returned, and a failure to stop is
            // dropped so it can't replace the list being returned.
            if (started) try { nsd.stopServiceDiscovery(listener); }
            catch (RuntimeException ignored) {}
        }
        return found;
    }

    // a TXT record value as UTF-8 text, or null when it is missing
    static String txt(Map<String, byte[]> attrs, String key) {
        // A null attribute map is treated like a missing key.
        byte[] value = attrs == null ? null : attrs.get(key);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /**
     * Returns {host address String, prefix length Integer} for the first IPv4 address on the
     * active network's link, or null when the connectivity service, the link properties or any
     * IPv4 address is missing.
     */
    static Object[] myAddress(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return null;
        LinkProperties props = cm.getLinkProperties(cm.getActiveNetwork());
        if (props == null) return null;
        for (LinkAddress la : props.getLinkAddresses()) {
            InetAddress a = la.getAddress();
            // only IPv4 counts here
            if (a instanceof Inet4Address) return new Object[]{a.getHostAddress(), la.getPrefixLength()};
        }
        return null;
    }
}
