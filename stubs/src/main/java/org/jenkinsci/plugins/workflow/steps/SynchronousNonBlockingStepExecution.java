// Stand-in for the Jenkins Pipeline Step API plugin, not the real API: only what this plugin calls.
package org.jenkinsci.plugins.workflow.steps;

/** A step whose work is the run method, done while the pipeline waits. */
public abstract class SynchronousNonBlockingStepExecution<T> extends StepExecution {
    private final transient StepContext context;

    protected SynchronousNonBlockingStepExecution(StepContext context) {
        this.context = context;
    }

    protected abstract T run() throws Exception;

    public StepContext getContext() {
        return context;
    }

    @Override
    public final Object start() throws Exception {
        return run();
    }
}
