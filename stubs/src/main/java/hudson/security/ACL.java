// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.security;

import java.util.List;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

/** Holds the authentication of the current thread. */
public final class ACL {
    public static final Authentication SYSTEM2 = new UsernamePasswordAuthenticationToken(
            "SYSTEM", null, List.of(SecurityRealm.AUTHENTICATED_AUTHORITY2));
    private static final ThreadLocal<Authentication> CURRENT = new ThreadLocal<>();

    private ACL() {
    }

    /** The current thread's authentication, null when none was set. */
    public static Authentication current() {
        return CURRENT.get();
    }

    /** Runs as the given authentication until the returned context is closed. */
    public static ACLContext as2(Authentication auth) {
        Authentication previous = CURRENT.get();
        CURRENT.set(auth);
        return () -> CURRENT.set(previous);
    }
}
