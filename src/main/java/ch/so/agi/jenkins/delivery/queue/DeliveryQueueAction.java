/*
 * Tags a queued job run with a submission id and a dispatch id, and shows nothing in the UI. When
 * a request to schedule arrives, it is folded into the existing queue item if that item already
 * holds a marker with the same dispatch id.
 */
package ch.so.agi.jenkins.delivery.queue;

import hudson.model.Action;
import hudson.model.InvisibleAction;
import hudson.model.Queue;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class DeliveryQueueAction extends InvisibleAction implements Queue.QueueAction {

  private final UUID submissionId;
  private final UUID dispatchId;

  /**
   * Both ids are required. A null fails at construction with a NullPointerException.
   */
  DeliveryQueueAction(UUID submissionId, UUID dispatchId) {
    this.submissionId = Objects.requireNonNull(submissionId);
    this.dispatchId = Objects.requireNonNull(dispatchId);
  }

  public UUID submissionId() {
    return submissionId;
  }

  public UUID dispatchId() {
    return dispatchId;
  }

  /**
   * The queue calls this with the actions of an item that is already waiting. Returning false
   * makes the new request a duplicate of that item, so one dispatch id never yields two queue
   * items, while different dispatch ids schedule separately.
   */
  @Override
  public boolean shouldSchedule(List<Action> actions) {
    return actions.stream()
      .noneMatch(
        a -> a instanceof DeliveryQueueAction action && dispatchId.equals(action.dispatchId()));
  }
}
