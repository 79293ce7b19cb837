// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model.listeners;

import hudson.ExtensionList;
import hudson.ExtensionPoint;
import hudson.model.Run;
import hudson.model.TaskListener;

/** Told when a run has ended. */
public abstract class RunListener<R extends Run<?, ?>> implements ExtensionPoint {
    public void onCompleted(R run, TaskListener listener) {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void fireCompleted(Run<?, ?> run, TaskListener listener) {
        for (RunListener each : ExtensionList.lookup(RunListener.class)) {
            try {
                each.onCompleted(run, listener);
            } catch (RuntimeException failure) {
                listener.getLogger().println("RunListener failed: " + failure);
            }
        }
    }
}
