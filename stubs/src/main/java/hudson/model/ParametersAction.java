// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model;

import java.util.Map;

/** Build parameters given with a schedule. */
public class ParametersAction extends InvisibleAction {
    private final Map<String, String> parameters;

    public ParametersAction(Map<String, String> parameters) {
        this.parameters = Map.copyOf(parameters);
    }
}
