package com.bravonor.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AtvRemoteTest {
    final BlockingQueue<Object> tv = new LinkedBlockingQueue<>();

    /** The box's side, just enough: pair showing a code, then take one key on the remote port. */
    void box(SSLServerSocket pair, SSLServerSocket remote, X509Certificate mine) throws Exception {
        try (SSLSocket s = (SSLSocket) pair.accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (int part : new int[]{11, 20, 31}) {
                AtvRemote.Pb.read(in);
                AtvRemote.Pb.write(out, AtvRemote.Pb.msg(AtvRemote.Pb.num(1, 1), AtvRemote.Pb.num(2, 200), AtvRemote.Pb.obj(part)));
            }
            RSAPublicKey phone = (RSAPublicKey) s.getSession().getPeerCertificates()[0].getPublicKey();
            byte[] secret = AtvRemote.secret(phone, (RSAPublicKey) mine.getPublicKey(), new byte[]{0x3c, 0x5a});
            tv.put(String.format("%02X3C5A", secret[0] & 0xff));
            byte[] got = (byte[]) AtvRemote.Pb.parse((byte[]) AtvRemote.Pb.parse(AtvRemote.Pb.read(in)).get(40)).get(1);
            AtvRemote.Pb.write(out, AtvRemote.Pb.msg(AtvRemote.Pb.num(1, 1),
                    AtvRemote.Pb.num(2, Arrays.equals(got, secret) ? 200 : 402), AtvRemote.Pb.obj(41, AtvRemote.Pb.bytes(1, secret))));
        }
        try (SSLSocket s = (SSLSocket) remote.accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (int part : new int[]{1, 2}) {
                AtvRemote.Pb.write(out, AtvRemote.Pb.obj(part, AtvRemote.Pb.num(1, 1)));
                AtvRemote.Pb.read(in);
            }
            AtvRemote.Pb.write(out, AtvRemote.Pb.obj(40, AtvRemote.Pb.num(1, 1)));
            tv.put(AtvRemote.Pb.parse((byte[]) AtvRemote.Pb.parse(AtvRemote.Pb.read(in)).get(10)));
        }
    }

    @Test public void pairsWithTheCodeTheTvShowsThenSendsAKey() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Object[] id = AtvRemote.selfSigned("box");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("box", (PrivateKey) id[0], "p".toCharArray(), new Certificate[]{(Certificate) id[1]});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "p".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {}
            public void checkServerTrusted(X509Certificate[] chain, String type) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        SSLServerSocket pair = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        SSLServerSocket remote = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        pair.setNeedClientAuth(true);
        remote.setNeedClientAuth(true);
        AtvRemote.PAIR_PORT = pair.getLocalPort();
        AtvRemote.PORT = remote.getLocalPort();
        new Thread(() -> {
            try { box(pair, remote, (X509Certificate) id[1]); } catch (Exception e) { tv.add(e); }
        }).start();

        AtvRemote.box.pairStart(c, "127.0.0.1");
        String code = (String) tv.poll(20, TimeUnit.SECONDS);
        String wrong = String.format("%02X", (Integer.parseInt(code.substring(0, 2), 16) + 1) & 0xff) + code.substring(2);
        IOException refused = assertThrows(IOException.class, () -> AtvRemote.box.pairFinish(c, wrong));
        assertEquals("That isn't the code on the TV", refused.getMessage());
        assertFalse(AtvRemote.box.paired(c));

        AtvRemote.box.pairFinish(c, code.toLowerCase());
        assertTrue(AtvRemote.box.paired(c));
        // BoxLan.handoff reads the box from "host" right after pairing.
        assertEquals("127.0.0.1", AtvRemote.prefs(c).getString("host", null));
        // A pairing opens only for the host it was made with.
        assertThrows(IOException.class, () -> AtvRemote.Real.forSelected(c, "127.0.0.2"));

        AtvRemote.box.key(c, 19);
        Map<?, ?> key = (Map<?, ?>) tv.poll(20, TimeUnit.SECONDS);
        assertEquals(19L, key.get(1));
        assertEquals(3L, key.get(2));
    }
}
