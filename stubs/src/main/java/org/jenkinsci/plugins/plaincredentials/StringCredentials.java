// Stand-in for the Plain Credentials plugin, not the real API: only what this plugin calls.
package org.jenkinsci.plugins.plaincredentials;

import com.cloudbees.plugins.credentials.CredentialsScope;

import hudson.util.Secret;

public interface StringCredentials {
    String getId();

    CredentialsScope getScope();

    Secret getSecret();
}
