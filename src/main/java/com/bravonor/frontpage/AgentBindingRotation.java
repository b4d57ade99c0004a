/*
 * Holds the one active agent binding, the set of request attempts issued on it, and at most one
 * pending proof that rotates it through the Exchange. active() hands out the binding only while it
 * is unexpired and passes the login check. register() ties an attempt to that exact binding.
 * establish() runs the exchange outside the monitor, and its fence marks the state uncertain and
 * cancels tracked requests. It then publishes the new binding through proof.commit and cancels any
 * requests registered meanwhile. While uncertain, only STATE operations can obtain the binding,
 * and invalidate() resets everything.
 */
package com.bravonor.frontpage;

import android.os.SystemClock;

import com.bravonor.remote.Attempt;

import java.io.Closeable;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.LongSupplier;

final class AgentBindingRotation {
    interface LoginCheck { void verify(AgentOwnerExchange.Binding binding) throws IOException; }
    interface Exchange {
        AgentOwnerExchange.Binding bind(Attempt attempt, DispatchFence fence) throws IOException, GeneralSecurityException;
    }
    interface DispatchFence { void beforeCompletion() throws IOException; }

    /**
     * Elapsed realtime keeps counting through deep sleep and ignores wall-clock changes, so
     * binding deadlines are compared on a monotonic scale; the login check reads the binding's
     * cookies for the family path and fails by throwing.
     */
    static final AgentBindingRotation INSTANCE = new AgentBindingRotation(
            SystemClock::elapsedRealtime, AgentOwnerExchange::bind,
            binding -> binding.cookies("https://agents.family.example/family/"));
    private final LongSupplier clock;
    private final Exchange exchange;
    private final LoginCheck login;
    /**
     * Attempts currently running on the active binding; emptied and cancelled when the fence
     * fires, when a binding is published, and on invalidate.
     */
    private final Set<Attempt> requests = new HashSet<>();
    private AgentOwnerExchange.Binding active;
    private Attempt pending;
    /**
     * Set by the fence once old requests are cancelled and cleared only by a successful publish or
     * invalidate, so a bind that fails after the fence leaves non-STATE callers refused.
     */
    private boolean uncertain;

    AgentBindingRotation(LongSupplier clock, Exchange exchange, LoginCheck login) {
        this.clock = clock;
        this.exchange = exchange;
        this.login = login;
    }

    synchronized AgentOwnerExchange.Binding active(AgentProofBytes.Operation operation) throws IOException {
        if (uncertain && operation != AgentProofBytes.Operation.STATE)
            throw new IOException("binding recovery required");
        AgentOwnerExchange.Binding current = active;
        // The deadline is exclusive: a deadline of 1000 with the clock at 1000 counts as expired,
        // and the binding is dropped so later callers also fail.
        if (current == null || current.deadlineMillis <= clock.getAsLong()) {
            active = null;
            throw new IOException("agent authorization required");
        }
        login.verify(active);
        return active;
    }

    synchronized void register(AgentProofBytes.Operation operation,
                               AgentOwnerExchange.Binding binding,
                               Attempt attempt) throws IOException {
        // Identity comparison: a caller holding a binding from before a rotation gets "replaced"
        // instead of silently attaching to the new one.
        if (active(operation) != binding) throw new IOException("agent binding replaced");
        attempt.check();
        requests.add(attempt);
    }

    synchronized void release(Attempt attempt) {
        requests.remove(attempt);
    }

    /**
     * Callers must hold this object's monitor; every caller here does.
     */
    private Attempt[] detachRequests() {
        Attempt[] pending = requests.toArray(new Attempt[0]);
        requests.clear();
        return pending;
    }

    /**
     * A null operation skips both the reuse of a still-valid binding and the in-flight request
     * check, forcing a fresh exchange.
     */
    AgentOwnerExchange.Binding replace(Attempt controller)
            throws IOException, java.security.GeneralSecurityException {
        return establish(controller, null);
    }

    AgentOwnerExchange.Binding forSurface(Attempt controller,
                                          AgentProofBytes.Operation operation)
            throws IOException, java.security.GeneralSecurityException {
        return establish(controller, operation);
    }

    private AgentOwnerExchange.Binding establish(Attempt controller,
                                                 AgentProofBytes.Operation operation)
            throws IOException, java.security.GeneralSecurityException {
        // The proof's deadline is the current clock plus controller.timeout(60000), and
        // registering proof::cancel lets the controller end the proof early.
        Attempt proof = new Attempt(
                clock.getAsLong() + controller.timeout(60000), clock);
        Closeable registration = proof::cancel;
        controller.register(registration);
        try {
            AgentOwnerExchange.Binding prepared;
            synchronized (this) {
                if (operation != null && active != null && active.deadlineMillis > clock.getAsLong())
                    return active(operation);
                if (operation != null && !requests.isEmpty())
                    throw new IOException("agent operation in progress");
                if (pending != null) throw new IOException("agent proof already pending");
                proof.check();
                pending = proof;
            }
            // Before the exchange completes, in-flight requests on the old binding are cancelled.
            prepared = exchange.bind(proof, () -> {
                Attempt[] doomed;
                synchronized (this) {
                    if (pending != proof) throw new IOException("stale agent proof");
                    proof.check();
                    uncertain = true;
                    doomed = detachRequests();
                }
                for (Attempt request : doomed) request.cancel();
            });
            Attempt[] doomed;
            synchronized (this) {
                // Re-checked because invalidate or the fence path may have run while the exchange
                // executed unlocked.
                if (pending != proof) throw new IOException("stale agent proof");
                AgentOwnerExchange.Binding binding = prepared;
                // The binding is verified and deadline-checked before it becomes active; any
                // commit result other than TRUE is reported as "agent proof ended".
                Callable<Boolean> publish = () -> {
                    login.verify(binding);
                    if (binding.deadlineMillis <= clock.getAsLong())
                        throw new IOException("expired agent proof");
                    active = binding;
                    uncertain = false;
                    return Boolean.TRUE;
                };
                if (!Boolean.TRUE.equals(proof.commit(publish, false)))
                    throw new IOException("agent proof ended");
                // Requests registered on the old binding between the fence and publish, for
                // example STATE operations while uncertain, are cancelled here.
                doomed = detachRequests();
            }
            for (Attempt request : doomed) request.cancel();
            return prepared;
        } finally {
            synchronized (this) {
                // Clears pending only if it still belongs to this call, so a newer proof is never
                // dropped; the proof is always cancelled afterward, even on success.
                if (pending == proof) pending = null;
            }
            proof.cancel();
            controller.release(registration);
        }
    }

    void invalidate() {
        Attempt doomed;
        Attempt[] pending;
        synchronized (this) {
            active = null;
            uncertain = false;
            doomed = this.pending;
            this.pending = null;
            pending = detachRequests();
        }
        if (doomed != null) doomed.cancel();
        for (Attempt attempt : pending) attempt.cancel();
    }
}
