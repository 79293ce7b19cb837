// Stand-in for the Matrix Authorization plugin, not the real API: only what this plugin calls.
package org.jenkinsci.plugins.matrixauth.inheritance;

/** Permissions granted above an item do not apply to it. */
public class NonInheritingStrategy {
}
