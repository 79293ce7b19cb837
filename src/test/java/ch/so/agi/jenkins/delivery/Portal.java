/*
 * Drives the plugin's web portal over HTTP the way a browser would, for the integration tests. The
 * first instance in a JVM wipes target/test-home and starts one Jenkins host on port 18081. Each
 * instance keeps its own cookie-holding client. Every page fetched through get or post is scanned
 * for a Jenkins crumb, which submit and upload send back, so a page must be loaded before a form
 * is posted. The usual order is login or signedIn, then prepare and upload, then polling through
 * state, await, idle and statusVersion, with user and dataset details read from the shared
 * Settings JSON.
 */
package ch.so.agi.jenkins.delivery;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubs.Settings;
import stubs.host.JenkinsHost;
import tools.jackson.databind.JsonNode;

/** A browser session against the stand-in Jenkins that the tests start once, with this plugin. */
public final class Portal {
    /**
     * Sent as the Origin header of every form post and upload. It is not the address the client
     * connects to; that address is BASE.
     */
    public static final String ORIGIN = "http://localhost:8081";
    private static final String BASE = "http://localhost:18081";
    /**
     * Read and set only under the class lock in the constructor, so the host starts once per JVM
     * however many test classes create a Portal.
     */
    private static boolean started;
    /**
     * The cookie manager keeps the session cookie from login, so later requests of this instance
     * stay signed in. NO_PROXY keeps any system proxy out of the localhost calls.
     */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .proxy(HttpClient.Builder.NO_PROXY).build();
    /**
     * Holds the last crumb that remember found. It stays empty until a page carrying a crumb has
     * been fetched, and until then submit sends an empty Jenkins-Crumb.
     */
    private String crumb = "";

    public Portal() throws Exception {
        synchronized (Portal.class) {
            if (!started) {
                Path home = Path.of("target/test-home");
                if (Files.exists(home)) {
                    try (Stream<Path> files = Files.walk(home)) {
                        // Sorting in reverse path order deletes each file before the directory
                        // that holds it, because File.delete cannot remove a non-empty directory.
                        // Its false result is ignored.
                        files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
                    }
                }
                // The host loads this plugin from target/classes, so the main code must be
                // compiled before these tests run.
                JenkinsHost.start(home, 18081, Path.of("target/classes"));
                started = true;
            }
        }
    }

    /**
     * Answers the entry at this position of the settings' datasets array. For an index past the
     * end, get answers null.
     */
    public static JsonNode dataset(int index) {
        return Settings.get().path("datasets").get(index);
    }

    /**
     * Every page goes through remember, so a crumb on the page replaces the stored one.
     */
    public HttpResponse<String> get(String path) throws Exception {
        return remember(http.send(HttpRequest.newBuilder(URI.create(BASE + path)).build(),
                HttpResponse.BodyHandlers.ofString()));
    }

    public HttpResponse<String> post(String path, Map<String, String> form) throws Exception {
        // Only the values are URL-encoded; the keys are joined as they are, so they must already
        // be form-safe. Fields follow the map's iteration order.
        String body = form.entrySet().stream().map(field -> field.getKey() + "="
                + URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        // Form posts carry the Origin header. The crumb travels as a form field, which submit
        // adds, not as a header.
        return remember(http.send(HttpRequest.newBuilder(URI.create(BASE + path))
                .header("Origin", ORIGIN).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()));
    }

    /** Posts a form of the portal with the session's crumb and a fresh command id. */
    public HttpResponse<String> submit(String action, Map<String, String> fields) throws Exception {
        // Copies the fields into a LinkedHashMap because the caller may pass an immutable Map.of.
        // A crumb in fields is overwritten, while a commandId the caller supplies is kept.
        Map<String, String> form = new java.util.LinkedHashMap<>(fields);
        form.put("Jenkins-Crumb", crumb);
        // Unless the caller supplies one, each call sends a different random commandId.
        form.putIfAbsent("commandId", UUID.randomUUID().toString());
        return post("/data-delivery/" + action, form);
    }

    private HttpResponse<String> remember(HttpResponse<String> response) {
        // Matches either a hidden crumb input, with name before value in the same tag, or a
        // data-crumb attribute, and takes the first match on the page. Group 1 or group 2 is set,
        // depending on which alternative matched. A page with neither leaves the previous crumb in
        // place.
        Matcher found = Pattern.compile("name=\"Jenkins-Crumb\"[^>]*value=\"([0-9a-f]+)\"|data-crumb=\"([0-9a-f]+)\"")
                .matcher(response.body());
        if (found.find()) crumb = found.group(1) != null ? found.group(1) : found.group(2);
        return response;
    }

    public Portal login() throws Exception {
        JsonNode user = Settings.get().path("user");
        // Posts the settings user's credentials to the Jenkins login form. The response is not
        // checked, so a failed login shows up only in later requests.
        post("/login", Map.of("username", user.path("username").asString(),
                "password", user.path("password").asString(), "from", "/data-delivery/"));
        return this;
    }

    /** Signs in and confirms the identity where the backend does not know it yet. */
    public Portal signedIn() throws Exception {
        login();
        // A 403 on the portal start page is answered with the identify command. The following get
        // then loads the page, and with it a fresh crumb, as the signed-in person.
        if (get("/data-delivery/").statusCode() == 403) submit("identify", Map.of());
        get("/data-delivery/");
        return this;
    }

    /** Prepares a delivery of the dataset and answers its id. */
    public String prepare(int dataset, String mode) throws Exception {
        JsonNode set = dataset(dataset);
        HttpResponse<String> answer = submit("prepare", Map.of("datasetId", set.path("datasetId").asString(),
                "issueId", set.path("issueId").asString(), "mode", mode, "comment", "Test",
                "configurationDigest", set.path("configurationDigest").asString()));
        // Expects a redirect whose Location ends in id= followed by the delivery id. The greedy
        // pattern drops everything up to the last id=, and orElseThrow fails when no Location
        // header came back.
        return answer.headers().firstValue("Location").orElseThrow().replaceAll(".*id=", "");
    }

    /**
     * Loads the upload form first so that the stored crumb belongs to that page. It then posts a
     * hand-built multipart body with a single file part.
     */
    public HttpResponse<String> upload(String id, String name, String csv) throws Exception {
        get("/data-delivery/uploadForm?id=" + id);
        // The random suffix makes it unlikely that the boundary also appears inside the CSV.
        String boundary = "----delivery" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The name is placed into the part header as it is, so it must not contain a double quote
        // or a line break.
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: text/csv\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(csv.getBytes(StandardCharsets.UTF_8));
        // The closing delimiter, with its two trailing dashes, ends the body after the CSV bytes.
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // Here the crumb goes as a header, and each upload gets a new Idempotency-Key. The
        // response bypasses remember, so the stored crumb stays the one from the upload form.
        return http.send(HttpRequest.newBuilder(URI.create(BASE + "/data-delivery/upload?id=" + id))
                .header("Origin", ORIGIN).header("Jenkins-Crumb", crumb)
                .header("Idempotency-Key", UUID.randomUUID().toString())
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** The state label that the status page shows. */
    public String state(String id) throws Exception {
        // Captures the text after the element whose id is state, up to the next '<'. Answers null
        // when the status page has no such element.
        Matcher state = Pattern.compile("id=\"state\">([^<]*)<").matcher(get("/data-delivery/status?id=" + id).body());
        return state.find() ? state.group(1) : null;
    }

    /** Waits up to a minute for the delivery to show the label. */
    public String await(String id, String label) throws Exception {
        String now = null;
        // Polls 240 times, 250 ms apart, which is about one minute. The state is read before each
        // sleep, and the loop stops as soon as it matches. On timeout the method answers the last
        // value seen, which may be null or another label, so callers compare the result.
        for (int i = 0; i < 240 && !label.equals(now = state(id)); i++) Thread.sleep(250);
        return now;
    }

    /** Waits up to a minute until none of the person's deliveries waits for or is in processing. */
    public void idle() throws Exception {
        // Any of these four labels anywhere on the start page counts as a delivery that is not
        // finished.
        Pattern busy = Pattern.compile("Versiegelt|In Warteschlange|Eingang wird geprüft|Verarbeitung läuft");
        // After the last poll the method returns without error, even if a busy label is still
        // shown.
        for (int i = 0; i < 240 && busy.matcher(get("/data-delivery/").body()).find(); i++) Thread.sleep(250);
    }

    /** Answers the status version that the status page's forms carry. */
    public String statusVersion(String id) throws Exception {
        // Takes the first statusVersion field on the page, which the cancel and retry posts then
        // send back. Answers null when no form carries one.
        Matcher version = Pattern.compile("name=\"statusVersion\"[^>]*value=\"([0-9]+)\"")
                .matcher(get("/data-delivery/status?id=" + id).body());
        return version.find() ? version.group(1) : null;
    }
}
