// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model;

public interface TopLevelItem extends Item {
}
