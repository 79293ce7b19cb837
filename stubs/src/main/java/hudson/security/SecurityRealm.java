// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.security;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/** How people sign in. */
public abstract class SecurityRealm {
    public static final GrantedAuthority AUTHENTICATED_AUTHORITY2 =
            new SimpleGrantedAuthority("authenticated");

    /** Where sign-in starts, relative to the root URL: the stand-in's sign-in page. */
    public String getLoginUrl() {
        return "login";
    }
}
