// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model;

import hudson.ExtensionPoint;

/** An action served at /<urlName>/ by the host. */
public interface RootAction extends Action, ExtensionPoint {
}
