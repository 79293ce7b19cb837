/*
 * Admits owned pipeline jobs to the queue only through schedule. That method puts its marker in a
 * thread-local permit for the span of a single schedule2 call. The queue calls shouldSchedule
 * within that call, and an owned job passes only if its single marker is that exact instance and
 * no parameters are attached. Tasks that are not owned jobs pass unchanged.
 */
package ch.so.agi.jenkins.delivery.queue;

import hudson.Extension;
import hudson.model.Action;
import hudson.model.Cause;
import hudson.model.CauseAction;
import hudson.model.ParametersAction;
import hudson.model.Queue;
import hudson.model.queue.ScheduleResult;

import java.util.List;

import org.jenkinsci.plugins.workflow.job.WorkflowJob;

/** Thread-local marker permitting one exact Java queue call. */
@Extension
public final class DeliveryQueueDecision extends Queue.QueueDecisionHandler {

  /**
   * Set only while schedule runs on this thread; otherwise it is null. Since the null permit
   * matches no marker, an owned job scheduled any other way is refused.
   */
  private static final ThreadLocal<DeliveryQueueAction> PERMIT = new ThreadLocal<>();

  static ScheduleResult schedule(
    Queue queue, WorkflowJob job, DeliveryQueueAction marker) {
    // Refusing re-entry keeps an inner call from overwriting the outer permit and then clearing
    // it.
    if (PERMIT.get() != null) throw new IllegalStateException("Nested delivery queue permit");
    PERMIT.set(marker);
    try {
      // Quiet period zero. The only actions are the marker and a cause naming the submission, so
      // the check below finds exactly one marker.
      return queue.schedule2(
        job, 0, List.of(marker, new CauseAction(new Origin(marker.submissionId().toString()))));
    } finally {
      // Cleared in finally, even when schedule2 throws, so a later call on a reused thread finds
      // no stale permit.
      PERMIT.remove();
    }
  }

  @Override
  public boolean shouldSchedule(Queue.Task task, List<Action> actions) {
    if (task instanceof WorkflowJob job && CsvJobProvisioner.owned(job)) {
      List<Action> markers =
        actions.stream().filter(DeliveryQueueAction.class::isInstance).toList();
      // The marker is compared by identity (==), so an equal but separately built marker fails.
      // Any ParametersAction also fails, so owned runs carry no build parameters.
      return CsvJobProvisioner.usable(job)
        && markers.size() == 1
        && markers.getFirst() == PERMIT.get()
        && actions.stream().noneMatch(ParametersAction.class::isInstance);
    }
    return true;
  }

  /**
   * Cause attached to the run; its short description ends with the submission id.
   */
  private static final class Origin extends Cause {

    private final String submission;

    private Origin(String submission) {
      this.submission = submission;
    }

    @Override
    public String getShortDescription() {
      return "Zentraler CSV-Lieferauftrag " + submission;
    }
  }
}
