// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model;

/** Build parameters given with a schedule. */
public class ParametersAction extends InvisibleAction {
}
