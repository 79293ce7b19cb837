// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package jenkins.model;

import hudson.model.Queue;
import hudson.model.TopLevelItem;
import hudson.security.ACL;
import hudson.security.Permission;
import hudson.security.SecurityRealm;
import hudson.security.csrf.CrumbIssuer;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/** The one running controller: its home folder, items, queue, sign-in realm and crumb issuer. */
public final class Jenkins {
    public static final Authentication ANONYMOUS2 = new AnonymousAuthenticationToken(
            "anonymous", "anonymous", List.of(new SimpleGrantedAuthority("anonymous")));
    public static final Permission READ = new Permission("Overall/Read");
    private static volatile Jenkins instance;
    private final File root;
    private final SecurityRealm realm;
    private final Queue queue = new Queue();
    private final CrumbIssuer crumbIssuer = new CrumbIssuer();
    private final Map<String, TopLevelItem> items = new ConcurrentHashMap<>();

    public Jenkins(File root, SecurityRealm realm) {
        this.root = root;
        this.realm = realm;
        instance = this;
    }

    public static Jenkins get() {
        if (instance == null) throw new IllegalStateException("Jenkins is not running");
        return instance;
    }

    /** The running controller, or null before start. */
    public static Jenkins getInstanceOrNull() {
        return instance;
    }

    public static Authentication getAuthentication2() {
        Authentication auth = ACL.current();
        return auth == null ? ANONYMOUS2 : auth;
    }

    /** Everyone signed in may read; anonymous callers are refused. */
    public void checkPermission(Permission permission) {
        // Any caller other than the anonymous token passes, whatever the permission, whereas
        // Jenkins asks the configured authorization strategy whether the caller holds it.
        if (getAuthentication2() == ANONYMOUS2) {
            throw new AccessDeniedException("anonymous is missing the " + permission + " permission");
        }
    }

    public SecurityRealm getSecurityRealm() {
        return realm;
    }

    public TopLevelItem getItem(String name) {
        // This stub returns the item to any caller, whereas Jenkins hides items the caller may not
        // read.
        return items.get(name);
    }

    public <T extends TopLevelItem> T createProject(Class<T> type, String name) throws IOException {
        try {
            T item = type.getConstructor(String.class).newInstance(name);
            if (items.putIfAbsent(name, item) != null) throw new IOException(name + " already exists");
            return item;
        } catch (ReflectiveOperationException failure) {
            throw new IOException(failure);
        }
    }

    public Queue getQueue() {
        return queue;
    }

    public File getRootDir() {
        return root;
    }

    public CrumbIssuer getCrumbIssuer() {
        return crumbIssuer;
    }
}
