// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package jenkins.security;

import hudson.model.Queue;

import org.springframework.security.core.Authentication;

public abstract class QueueItemAuthenticator {
    /** The authentication to run the item as, or null to leave it to others. */
    public abstract Authentication authenticate2(Queue.Item item);
}
