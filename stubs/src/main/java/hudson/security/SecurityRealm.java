// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.security;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/** How people sign in. */
public abstract class SecurityRealm {
    public static final GrantedAuthority AUTHENTICATED_AUTHORITY2 =
            new SimpleGrantedAuthority("authenticated");
}
