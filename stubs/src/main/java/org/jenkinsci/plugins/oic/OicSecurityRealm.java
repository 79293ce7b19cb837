// Stand-in for the OpenID Connect Authentication plugin, not the real API: only what this plugin calls.
package org.jenkinsci.plugins.oic;

import hudson.security.SecurityRealm;

/** Sign-in through an OpenID Connect client; the user name is taken from one token claim. */
public class OicSecurityRealm extends SecurityRealm {
    private final String clientId;
    private final String userNameField;

    public OicSecurityRealm(String clientId, String userNameField) {
        this.clientId = clientId;
        this.userNameField = userNameField;
    }

    public String getClientId() {
        return clientId;
    }

    public String getUserNameField() {
        return userNameField;
    }
}
