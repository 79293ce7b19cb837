// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model.queue;

import hudson.model.Queue;

/** What schedule2 did: refused (no item), created an item, or folded into an existing one. */
public final class ScheduleResult {
    private final Queue.Item item;
    private final boolean created;

    public ScheduleResult(Queue.Item item, boolean created) {
        this.item = item;
        this.created = created;
    }

    public boolean isAccepted() {
        return item != null;
    }

    public boolean isCreated() {
        return created;
    }

    public Queue.Item getItem() {
        return item;
    }
}
