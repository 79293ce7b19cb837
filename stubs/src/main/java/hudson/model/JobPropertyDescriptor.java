// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model;

public abstract class JobPropertyDescriptor extends Descriptor<JobProperty<?>> {
    public abstract boolean isApplicable(Class<? extends Job> type);
}
