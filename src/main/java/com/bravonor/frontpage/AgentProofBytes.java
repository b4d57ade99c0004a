/*
 * Builds the exact byte strings that are signed, one for the binding completion and one for each
 * agent request. encode writes a version line, then each field as its UTF-8 byte length in
 * decimal, a colon and the bytes. Field contents therefore cannot shift the boundaries between
 * fields. Operation gives each request kind its method, path suffix and content type, and path
 * rejects agent and operation pairs outside the allowed scopes.
 */
package com.bravonor.frontpage;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Exact bytes signed for agent owner proofs. */
final class AgentProofBytes {
    private static final String ORIGIN = "https://agents-hub.example";
    private static final String AUDIENCE = "agent-owner";

    enum Agent { kane, naus, abel, crew }

    enum Operation {
        CREW_STATUS("GET", "crew-status", ""), STATE("GET", "state", ""),
        HISTORY("GET", "history", ""), START("POST", "call/start", ""),
        END("POST", "call/end", ""),
        UTTERANCE("POST", "call/utterance", "application/octet-stream"),
        STREAM("POST", "chat_stream", "application/json"),
        CHAT("POST", "chat", "application/json"),
        SPEAK("POST", "speak", "application/json");

        final String method, suffix, contentType;
        Operation(String method, String suffix, String contentType) {
            this.method = method;
            this.suffix = suffix;
            this.contentType = contentType;
        }
        /**
         * crew is valid only with CREW_STATUS, and CREW_STATUS only with crew. abel allows only
         * CHAT and HISTORY. For example, kane with STATE gives the path /family/agents/kane/state,
         * abel with SPEAK throws, and crew with CHAT throws.
         */
        String path(Agent agent) {
            if (this == CREW_STATUS && agent == Agent.crew)
                return "/family/api/crew-status";
            if (agent == Agent.abel && this != CHAT && this != HISTORY)
                throw new IllegalArgumentException("invalid Abel scope");
            if (this == CREW_STATUS || agent == Agent.crew)
                throw new IllegalArgumentException("invalid panel scope");
            return "/family/agents/" + agent.name() + "/" + suffix;
        }
    }

    private AgentProofBytes() {}

    static byte[] completion(String sid, String challenge, String kid,
                             long gen, long exp) {
        return encode("FHQ-AGENT-BIND-V1", ORIGIN, AUDIENCE, sid, challenge,
                kid, decimal(gen), decimal(exp));
    }

    static byte[] request(String sid, String handle, String kid,
                          long generation, Agent agent, Operation operation,
                          byte[] body, String callId,
                          String turn, String op, long time) {
        // The audio field is filled only for UTTERANCE and is empty otherwise. The empty field
        // after the path is present in every request, so the field count stays fixed.
        String audio = operation == Operation.UTTERANCE
                ? "s16le;rate=16000;channels=1" : "";
        return encode("FHQ-AGENT-REQUEST-V1", ORIGIN, AUDIENCE, sid, handle,
                kid, decimal(generation), agent.name(), operation.method,
                operation.path(agent), "", operation.contentType,
                sha256(body), callId, turn, audio, op, decimal(time));
    }

    /**
     * Refuses negative values, so every number field is plain unsigned decimal digits.
     */
    private static String decimal(long value) {
        if (value < 0) throw new IllegalArgumentException("negative unsigned integer");
        return Long.toString(value);
    }

    /**
     * Returns 64 lowercase hex characters, two per digest byte, high nibble first.
     */
    private static String sha256(byte[] body) {
        try {
            char[] hex = "0123456789abcdef".toCharArray();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(body);
            StringBuilder out = new StringBuilder(64);
            for (byte b : digest) {
                int v = b & 0xff;
                out.append(hex[v >>> 4]).append(hex[v & 0x0f]);
            }
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * For example, encode with version V and fields ab and an empty string gives the text V, a
     * newline, then 2:ab0:, so an empty field still takes its own slot.
     */
    private static byte[] encode(String version, String... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        append(out, version + "\n");
        for (String field : fields) {
            byte[] value = field.getBytes(StandardCharsets.UTF_8);
            append(out, decimal(value.length) + ":");
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    private static void append(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }
}
