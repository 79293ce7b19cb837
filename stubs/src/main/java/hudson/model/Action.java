// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model;

public interface Action {
    String getIconFileName();

    String getDisplayName();

    String getUrlName();
}
