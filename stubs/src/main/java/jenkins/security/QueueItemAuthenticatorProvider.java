// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package jenkins.security;

import hudson.ExtensionPoint;

import java.util.List;

public abstract class QueueItemAuthenticatorProvider implements ExtensionPoint {
    public abstract List<QueueItemAuthenticator> getAuthenticators();
}
