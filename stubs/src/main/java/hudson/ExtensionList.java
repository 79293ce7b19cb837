// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The registered extensions of one type, in registration order. */
public final class ExtensionList<T> extends ArrayList<T> {
    private static final List<Object> REGISTERED = new CopyOnWriteArrayList<>();

    private ExtensionList(List<T> found) {
        super(found);
    }

    public static void register(Object extension) {
        REGISTERED.add(extension);
    }

    public static <T> ExtensionList<T> lookup(Class<T> type) {
        return new ExtensionList<>(REGISTERED.stream().filter(type::isInstance).map(type::cast).toList());
    }

    public <U extends T> U get(Class<U> type) {
        return stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }
}
