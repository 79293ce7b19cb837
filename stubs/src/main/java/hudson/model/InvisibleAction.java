// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model;

/** An action with no page, icon or link. */
public abstract class InvisibleAction implements Action {
    @Override
    public final String getIconFileName() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public String getUrlName() {
        return null;
    }
}
