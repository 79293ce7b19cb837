// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model;

import hudson.ExtensionPoint;
import hudson.security.ACL;
import hudson.security.ACLContext;

import java.util.concurrent.atomic.AtomicBoolean;

/** Work the host runs every getRecurrencePeriod() milliseconds, as SYSTEM, never twice at once. */
public abstract class AsyncPeriodicWork implements ExtensionPoint {
    public final String name;
    private final AtomicBoolean running = new AtomicBoolean();

    protected AsyncPeriodicWork(String name) {
        this.name = name;
    }

    public abstract long getRecurrencePeriod();

    protected abstract void execute(TaskListener listener) throws Exception;

    public final void doRun() {
        if (!running.compareAndSet(false, true)) return;
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            execute(() -> System.out);
        } catch (Exception failure) {
            System.err.println(name + " failed: " + failure);
        } finally {
            running.set(false);
        }
    }
}
