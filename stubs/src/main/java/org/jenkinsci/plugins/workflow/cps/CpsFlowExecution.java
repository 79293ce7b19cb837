// Stand-in for the Jenkins Pipeline Groovy plugin, not the real API: only what this plugin calls.
package org.jenkinsci.plugins.workflow.cps;

import hudson.model.Result;

import org.springframework.security.core.Authentication;

/** The running script of one run: who it runs as, and the thread to interrupt. */
public class CpsFlowExecution {
    private final Authentication authentication;
    private volatile Thread thread;
    private volatile Result interruption;

    public CpsFlowExecution(Authentication authentication) {
        this.authentication = authentication;
    }

    public Authentication getAuthentication2() {
        return authentication;
    }

    /** Stops the running step: its thread is interrupted and the run ends with the result. */
    public void interrupt(Result result) {
        interruption = result;
        Thread running = thread;
        if (running != null) running.interrupt();
    }

    public Result getInterruption() {
        return interruption;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }
}
