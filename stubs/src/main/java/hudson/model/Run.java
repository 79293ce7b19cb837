// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One build of a job: its number, actions, state and result. Runs are kept in memory. */
public abstract class Run<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> implements Saveable {
    protected final JobT parent;
    private final int number;
    private final long queueId;
    private final List<Action> actions = new CopyOnWriteArrayList<>();
    protected volatile boolean building = true;
    protected volatile Result result;

    protected Run(JobT parent, int number, long queueId, List<Action> actions) {
        this.parent = parent;
        this.number = number;
        this.queueId = queueId;
        this.actions.addAll(actions);
    }

    public JobT getParent() {
        return parent;
    }

    public int getNumber() {
        return number;
    }

    public long getQueueId() {
        return queueId;
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public <A> A getAction(Class<A> type) {
        return actions.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    public <A> List<A> getActions(Class<A> type) {
        return actions.stream().filter(type::isInstance).map(type::cast).toList();
    }

    public boolean isBuilding() {
        return building;
    }

    public Result getResult() {
        return result;
    }

    /**
     * save writes nothing here, unlike Jenkins, which persists the build's record to disk.
     */
    @Override
    public void save() throws IOException {
    }
}
