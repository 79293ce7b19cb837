// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package jenkins.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/** The shared scheduler for short background work. */
public final class Timer {
    private static final ScheduledExecutorService TIMER = new ScheduledThreadPoolExecutor(4, work -> {
        Thread thread = new Thread(work, "jenkins.util.Timer");
        thread.setDaemon(true);
        return thread;
    });

    private Timer() {
    }

    public static ScheduledExecutorService get() {
        return TIMER;
    }
}
