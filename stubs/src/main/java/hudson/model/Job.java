// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A job holding its properties. */
public abstract class Job<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> {
    private final List<JobProperty<?>> properties = new CopyOnWriteArrayList<>();

    public void addProperty(JobProperty<?> property) {
        properties.add(property);
    }

    public void removeProperty(Class<?> type) {
        properties.removeIf(type::isInstance);
    }

    public <P> P getProperty(Class<P> type) {
        return properties.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }
}
