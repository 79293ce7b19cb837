// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson;

import hudson.model.Saveable;

import java.io.IOException;

/** Saves the object once, on commit; closing without commit saves nothing. */
public class BulkChange implements AutoCloseable {
    private final Saveable saveable;

    public BulkChange(Saveable saveable) {
        this.saveable = saveable;
    }

    public void commit() throws IOException {
        saveable.save();
    }

    @Override
    public void close() {
    }
}
