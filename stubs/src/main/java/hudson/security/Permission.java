// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.security;

public final class Permission {
    private final String name;

    public Permission(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
