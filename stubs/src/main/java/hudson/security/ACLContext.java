// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.security;

public interface ACLContext extends AutoCloseable {
    @Override
    void close();
}
