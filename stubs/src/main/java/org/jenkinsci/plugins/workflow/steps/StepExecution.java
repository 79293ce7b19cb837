// Stand-in for the Jenkins Pipeline Step API plugin, not the real API: only what this plugin calls.
package org.jenkinsci.plugins.workflow.steps;

import java.io.Serializable;

/** One execution of a step; start runs it to its end on the calling thread. */
public abstract class StepExecution implements Serializable {
    public abstract Object start() throws Exception;
}
