// Stand-in for the Jenkins Pipeline Step API plugin, not the real API: only what this plugin calls.
package org.jenkinsci.plugins.workflow.steps;

public abstract class Step {
    public abstract StepExecution start(StepContext context) throws Exception;
}
