/*
 * Stand-in for the family agent gateway (agents.family.example, also named agents-hub.example and
 * agent-host.example): sign-in, owner proof (challenge, complete), signed and web-session agent
 * requests (state, history, chat_stream, speak, call start/end/utterance) and Abel's chat/history.
 * It keeps its own sessions, proofs, bindings, transcripts and calls, and answers from them.
 *
 * Stubs.java serves it on 127.0.0.1:443. An enrolled handset key (base64 SPKI, P-256) may be
 * given with -Dagents.device=...; without one the owner proof is refused with 403.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AgentGateway {
    static final String ORIGIN = "https://agents-hub.example", ROOT = "/family/agents/";
    static final Set<String> AGENTS = Set.of("kane", "naus", "doc", "abel");

    record Proof(String sid, String challenge, String context, long gen, long exp, String session) {}
    record Binding(String sid, String handle, long gen, String context, String session, long exp) {}

    final Set<String> sessions = new HashSet<>();
    final Map<String, Proof> proofs = new HashMap<>();
    final Map<String, Binding> bindings = new HashMap<>();
    final Set<String> seenOps = new HashSet<>();
    final Map<String, List<String[]>> transcripts = new HashMap<>();   // agent -> {role, text}
    final Map<String, List<Map<String, String>>> abelTurns = new HashMap<>();
    final Map<String, String> calls = new HashMap<>();                  // call id -> agent
    final Set<String> hearing = new HashSet<>();
    final PublicKey device;
    final String kid;
    long generation;

    AgentGateway(PublicKey device) throws Exception {
        this.device = device;
        kid = device == null ? null : HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(device.getEncoded()));
    }

    static void mount(HttpServer server, PublicKey device) throws Exception {
        Stubs.mount(server, ROOT, new AgentGateway(device)::handle);
    }

    void handle(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        byte[] body = x.getRequestBody().readAllBytes();
        Map<String, String> cookies = Stubs.cookies(x);
        String session = cookies.get("gw_session");
        boolean signedIn;
        synchronized (this) { signedIn = session != null && sessions.contains(session); }
        String rest = path.substring(ROOT.length());
        if (rest.equals("login") && method.equals("POST")) {
            String token = token();
            synchronized (this) { sessions.add(token); }
            x.getResponseHeaders().add("Set-Cookie", "gw_session=" + token + "; Path=/; Secure; HttpOnly");
            Stubs.reply(x, 200, "application/json", "{\"signed_in\":true}");
            return;
        }
        if (!signedIn) { Stubs.reply(x, 401, "application/json", json("error", "signed_out")); return; }
        if (rest.startsWith("owner-proof/")) { ownerProof(x, rest.substring(12), session, cookies, body); return; }
        int slash = rest.indexOf('/');
        String agent = slash < 0 ? rest : rest.substring(0, slash), op = slash < 0 ? "" : rest.substring(slash + 1);
        if (!AGENTS.contains(agent)) { Stubs.reply(x, 404, "application/json", json("error", "no_agent")); return; }
        String signing = x.getRequestHeaders().getFirst("X-Agent-Binding");
        if (signing != null && !signedRequest(x, signing, session, cookies, agent, method, path, body)) {
            Stubs.reply(x, 403, "application/json", json("error", "bad_signature"));
            return;
        }
        if (agent.equals("abel") && signing == null) { Stubs.reply(x, 403, "application/json", json("error", "owner_only")); return; }
        agentRequest(x, agent, method + " " + op, body);
    }

    // ---- owner proof ----

    synchronized void ownerProof(HttpExchange x, String step, String session, Map<String, String> cookies,
                                 byte[] body) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        if (device == null) { Stubs.reply(x, 403, "application/json", json("error", "no_enrolled_device")); return; }
        if (step.equals("challenge")) {
            Proof p = new Proof(token(), token(), token(), ++generation, now + 60, session);
            proofs.put(p.challenge, p);
            x.getResponseHeaders().add("Set-Cookie",
                    "__Host-fhq_agent_ctx=" + p.context + "; Secure; HttpOnly; SameSite=Strict; Path=/");
            Stubs.reply(x, 200, "application/json", "{\"v\":1,\"sid\":\"" + p.sid + "\",\"kid\":\"" + kid
                    + "\",\"gen\":" + p.gen + ",\"exp\":" + p.exp + ",\"challenge\":\"" + p.challenge + "\"}");
            return;
        }
        Proof p = proofs.remove(Stubs.field(body, "challenge"));   // one use only
        if (!step.equals("complete") || p == null || p.exp < now || !p.session.equals(session)
                || !p.context.equals(cookies.get("__Host-fhq_agent_ctx"))
                || !verify(Stubs.field(body, "sig"), "FHQ-AGENT-BIND-V1", ORIGIN, "agent-owner", p.sid,
                        p.challenge, kid, Long.toString(p.gen), Long.toString(p.exp))) {
            Stubs.reply(x, 403, "application/json", json("error", "proof_refused"));
            return;
        }
        Binding b = new Binding(p.sid, token(), p.gen, p.context, session, now + 600);
        bindings.put(b.handle, b);
        Stubs.reply(x, 200, "application/json", "{\"sid\":\"" + b.sid + "\",\"kid\":\"" + kid + "\",\"gen\":"
                + b.gen + ",\"exp\":" + b.exp + ",\"binding\":\"" + b.handle + "\"}");
    }

    synchronized boolean signedRequest(HttpExchange x, String handle, String session, Map<String, String> cookies,
                                       String agent, String method, String path, byte[] body) throws Exception {
        Binding b = bindings.get(handle);
        long now = System.currentTimeMillis() / 1000;
        String op = header(x, "X-Agent-Op"), time = header(x, "X-Agent-Time");
        if (b == null || b.exp < now || !b.session.equals(session) || !b.context.equals(cookies.get("__Host-fhq_agent_ctx"))
                || !time.matches("[0-9]{1,12}") || Math.abs(Long.parseLong(time) - now) > 60 || !seenOps.add(op)) {
            return false;
        }
        String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
        return verify(header(x, "X-Agent-Sig"), "FHQ-AGENT-REQUEST-V1", ORIGIN, "agent-owner", b.sid, b.handle,
                kid, Long.toString(b.gen), agent, method, path, "", header(x, "Content-Type"), digest,
                header(x, "X-Call-Id"), header(x, "X-Turn"), header(x, "X-Audio-Format"), op, time);
    }

    /** ECDSA P-256/SHA-256 over the version line and length-prefixed fields. */
    boolean verify(String sig, String version, String... fields) throws Exception {
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        signed.writeBytes((version + "\n").getBytes(StandardCharsets.US_ASCII));
        for (String f : fields) {
            byte[] v = f.getBytes(StandardCharsets.UTF_8);
            signed.writeBytes((v.length + ":").getBytes(StandardCharsets.US_ASCII));
            signed.writeBytes(v);
        }
        Signature check = Signature.getInstance("SHA256withECDSA");
        check.initVerify(device);
        check.update(signed.toByteArray());
        try { return check.verify(Base64.getUrlDecoder().decode(sig)); }
        catch (IllegalArgumentException | java.security.SignatureException e) { return false; }
    }

    // ---- agent endpoints ----

    void agentRequest(HttpExchange x, String agent, String op, byte[] body) throws Exception {
        String callId = header(x, "X-Call-Id");
        switch (op) {
            case "GET " -> Stubs.reply(x, 200, "text/html", "<!doctype html><title>" + name(agent) + "</title>");
            case "GET state" -> {
                synchronized (this) {
                    int said = transcript(agent).size();
                    Stubs.reply(x, 200, "application/json", "{\"agent\":\"" + agent + "\",\"messages\":" + said
                            + (agent.equals("doc") ? ",\"brain\":\"primary-G4\",\"backup\":false}" : "}"));
                }
            }
            case "GET history" -> {
                StringBuilder out = new StringBuilder();
                synchronized (this) {
                    if (agent.equals("abel")) {
                        for (Map<String, String> t : abelTurns.computeIfAbsent("abel", k -> new ArrayList<>()))
                            out.append(out.length() == 0 ? "" : ",").append("{\"turn_id\":").append(Stubs.quote(t.get("turn_id")))
                                    .append(",\"message\":").append(Stubs.quote(t.get("message")))
                                    .append(",\"state\":\"answered\",\"answer\":").append(Stubs.quote(t.get("answer"))).append('}');
                        Stubs.reply(x, 200, "application/json", "{\"turns\":[" + out + "]}");
                        return;
                    }
                    for (String[] m : transcript(agent))
                        out.append(out.length() == 0 ? "" : ",").append("{\"role\":\"").append(m[0])
                                .append("\",\"text\":").append(Stubs.quote(m[1])).append('}');
                }
                Stubs.reply(x, 200, "application/json", "{\"messages\":[" + out + "]}");
            }
            case "POST chat_stream" -> chatStream(x, agent, Stubs.field(body, "message"));
            case "POST chat" -> {
                String turn = Stubs.field(body, "turn_id"), message = Stubs.field(body, "message");
                synchronized (this) {
                    List<Map<String, String>> turns = abelTurns.computeIfAbsent("abel", k -> new ArrayList<>());
                    // A retry with the same turn id is the same turn, not a second one.
                    if (turns.stream().noneMatch(t -> t.get("turn_id").equals(turn)))
                        turns.add(Map.of("turn_id", turn, "message", message,
                                "answer", "Abel noted turn " + (turns.size() + 1) + ": " + message));
                }
                Stubs.reply(x, 200, "application/json", "{\"turn_id\":" + Stubs.quote(turn) + "}");
            }
            case "POST speak" -> {
                if (!callId.isEmpty() && !live(callId)) { Stubs.reply(x, 409, "application/json", json("error", "no_call")); return; }
                byte[] audio = wav(Stubs.field(body, "text"));
                x.getResponseHeaders().add("Content-Type", "audio/wav");
                x.sendResponseHeaders(200, audio.length);
                x.getResponseBody().write(audio);
            }
            case "POST call/start" -> {
                String id = HexFormat.of().formatHex(Stubs.bytes(16));
                synchronized (this) { calls.put(id, agent); }
                Stubs.reply(x, 200, "application/json", "{\"call_id\":\"" + id + "\"}");
            }
            case "POST call/end" -> {
                boolean ended;
                synchronized (this) { ended = calls.remove(callId) != null; }
                Stubs.reply(x, ended ? 200 : 409, "application/json", ended ? "{\"ended\":true}" : json("error", "no_call"));
            }
            case "POST call/utterance" -> {
                synchronized (this) {
                    if (!calls.containsKey(callId)) { Stubs.reply(x, 409, "application/json", json("error", "no_call")); return; }
                    if (!hearing.add(callId)) { Stubs.reply(x, 429, "application/json", json("error", "busy")); return; }
                }
                try {
                    if (body.length > 496_000) { Stubs.reply(x, 413, "application/json", json("error", "too_long")); return; }
                    // No recogniser here: the transcript reports what arrived (16 kHz, 2 bytes a sample).
                    Stubs.reply(x, 200, "application/json", json("text", String.format(
                            "I heard %.1f seconds from you.", body.length / 32000.0)));
                } finally {
                    synchronized (this) { hearing.remove(callId); }
                }
            }
            default -> Stubs.reply(x, 404, "application/json", json("error", "no_operation"));
        }
    }

    void chatStream(HttpExchange x, String agent, String message) throws IOException {
        if (message == null || message.isBlank()) { Stubs.reply(x, 400, "text/plain", "Say something first."); return; }
        String answer;
        synchronized (this) {
            List<String[]> said = transcript(agent);
            said.add(new String[] { "user", message });
            long mine = said.stream().filter(m -> m[0].equals("user")).count();
            answer = name(agent) + " heard \"" + message.trim() + "\". That is message " + mine + " from you.";
            said.add(new String[] { "agent", answer });
        }
        x.getResponseHeaders().add("Content-Type", "application/x-ndjson");
        x.sendResponseHeaders(200, 0);
        OutputStream out = x.getResponseBody();
        for (String word : answer.split("(?<= )")) {
            out.write(("{\"t\":\"delta\",\"text\":" + Stubs.quote(word) + "}\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        out.write(("{\"t\":\"done\"" + (agent.equals("doc") ? ",\"brain\":\"primary-G4\",\"backup\":false" : "")
                + "}\n").getBytes(StandardCharsets.UTF_8));
    }

    synchronized boolean live(String callId) { return calls.containsKey(callId); }

    List<String[]> transcript(String agent) { return transcripts.computeIfAbsent(agent, k -> new ArrayList<>()); }

    static String name(String agent) { return Character.toUpperCase(agent.charAt(0)) + agent.substring(1); }

    /** 8 kHz mono 16-bit PCM: a tone of 40 ms a character, so the length follows the text. */
    static byte[] wav(String text) {
        int samples = 320 * Math.max(1, Math.min(text == null ? 1 : text.length(), 600));
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (6000 * Math.sin(i * 2 * Math.PI * 220 / 8000)));
        return b.array();
    }

    // ---- HTTP helpers ----

    static String header(HttpExchange x, String name) {
        String value = x.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    static String json(String key, String value) { return "{" + Stubs.quote(key) + ":" + Stubs.quote(value) + "}"; }

    static String token() { return Base64.getUrlEncoder().withoutPadding().encodeToString(Stubs.bytes(32)); }
}
