/*
 * Typed client for the ingestion backend's REST API, with two kinds of calls. User calls send the
 * signed-in user's access token plus the plugin credential. Service calls for the dispatch and
 * execution lifecycle send a service token, which is renewed and retried once on 401. Every call
 * goes through request, which builds the headers and JSON body and sends them with BoundedHttp,
 * and then through checked, which maps non-2xx statuses to DeliveryProblem; most calls then parse
 * the body into a Wire record with read. Commands carry an Idempotency-Key, either the caller's
 * command UUID or a fresh random one.
 */
package ch.so.agi.jenkins.delivery.client;

import ch.so.agi.jenkins.delivery.config.DeliveryPluginConfiguration;
import ch.so.agi.jenkins.delivery.identity.JenkinsOidcActorResolver;
import ch.so.agi.jenkins.delivery.identity.ServiceTokenClient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tools.jackson.databind.JsonNode;

public final class IngestionApiClient {

    /**
     * Supplies backendBaseUri, against which every relative path is resolved.
     */
    private final DeliveryPluginConfiguration config;

    public IngestionApiClient() {
        this(DeliveryPluginConfiguration.get());
    }

    public IngestionApiClient(DeliveryPluginConfiguration config) {
        this.config = config;
    }

    public void identify(JenkinsOidcActorResolver.UserTokenContext user, UUID command) {
        // Posts only a schema version; once checked accepts the status, the response body is
        // ignored.
        user("identity", "POST", user, command, Map.of("schemaVersion", 1));
    }

    public List<Wire.Eligible> listEligible(
            JenkinsOidcActorResolver.UserTokenContext user, String search) {
        // The search text is URL-encoded, and only the first page of at most 100 datasets is
        // requested.
        return List.of(read(user(
                        "datasets?offset=0&limit=100&search="
                                + URLEncoder.encode(search, StandardCharsets.UTF_8),
                        "GET", user, null, null),
                Wire.Eligible[].class));
    }

    public Wire.Created create(
            JenkinsOidcActorResolver.UserTokenContext user,
            UUID command,
            Wire.Create input) {
        return read(user("submissions", "POST", user, command, input), Wire.Created.class);
    }

    public Wire.UploadPermit uploadPermit(
            JenkinsOidcActorResolver.UserTokenContext user, UUID id) {
        return read(user("submissions/" + id + "/upload-permit", "GET", user, null, null),
                Wire.UploadPermit.class);
    }

    public Wire.Created seal(
            JenkinsOidcActorResolver.UserTokenContext user,
            UUID id,
            UUID command,
            Wire.Seal input) {
        return read(user("submissions/" + id + "/seal", "POST", user, command, input),
                Wire.Created.class);
    }

    public Wire.Status getStatus(
            JenkinsOidcActorResolver.UserTokenContext user, UUID id) {
        return read(user("submissions/" + id, "GET", user, null, null), Wire.Status.class);
    }

    public List<Wire.Status> list(JenkinsOidcActorResolver.UserTokenContext user) {
        // Only the first 50 submissions are fetched; no further pages are requested.
        return List.of(read(user("submissions?offset=0&limit=50", "GET", user, null, null),
                Wire.Status[].class));
    }

    public Wire.Report report(JenkinsOidcActorResolver.UserTokenContext user, UUID id) {
        return read(user("submissions/" + id + "/report", "GET", user, null, null),
                Wire.Report.class);
    }

    public Wire.Created retry(
            JenkinsOidcActorResolver.UserTokenContext user,
            UUID id,
            UUID command,
            Wire.Mutation input) {
        return read(user("submissions/" + id + "/retry", "POST", user, command, input),
                Wire.Created.class);
    }

    public Wire.Created cancel(
            JenkinsOidcActorResolver.UserTokenContext user,
            UUID id,
            UUID command,
            Wire.Mutation input) {
        return read(user("submissions/" + id + "/cancel", "POST", user, command, input),
                Wire.Created.class);
    }

    public Wire.Reserved reserve(UUID id, UUID command) {
        BoundedHttp.Response response = service(
                "dispatch/reserve", "POST", command, new Wire.Reserve(id));
        // A 204 means nothing was reserved and yields null, which callers must handle; any other
        // 2xx must carry a Reserved body.
        return response.status() == 204 ? null : read(response, Wire.Reserved.class);
    }

    public Wire.Reserved queued(UUID id, String queueId) {
        // A new random Idempotency-Key on each call means a repeated call goes out as a new
        // command, not as a replay of the earlier one.
        return read(service("dispatch/" + id + "/queued", "POST",
                        UUID.randomUUID(), new Wire.Queued(queueId)),
                Wire.Reserved.class);
    }

    public Wire.SpoolDecision maintainSpool(UUID id) {
        return read(service("dispatch/spool/" + id + "/maintenance", "POST",
                        UUID.randomUUID(), null), Wire.SpoolDecision.class);
    }

    public List<Wire.Reserved> reconcile() {
        return List.of(read(service("dispatch/reconciliation", "GET", null, null),
                Wire.Reserved[].class));
    }

    public void interrupted(UUID dispatch, String runId) {
        // The response body is discarded; only the status is checked.
        service("executions/dispatch/" + dispatch + "/interrupted", "POST",
                UUID.randomUUID(), Map.of("runId", runId));
    }

    public Wire.Claimed claim(Wire.Claim input, UUID command) {
        return read(service("executions/claim", "POST", command, input), Wire.Claimed.class);
    }

    public void heartbeat(UUID id, Wire.Binding binding) {
        // The fence and lease secret obtained from claim travel in Binding; the response is
        // checked but not parsed.
        service("executions/" + id + "/heartbeat", "POST",
                UUID.randomUUID(), binding);
    }

    public void checkpoint(UUID id, Wire.Binding binding, String name, JsonNode evidence) {
        service("executions/" + id + "/checkpoint", "POST",
                UUID.randomUUID(), new Wire.Checkpoint(binding, name, evidence));
    }

    public Wire.Accepted complete(
            UUID id, Wire.Binding binding, JsonNode manifest, UUID command) {
        // Unlike heartbeat, checkpoint and fail, complete takes the caller's command key, so
        // resending the same completion reuses that key.
        return read(service("executions/" + id + "/complete", "POST",
                        command, new Wire.Complete(binding, manifest)), Wire.Accepted.class);
    }

    public void fail(
            UUID id,
            Wire.Binding binding,
            String code,
            Wire.ValidationIssue issue) {
        service("executions/" + id + "/fail", "POST",
                UUID.randomUUID(), new Wire.Fail(binding, code, issue));
    }

    private BoundedHttp.Response user(
            String path,
            String method,
            JenkinsOidcActorResolver.UserTokenContext user,
            UUID command,
            Object payload) {
        // The plugin secret goes out as X-DI-Plugin-Credential on user calls only. A 401 here
        // becomes LOGIN_REQUIRED with no retry.
        return checked(request(path, method, user.accessToken(),
                ServiceTokenClient.pluginSecret(), command, payload), true);
    }

    private BoundedHttp.Response service(
            String path, String method, UUID command, Object payload) {
        ServiceTokenClient tokens = ServiceTokenClient.get();
        BoundedHttp.Response response = request(
                path, method, tokens.acquire(), null, command, payload);
        // On a 401 the cached service token is dropped and the request is sent once more with a
        // newly acquired token. A second 401 is then checked as an ordinary 4xx.
        if (response.status() == 401) {
            tokens.invalidateOn401();
            response = request(path, method, tokens.acquire(), null, command, payload);
        }
        return checked(response, false);
    }

    private BoundedHttp.Response request(
            String path,
            String method,
            String token,
            String plugin,
            UUID command,
            Object payload) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("Accept", "application/json");
        if (plugin != null) {
            headers.put("X-DI-Plugin-Credential", plugin);
        }
        if (command != null) {
            headers.put("Idempotency-Key", command.toString());
        }
        // Without a payload the request has no body and no Content-Type header.
        if (payload != null) {
            headers.put("Content-Type", "application/json");
        }
        // Paths have no leading slash, so resolve keeps the base path only if it ends in a slash:
        // base path /api/ plus submissions gives /api/submissions, whereas /api gives
        // /submissions.
        return BoundedHttp.request(config.backendBaseUri().resolve(path), method, headers,
                payload == null ? null : Wire.JSON.writeValueAsBytes(payload));
    }

    /**
     * A 2xx response is returned. A 401 on a user call becomes LOGIN_REQUIRED. Any 5xx, and
     * anything below 400, becomes 503. Other 4xx keep their status and take the body's code field
     * if it is 1 to 64 uppercase letters or underscores, otherwise INVALID_INPUT. Example: 409
     * with code DATASET_BUSY throws 409 DATASET_BUSY, while 404 with an HTML body throws 404
     * INVALID_INPUT.
     */
    private static BoundedHttp.Response checked(BoundedHttp.Response response, boolean user) {
        if (response.status() >= 200 && response.status() < 300) {
            return response;
        }
        if (response.status() == 401 && user) {
            throw DeliveryProblem.login();
        }
        if (response.status() >= 500 || response.status() < 400) {
            throw DeliveryProblem.unavailable();
        }
        String code = "INVALID_INPUT";
        try {
            // A missing or non-text code yields the empty string, which fails the pattern.
            String candidate = Wire.JSON.readTree(response.body()).path("code").asString("");
            if (candidate.matches("[A-Z_]{1,64}")) {
                code = candidate;
            }
        } catch (RuntimeException ignored) {
        }
        throw new DeliveryProblem(response.status(), code);
    }

    /**
     * Any parse failure, including unknown or missing properties rejected by Wire.JSON, and any
     * null result are reported as 503 rather than as the parser's exception.
     */
    private static <T> T read(BoundedHttp.Response response, Class<T> type) {
        try {
            T value = Wire.JSON.readValue(response.body(), type);
            if (value == null) {
                throw DeliveryProblem.unavailable();
            }
            return value;
        } catch (RuntimeException exception) {
            throw DeliveryProblem.unavailable();
        }
    }
}
