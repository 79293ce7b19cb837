/*
 * Supplies the identity under which queued runs of owned pipeline jobs are authorized. The
 * registered provider exposes one instance of this authenticator. For an owned job, authenticate2
 * returns the fixed executor identity only when the job is usable and the item carries exactly one
 * DeliveryQueueAction; otherwise it returns anonymous. For any other task it returns null, leaving
 * the decision to other authenticators.
 */
package ch.so.agi.jenkins.delivery.queue;

import hudson.Extension;
import hudson.model.Queue;
import hudson.security.SecurityRealm;

import java.util.List;

import jenkins.model.Jenkins;
import jenkins.security.QueueItemAuthenticator;
import jenkins.security.QueueItemAuthenticatorProvider;

import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

/** Chooses the exact owned executor or strict anonymous identity for queued authorization. */
public final class DeliveryQueueAuthenticator extends QueueItemAuthenticator {

  @Override
  public Authentication authenticate2(Queue.Item item) {
    if (item.task instanceof WorkflowJob job && CsvJobProvisioner.owned(job)) {
      // A missing or repeated marker, or an unusable job, yields anonymous rather than null. That
      // keeps the decision for owned jobs inside this authenticator instead of letting it fall
      // through.
      return CsvJobProvisioner.usable(job) && item.getActions(DeliveryQueueAction.class).size() == 1
        ? executor()
        : Jenkins.ANONYMOUS2;
    }
    return null;
  }

  /**
   * Builds an authenticated token for the executor name with no credentials and only the generic
   * authenticated authority.
   */
  static Authentication executor() {
    return new UsernamePasswordAuthenticationToken(
      CsvJobProvisioner.EXECUTOR, null, List.of(SecurityRealm.AUTHENTICATED_AUTHORITY2));
  }

  @Extension
  public static final class Provider extends QueueItemAuthenticatorProvider {

    /**
     * Built once per provider, so every call returns the same immutable list.
     */
    private final List<QueueItemAuthenticator> authenticators =
      List.of(new DeliveryQueueAuthenticator());

    @Override
    public List<QueueItemAuthenticator> getAuthenticators() {
      return authenticators;
    }
  }
}
