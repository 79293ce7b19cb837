// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jenkins.model.Jenkins;

import org.springframework.security.core.Authentication;

/** A user known by id, with its properties (such as the sign-in credentials). */
public final class User {
    private static final Map<String, User> USERS = new ConcurrentHashMap<>();
    private final String id;
    private final Map<Class<?>, Object> properties = new ConcurrentHashMap<>();

    private User(String id) {
        this.id = id;
    }

    public static User get(String id) {
        return USERS.computeIfAbsent(id, User::new);
    }

    /** The user of the current authentication, or null for anonymous and SYSTEM. */
    public static User current() {
        Authentication auth = Jenkins.getAuthentication2();
        if (auth == Jenkins.ANONYMOUS2 || auth == hudson.security.ACL.SYSTEM2) return null;
        return get(auth.getName());
    }

    public String getId() {
        return id;
    }

    public <P> P getProperty(Class<P> type) {
        return type.cast(properties.get(type));
    }

    public void addProperty(Object property) {
        properties.put(property.getClass(), property);
    }
}
