// Stand-in support (not part of the plugin): the settings file that the stand-ins share.
package stubs;

import java.nio.file.Files;
import java.nio.file.Path;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Stand-in support, not part of the plugin: reads the one settings file (stubs/settings.json, or
 * the path in DI_STUBS_SETTINGS) that the stand-in Jenkins and the stand-in servers share.
 */
public final class Settings {
    public static final ObjectMapper JSON = new ObjectMapper();
    private static JsonNode settings;

    private Settings() {
    }

    public static synchronized JsonNode get() {
        if (settings == null) {
            String path = System.getenv().getOrDefault("DI_STUBS_SETTINGS", "stubs/settings.json");
            try {
                settings = JSON.readTree(Files.readAllBytes(Path.of(path)));
            } catch (Exception failure) {
                throw new IllegalStateException("Cannot read stand-in settings " + path, failure);
            }
        }
        return settings;
    }

    public static String credential(String id) {
        return get().path("credentials").path(id).asString();
    }
}
