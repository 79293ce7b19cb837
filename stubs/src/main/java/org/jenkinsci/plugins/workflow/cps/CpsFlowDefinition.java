// Stand-in for the Jenkins Pipeline Groovy plugin, not the real API: only what this plugin calls.
package org.jenkinsci.plugins.workflow.cps;

/** A pipeline given as a Groovy script, run in the sandbox or not. */
public class CpsFlowDefinition {
    private final String script;
    private final boolean sandbox;

    public CpsFlowDefinition(String script, boolean sandbox) {
        this.script = script;
        this.sandbox = sandbox;
    }

    public String getScript() {
        return script;
    }

    public boolean isSandbox() {
        return sandbox;
    }
}
