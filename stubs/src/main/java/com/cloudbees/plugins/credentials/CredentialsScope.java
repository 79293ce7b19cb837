// Stand-in for the Credentials plugin, not the real API: only what this plugin calls.
package com.cloudbees.plugins.credentials;

public enum CredentialsScope {
    SYSTEM
}
