// Stand-in host (not Jenkins): loads the plugin, runs its initializers and periodic work, and
// serves its root actions over HTTP, plainly.
package stubs.host;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.CredentialsScope;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.init.Initializer;
import hudson.model.AsyncPeriodicWork;
import hudson.util.Secret;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import jenkins.model.Jenkins;
import jenkins.util.Timer;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.jenkinsci.plugins.oic.OicSecurityRealm;
import org.jenkinsci.plugins.plaincredentials.StringCredentials;

import stubs.Settings;
import tools.jackson.databind.JsonNode;

/**
 * Starts the stand-in controller over a JENKINS_HOME prepared from stubs/settings.json: the saved
 * plugin configuration, the string credentials in SYSTEM scope and the OpenID Connect realm. It
 * finds the plugin's @Extension classes in its classes folder, makes one instance of each, runs
 * the @Initializer methods once, each AsyncPeriodicWork on its period, and serves HTTP.
 */
public final class JenkinsHost {
    public static final String CONFIGURATION = "ch.so.agi.jenkins.delivery.config.DeliveryPluginConfiguration";

    private JenkinsHost() {
    }

    /** java stubs.host.JenkinsHost PLUGIN_CLASSES [PORT]; JENKINS_HOME names the home folder. */
    public static void main(String[] args) throws Exception {
        Path home = Path.of(System.getenv().getOrDefault("JENKINS_HOME", "work/jenkins-home"));
        start(home, args.length > 1 ? Integer.parseInt(args[1]) : 8081, Path.of(args[0]));
        System.out.println("Jenkins stand-in serves http://localhost:"
                + (args.length > 1 ? args[1] : "8081") + "/data-delivery/");
    }

    public static void start(Path home, int port, Path pluginClasses) throws Exception {
        prepare(home);
        JsonNode settings = Settings.get();
        settings.path("credentials").properties().forEach(entry -> CredentialsProvider.store(
                credential(entry.getKey(), entry.getValue().asString())));
        new Jenkins(home.toFile(), new OicSecurityRealm("jenkins-delivery", "sub"));
        List<Class<?>> classes = pluginClasses(pluginClasses);
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(Extension.class)) {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                ExtensionList.register(constructor.newInstance());
            }
        }
        for (Class<?> type : classes) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Initializer.class) && Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    method.invoke(null);
                }
            }
        }
        for (AsyncPeriodicWork work : ExtensionList.lookup(AsyncPeriodicWork.class)) {
            Timer.get().scheduleWithFixedDelay(work::doRun, work.getRecurrencePeriod(),
                    work.getRecurrencePeriod(), TimeUnit.MILLISECONDS);
        }
        Server server = new Server(new java.net.InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new Web()), "/*");
        server.setHandler(context);
        server.start();
    }

    /** Writes the plugin configuration as Jenkins keeps it, unless the home already has one. */
    private static void prepare(Path home) throws Exception {
        Files.createDirectories(home);
        Path saved = home.resolve(CONFIGURATION + ".xml");
        if (Files.exists(saved)) return;
        JsonNode settings = Settings.get();
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<" + CONFIGURATION + ">\n");
        for (Map.Entry<String, String> field : Map.of(
                "backendBaseUri", "http://admin:8080/internal/ingestion/",
                "issuer", settings.path("issuer").asString(),
                "publicOrigin", settings.path("publicOrigin").asString(),
                "instance", settings.path("instance").asString(),
                "maxUploadBytes", settings.path("maxUploadBytes").asString()).entrySet()) {
            xml.append("  <").append(field.getKey()).append('>').append(field.getValue())
                    .append("</").append(field.getKey()).append(">\n");
        }
        Files.writeString(saved, xml.append("</").append(CONFIGURATION).append(">\n"));
    }

    private static StringCredentials credential(String id, String value) {
        Secret secret = Secret.fromString(value);
        return new StringCredentials() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public CredentialsScope getScope() {
                return CredentialsScope.SYSTEM;
            }

            @Override
            public Secret getSecret() {
                return secret;
            }
        };
    }

    private static List<Class<?>> pluginClasses(Path root) throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                classes.add(Class.forName(name, false, JenkinsHost.class.getClassLoader()));
            }
        }
        return classes;
    }
}
