// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model;

import java.util.List;

/** Holds why a build was scheduled. */
public class CauseAction extends InvisibleAction {
    private final List<Cause> causes;

    public CauseAction(Cause... causes) {
        this.causes = List.of(causes);
    }
}
