// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson;

import java.io.IOException;

/** Fails a build with only its message in the log. */
public class AbortException extends IOException {
    public AbortException(String message) {
        super(message);
    }
}
