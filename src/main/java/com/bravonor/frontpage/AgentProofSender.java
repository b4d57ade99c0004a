/*
 * Signs and sends one agent request under an owner binding. send uses the binding that
 * AgentBindingRotation reports active for the operation. sendBound opens an AgentIoLease capped by
 * the binding's deadline, registers the lease's attempt with the rotation and releases it in a
 * finally block. execute validates the call context and payload, confirms the device key still
 * matches the binding's kid, then signs AgentProofBytes.request with a fresh random nonce and the
 * current second. It sends those same values as headers and hands the status and body stream to
 * the consumer.
 */
package com.bravonor.frontpage;

import android.os.SystemClock;

import com.bravonor.remote.AndroidKeys;
import com.bravonor.remote.Attempt;
import com.bravonor.remote.Sig;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/** Signs agent requests with the enrolled device key. */
final class AgentProofSender {
    private static final String ORIGIN = "https://agents-hub.example";

    interface ResponseConsumer {
        void accept(int code, InputStream body, Attempt io) throws IOException;
    }

    /**
     * One generator per sender supplies every request nonce.
     */
    private final SecureRandom random = new SecureRandom();

    void send(Attempt io, AgentProofBytes.Agent agent,
              AgentProofBytes.Operation operation, byte[] body, String callId,
              String turn, ResponseConsumer consumer)
            throws IOException, GeneralSecurityException {
        sendBound(io, AgentBindingRotation.INSTANCE.active(operation),
                agent, operation, body, callId, turn, consumer);
    }

    void sendBound(Attempt io, AgentOwnerExchange.Binding binding,
                   AgentProofBytes.Agent agent,
                   AgentProofBytes.Operation operation, byte[] body,
                   String callId, String turn, ResponseConsumer consumer)
            throws IOException, GeneralSecurityException {
        AgentBindingRotation rotation = AgentBindingRotation.INSTANCE;
        try (AgentIoLease lease = new AgentIoLease(io, binding.deadlineMillis,
                SystemClock::elapsedRealtime)) {
            rotation.register(operation, binding, lease.io);
            try {
                execute(lease, binding, agent, operation, body, callId,
                        turn, consumer);
            } finally {
                // Both the lease and rotation barrier must drain before the
                // dispatch returns.
                rotation.release(lease.io);
            }
        }
    }

    private void execute(AgentIoLease lease, AgentOwnerExchange.Binding binding,
                         AgentProofBytes.Agent agent,
                         AgentProofBytes.Operation operation, byte[] body,
                         String callId, String turn, ResponseConsumer consumer)
            throws IOException, GeneralSecurityException {
        lease.io.check();
        validate(operation, body, callId, turn);
        // The body is copied once, so the bytes hashed into the signature are the bytes sent, even
        // if the caller changes its array afterwards.
        byte[] immutable = body.clone();
        // Throws if the session cookie has changed since the binding was made.
        String session = binding.cookies(ORIGIN + operation.path(agent));
        KeyPair pair = new AndroidKeys().device();
        // A rotated or missing device key fails here, before anything is signed or sent.
        if (pair == null ||
                !binding.kid.equals(Sig.sha256Hex(pair.getPublic().getEncoded()))) {
            throw new GeneralSecurityException("bound device unavailable");
        }
        // 16 random bytes, encoded by Sig, appear both in the signed message and in the X-Agent-Op
        // header.
        byte[] op = new byte[16];
        random.nextBytes(op);
        String nonce = Sig.b64(op);
        // Whole seconds since the epoch, signed and sent as X-Agent-Time so both sides use the
        // same value.
        long time = System.currentTimeMillis() / 1_000L;
        byte[] message = AgentProofBytes.request(binding.sid, binding.handle,
                binding.kid, binding.generation, agent, operation, immutable,
                callId, turn, nonce, time);
        String signature = Sig.sign(pair.getPrivate(), message);
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Agent-Binding", binding.handle);
        headers.put("X-Agent-Op", nonce);
        headers.put("X-Agent-Time", Long.toString(time));
        headers.put("X-Agent-Sig", signature);
        if (!callId.isEmpty()) headers.put("X-Call-Id", callId);
        // validate allows a non-empty turn only for UTTERANCE, so this format header is sent
        // exactly when the signed audio field is filled.
        if (!turn.isEmpty()) {
            headers.put("X-Turn", turn);
            headers.put("X-Audio-Format", "s16le;rate=16000;channels=1");
        }
        AgentHttps.exchange(lease, operation.method, operation.path(agent),
                session, operation.contentType, headers, immutable,
                (code, replyHeaders, stream) -> {
                    // The context cookie from every reply is captured and its value ignored. The
                    // consumer gets lease.io so it can check for cancellation while it reads.
                    AgentContextCookie.capture(replyHeaders, false);
                    consumer.accept(code, stream, lease.io);
                    return null;
                });
    }

    /**
     * END and UTTERANCE need a call id of 32 lowercase hex characters, JSON operations may carry
     * one, and all other operations must send none. UTTERANCE needs a turn from 1 to 9 digits with
     * no leading zero, and all others need an empty turn. A body is forbidden when there is no
     * content type. Audio must be a non-empty, even length up to 496000 bytes, and other bodies 1
     * to 65536 bytes. For example, START with a call id is rejected, as is an UTTERANCE body of 3
     * bytes.
     */
    private static void validate(AgentProofBytes.Operation operation, byte[] body,
                                 String callId, String turn)
            throws IOException {
        boolean call = operation == AgentProofBytes.Operation.END ||
                operation == AgentProofBytes.Operation.UTTERANCE;
        // Call operations require a call id; JSON operations may carry one.
        boolean typedPayload = call || operation.contentType.equals("application/json");
        if (callId.isEmpty() ? call :
                (!typedPayload || !callId.matches("[0-9a-f]{32}"))) {
            throw new IOException("invalid call context");
        }
        boolean audio = operation == AgentProofBytes.Operation.UTTERANCE;
        if (audio ? !turn.matches("[1-9][0-9]{0,8}") : !turn.isEmpty()) {
            throw new IOException("invalid turn context");
        }
        if (operation.contentType.isEmpty()) {
            if (body.length != 0) throw new IOException("invalid agent payload size");
        } else if (audio
                ? body.length <= 0 || body.length > 496_000 || body.length % 2 != 0
                : body.length <= 0 || body.length > 64 * 1024) {
            throw new IOException("invalid agent payload size");
        }
    }
}
