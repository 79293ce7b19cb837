// Stand-in for the Jenkins Pipeline Step API plugin, not the real API: only what this plugin calls.
package org.jenkinsci.plugins.workflow.steps;

import java.io.IOException;

/** What a running step can ask for: its Run, workspace FilePath and TaskListener. */
public abstract class StepContext {
    public abstract <T> T get(Class<T> key) throws IOException, InterruptedException;
}
