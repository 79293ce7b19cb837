// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model;

public abstract class Cause {
    public abstract String getShortDescription();
}
