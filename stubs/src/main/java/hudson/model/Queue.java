// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model;

import hudson.ExtensionList;
import hudson.ExtensionPoint;
import hudson.model.queue.ScheduleResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import jenkins.model.Jenkins;
import jenkins.security.QueueItemAuthenticator;
import jenkins.security.QueueItemAuthenticatorProvider;

import org.springframework.security.core.Authentication;

/**
 * The build queue: schedule2 asks every QueueDecisionHandler, folds a request into a waiting item
 * of the same task when one of that item's QueueActions says no, and hands waiting items in order
 * to the executors, each under the authentication the QueueItemAuthenticators give it.
 */
public final class Queue {
    private static final ReentrantLock LOCK = new ReentrantLock();
    private final List<Item> waiting = new ArrayList<>();
    private final ExecutorService executors = Executors.newCachedThreadPool();
    private long nextId = 1;
    private int executorCount = 1;
    private int busy;

    public static <V> V withLock(Callable<V> callable) throws Exception {
        LOCK.lock();
        try {
            return callable.call();
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * quietPeriod is ignored here: an accepted item is dispatched at once when an executor is
     * free, whereas Jenkins holds it that many seconds first.
     */
    public ScheduleResult schedule2(Task task, int quietPeriod, List<Action> actions) {
        LOCK.lock();
        try {
            for (QueueDecisionHandler handler : ExtensionList.lookup(QueueDecisionHandler.class)) {
                if (!handler.shouldSchedule(task, actions)) return new ScheduleResult(null);
            }
            for (Item item : waiting) {
                if (item.task != task) continue;
                for (QueueAction action : item.getActions(QueueAction.class)) {
                    if (!action.shouldSchedule(actions)) return new ScheduleResult(item);
                }
            }
            Item item = new Item(task, nextId++, actions);
            waiting.add(item);
            dispatch();
            return new ScheduleResult(item);
        } finally {
            LOCK.unlock();
        }
    }

    public Item[] getItems() {
        LOCK.lock();
        try {
            return waiting.toArray(new Item[0]);
        } finally {
            LOCK.unlock();
        }
    }

    public boolean cancel(Item item) {
        LOCK.lock();
        try {
            return waiting.remove(item);
        } finally {
            LOCK.unlock();
        }
    }

    /** Like the controller's number of executors; 0 keeps every item waiting. */
    public void setExecutors(int count) {
        LOCK.lock();
        try {
            executorCount = count;
            dispatch();
        } finally {
            LOCK.unlock();
        }
    }

    private void dispatch() {
        while (busy < executorCount && !waiting.isEmpty()) {
            Item item = waiting.remove(0);
            Runnable executable = item.task.createExecutable(item, authenticate(item));
            busy++;
            executors.execute(() -> {
                try {
                    executable.run();
                } finally {
                    LOCK.lock();
                    try {
                        busy--;
                        dispatch();
                    } finally {
                        LOCK.unlock();
                    }
                }
            });
        }
    }

    private static Authentication authenticate(Item item) {
        for (QueueItemAuthenticatorProvider provider
                : ExtensionList.lookup(QueueItemAuthenticatorProvider.class)) {
            for (QueueItemAuthenticator authenticator : provider.getAuthenticators()) {
                Authentication auth = authenticator.authenticate2(item);
                if (auth != null) return auth;
            }
        }
        // With no authenticator answering, this stub runs the item as anonymous, unlike Jenkins,
        // which falls back to the task's default authentication, SYSTEM unless the task overrides
        // it.
        return Jenkins.ANONYMOUS2;
    }

    /** Something that can be built: it makes the executable for a queue item. */
    public interface Task {
        Runnable createExecutable(Item item, Authentication authentication);
    }

    public interface QueueAction extends Action {
        boolean shouldSchedule(List<Action> actions);
    }

    public abstract static class QueueDecisionHandler implements ExtensionPoint {
        public abstract boolean shouldSchedule(Task task, List<Action> actions);
    }

    public static final class Item {
        public final Task task;
        private final long id;
        private final List<Action> actions;

        Item(Task task, long id, List<Action> actions) {
            this.task = task;
            this.id = id;
            this.actions = List.copyOf(actions);
        }

        public long getId() {
            return id;
        }

        public List<Action> getAllActions() {
            return actions;
        }

        public <A> A getAction(Class<A> type) {
            return actions.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
        }

        public <A> List<A> getActions(Class<A> type) {
            return actions.stream().filter(type::isInstance).map(type::cast).toList();
        }
    }
}
