// Stand-in for the Matrix Authorization plugin, not the real API: only what this plugin calls.
package org.jenkinsci.plugins.matrixauth;

public enum AuthorizationType {
    USER
}
