// Stand-in for the Credentials plugin, not the real API: only what this plugin calls.
package com.cloudbees.plugins.credentials;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.security.core.Authentication;

/** The credentials stored at the root of the controller. */
public final class CredentialsProvider {
    private static final List<Object> STORE = new CopyOnWriteArrayList<>();

    private CredentialsProvider() {
    }

    public static void store(Object credentials) {
        STORE.add(credentials);
    }

    public static <C> List<C> lookupCredentialsInItemGroup(
            Class<C> type, Object itemGroup, Authentication authentication, List<?> requirements) {
        return STORE.stream().filter(type::isInstance).map(type::cast).toList();
    }
}
