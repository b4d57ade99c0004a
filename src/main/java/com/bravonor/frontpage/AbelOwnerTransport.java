package com.bravonor.frontpage;

import com.bravonor.remote.Attempt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.json.JSONObject;

/** Owner-signed Abel chat: a prompt posts one turn, a null prompt reads the history. */
final class AbelOwnerTransport {
    /**
     * Returns the reply object, or {"error","status"} for a non-200 answer. A send's body is
     * {"message","turn_id"} plus "reset" (the uncertain turn being moved past) when given.
     */
    static JSONObject exchange(Attempt attempt, String prompt, String turnId, String reset)
            throws IOException, GeneralSecurityException {
        AgentProofBytes.Operation operation = prompt == null
                ? AgentProofBytes.Operation.HISTORY : AgentProofBytes.Operation.CHAT;
        byte[] body = new byte[0];
        try {
            if (prompt != null) body = new JSONObject().put("message", prompt)
                    .put("turn_id", turnId).putOpt("reset", reset)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) { throw new IOException("invalid Abel turn", e); }
        AgentOwnerExchange.Binding binding =
                AgentBindingRotation.INSTANCE.forSurface(attempt, operation);
        JSONObject[] reply = new JSONObject[1];
        new AgentProofSender().sendBound(attempt, binding, AgentProofBytes.Agent.abel,
                operation, body, "", "", (status, in, io) -> {
                    String text = NativeAgentScreen.text(NativeAgentScreen.read(in, 1_048_576));
                    try {
                        reply[0] = status == 200 ? new JSONObject(text)
                                : new JSONObject().put("error", "HTTP " + status).put("status", status);
                    } catch (JSONException e) { throw new IOException("invalid Abel reply", e); }
                });
        attempt.check();
        return reply[0];
    }

    private AbelOwnerTransport() {}
}
