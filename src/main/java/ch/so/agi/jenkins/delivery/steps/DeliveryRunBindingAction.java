/*
 * Attaches one claimed execution to a Jenkins run without showing it in the UI. It stores the
 * submission id and the claim's execution id, fence, plan digest and lease. The lease stays
 * wrapped in a Secret and is unwrapped only when binding() builds a Wire.Binding. toString hides
 * every field.
 */
package ch.so.agi.jenkins.delivery.steps;

import ch.so.agi.jenkins.delivery.client.Wire;

import hudson.model.InvisibleAction;
import hudson.util.Secret;

import java.util.UUID;

/** Private run action holding the claimed execution binding; the lease is kept as a Secret. */
public final class DeliveryRunBindingAction extends InvisibleAction {
    private final UUID executionId, submissionId;
    private final long fence;
    private final String planDigest;
    private final Secret lease;
    /**
     * Starts false and is only ever set to true by markAccepted; nothing here resets it.
     */
    private boolean accepted;

    DeliveryRunBindingAction(UUID submissionId, Wire.Claimed claim) {
        this.submissionId = submissionId;
        this.executionId = claim.executionId();
        this.fence = claim.fence();
        this.planDigest = claim.planDigest();
        this.lease = Secret.fromString(claim.leaseSecret());
    }

    UUID executionId() { return executionId; }
    UUID submissionId() { return submissionId; }
    String planDigest() { return planDigest; }
    Wire.Binding binding() { return new Wire.Binding(fence, lease.getPlainText()); }

    boolean accepted() { return accepted; }
    void markAccepted() { accepted = true; }

    @Override
    public String toString() { return "DeliveryRunBinding[private]"; }
}
