// Stand-in for the Matrix Authorization plugin, not the real API: only what this plugin calls.
package hudson.security;

import hudson.model.Job;
import hudson.model.JobProperty;

import java.util.Map;
import java.util.Set;

import org.jenkinsci.plugins.matrixauth.PermissionEntry;
import org.jenkinsci.plugins.matrixauth.inheritance.NonInheritingStrategy;

/** A job property holding who has which permission on the job. */
public class AuthorizationMatrixProperty extends JobProperty<Job<?, ?>> {
    private final Map<Permission, Set<PermissionEntry>> grants;

    public AuthorizationMatrixProperty(
            Map<Permission, Set<PermissionEntry>> grants, NonInheritingStrategy strategy) {
        this.grants = Map.copyOf(grants);
    }
}
