// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model;

import hudson.security.Permission;

public interface Item {
    Permission READ = new Permission("Job/Read");
    Permission BUILD = new Permission("Job/Build");
    Permission WORKSPACE = new Permission("Job/Workspace");
    Permission CANCEL = new Permission("Job/Cancel");
}
