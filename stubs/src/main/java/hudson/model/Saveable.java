// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model;

import java.io.IOException;

public interface Saveable {
    void save() throws IOException;
}
