// Stand-in for the OpenID Connect Authentication plugin, not the real API: only what this plugin calls.
package org.jenkinsci.plugins.oic;

/** A signed-in user's access token and when it expires. */
public class OicCredentials {
    private final String accessToken;
    private final Long expiresAtMillis;

    public OicCredentials(String accessToken, Long expiresAtMillis) {
        this.accessToken = accessToken;
        this.expiresAtMillis = expiresAtMillis;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Long getExpiresAtMillis() {
        return expiresAtMillis;
    }
}
