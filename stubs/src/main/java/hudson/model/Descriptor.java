// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model;

/** Describes a kind of object; the described class is the one this descriptor is nested in. */
public abstract class Descriptor<T> {
    public Class<?> clazz() {
        return getClass().getEnclosingClass();
    }

    public abstract String getDisplayName();

    public static class FormException extends Exception {
    }
}
