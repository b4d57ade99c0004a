/*
 * Stand-in for the launcher update service (updates-primary.example and updates-fallback.example,
 * /family/launcher-updates/v1/), as LauncherUpdates reads it:
 *   GET  phone/manifest.json       the release list for the phone, computed from the releases held
 *                                  here (size, SHA-256, and a URL under the root that was asked)
 *   GET  phone/manifest.json.sig   base64 ECDSA P-256 signature over "phone-update-manifest-v1\n"
 *                                  + that manifest
 *   PUT  phone/manifest.json.sig   the publisher hands in the signature it made for the manifest
 *                                  as now served from that root
 *   GET  phone/releases/<versionCode>-<sha256>.apk   the package; "Range: bytes=N-" resumes (206)
 *
 * The maker's signing key is not here. A manifest the publisher has not signed is signed with the
 * service's own key, made at start, which the app's pinned key refuses.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class LauncherUpdateService {
    static final String PATH = "/family/launcher-updates/v1/", DOMAIN = "phone-update-manifest-v1\n";
    static final List<String> HOSTS = List.of("updates-primary.example", "updates-fallback.example");

    record Release(String pkg, long versionCode, String versionName, byte[] apk, String sha) {}

    final List<Release> releases = new ArrayList<>();
    final Map<String, String> signatures = new HashMap<>();   // sha256 of a manifest -> base64 signature
    final KeyPair own;

    LauncherUpdateService() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        own = generator.generateKeyPair();
        add("com.bravonor.frontpage", 2, "1.1");
    }

    /** Builds the release's package: a zip holding its name and version, padded past 1 KiB. */
    void add(String pkg, long versionCode, String versionName) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.setLevel(0);
            zip.putNextEntry(new ZipEntry("META-INF/release.properties"));
            zip.write(("package=" + pkg + "\nversionCode=" + versionCode + "\nversionName=" + versionName + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            for (int i = 0; i < 4096; i++) zip.write((int) (versionCode * 31 + i * 7));
        }
        byte[] apk = out.toByteArray();
        releases.add(new Release(pkg, versionCode, versionName, apk, hex(MessageDigest.getInstance("SHA-256").digest(apk))));
    }

    static void mount(HttpServer server) throws Exception {
        Stubs.mount(server, PATH, new LauncherUpdateService()::handle);
    }

    void handle(HttpExchange x) throws Exception {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
        String rest = x.getRequestURI().getPath().substring(PATH.length()), method = x.getRequestMethod();
        if (!HOSTS.contains(host)) { Stubs.reply(x, 404, "text/plain", new byte[0]); return; }
        String root = "https://" + host + PATH;
        if (rest.equals("phone/manifest.json") && method.equals("GET")) {
            Stubs.reply(x, 200, "application/json", manifest(root));
        } else if (rest.equals("phone/manifest.json.sig") && method.equals("GET")) {
            Stubs.reply(x, 200, "application/octet-stream", (signature(manifest(root)) + "\n").getBytes(StandardCharsets.US_ASCII));
        } else if (rest.equals("phone/manifest.json.sig") && method.equals("PUT")) {
            String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).trim();
            if (!text.matches("[A-Za-z0-9+/=]{1,200}")) { Stubs.reply(x, 400, "text/plain", new byte[0]); return; }
            synchronized (this) { signatures.put(hex(MessageDigest.getInstance("SHA-256").digest(manifest(root))), text); }
            Stubs.reply(x, 204, "text/plain", new byte[0]);
        } else if (rest.matches("phone/releases/[0-9]+-[0-9a-f]{64}\\.apk") && method.equals("GET")) {
            String name = rest.substring("phone/releases/".length(), rest.length() - 4);
            Release release = null;
            for (Release r : releases) if ((r.versionCode + "-" + r.sha).equals(name)) release = r;
            if (release == null) Stubs.reply(x, 404, "text/plain", new byte[0]);
            else send(x, release.apk);
        } else {
            Stubs.reply(x, 404, "text/plain", new byte[0]);
        }
    }

    /** The phone's release list: the newest launcher release, as served from root. */
    byte[] manifest(String root) {
        Release launcher = null;
        for (Release r : releases)
            if (r.pkg.equals("com.bravonor.frontpage") && (launcher == null || r.versionCode > launcher.versionCode)) launcher = r;
        return ("{\"schema\":1,\"device\":\"phone\",\"package\":\"" + launcher.pkg + "\",\"versionCode\":" + launcher.versionCode
                + ",\"versionName\":\"" + launcher.versionName + "\",\"bytes\":" + launcher.apk.length + ",\"sha256\":\""
                + launcher.sha + "\",\"url\":\"" + root + "phone/releases/" + launcher.versionCode + "-" + launcher.sha
                + ".apk\",\"companions\":[]}").getBytes(StandardCharsets.UTF_8);
    }

    /** The publisher's signature for exactly this manifest, else one made with the service's own key. */
    synchronized String signature(byte[] manifest) throws Exception {
        String handed = signatures.get(hex(MessageDigest.getInstance("SHA-256").digest(manifest)));
        if (handed != null) return handed;
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(own.getPrivate());
        signer.update(DOMAIN.getBytes(StandardCharsets.US_ASCII));
        signer.update(manifest);
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /** The whole package (200), or its tail from a "bytes=N-" range (206), or 416 past its end. */
    static void send(HttpExchange x, byte[] apk) throws IOException {
        String range = x.getRequestHeaders().getFirst("Range");
        if (range == null) { Stubs.reply(x, 200, "application/vnd.android.package-archive", apk); return; }
        if (!range.matches("bytes=[0-9]{1,10}-")) { Stubs.reply(x, 416, "text/plain", new byte[0]); return; }
        long start = Long.parseLong(range.substring(6, range.length() - 1));
        if (start >= apk.length) {
            x.getResponseHeaders().add("Content-Range", "bytes */" + apk.length);
            Stubs.reply(x, 416, "text/plain", new byte[0]);
            return;
        }
        x.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (apk.length - 1) + "/" + apk.length);
        byte[] tail = new byte[apk.length - (int) start];
        System.arraycopy(apk, (int) start, tail, 0, tail.length);
        Stubs.reply(x, 206, "application/vnd.android.package-archive", tail);
    }

    static String hex(byte[] bytes) { return HexFormat.of().formatHex(bytes); }
}
