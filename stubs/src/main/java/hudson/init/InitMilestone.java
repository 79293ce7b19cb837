// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.init;

public enum InitMilestone {
    JOB_LOADED
}
