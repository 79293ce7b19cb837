// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model.queue;

import hudson.model.Queue;

/** What schedule2 did: refused (no item), or the new or existing item the request went to. */
public final class ScheduleResult {
    private final Queue.Item item;

    public ScheduleResult(Queue.Item item) {
        this.item = item;
    }

    public boolean isAccepted() {
        return item != null;
    }

    public Queue.Item getItem() {
        return item;
    }
}
