/*
 * Obtains and caches a client-credentials access token for the executor client from the configured
 * token endpoint. acquire() and invalidateOn401() synchronize on the single shared instance, so
 * token and expiry always change together. A cached token is reused until its computed expiry; a
 * caller that receives a 401 clears the cache so the next acquire() requests a new token.
 */
package ch.so.agi.jenkins.delivery.identity;

import ch.so.agi.jenkins.delivery.client.BoundedHttp;
import ch.so.agi.jenkins.delivery.client.DeliveryProblem;
import ch.so.agi.jenkins.delivery.client.Wire;
import ch.so.agi.jenkins.delivery.config.DeliveryPluginConfiguration;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;

import tools.jackson.databind.JsonNode;

public final class ServiceTokenClient {
    private static final ServiceTokenClient INSTANCE = new ServiceTokenClient();
    private String token;
    /**
     * EPOCH makes the first acquire() always fetch.
     */
    private Instant until = Instant.EPOCH;

    public static ServiceTokenClient get() {
        return INSTANCE;
    }

    public synchronized String acquire() {
        if (token != null && Instant.now().isBefore(until)) return token;
        DeliveryPluginConfiguration config = DeliveryPluginConfiguration.get();
        // The secret is read on each refresh, so a rotated credential takes effect with the next
        // token request.
        String secret = DeliveryCredentials.read(DeliveryPluginConfiguration.SERVICE_CREDENTIAL);
        BoundedHttp.Response response = BoundedHttp.request(config.serviceTokenUri(), "POST",
                Map.of("Content-Type", "application/x-www-form-urlencoded",
                        "Accept", "application/json"),
                BoundedHttp.utf8("grant_type=client_credentials&client_id="
                        + "di-ingestion-executor&client_secret="
                        + URLEncoder.encode(secret, StandardCharsets.UTF_8)));
        // Any status but 200 is unavailable; the body is not inspected.
        if (response.status() != 200) throw DeliveryProblem.unavailable();
        try {
            JsonNode json = Wire.JSON.readTree(response.body());
            String candidate = json.path("access_token").asString("");
            long seconds = json.path("expires_in").asLong(0);
            if (candidate.isBlank() || candidate.length() > 16_384
                    || seconds <= 15
                    || !"Bearer".equals(json.path("token_type").asString("")))
                throw DeliveryProblem.unavailable();
            token = candidate;
            // Cache lifetime is expires_in minus ten seconds, capped at 180: 300 gives 180, 60
            // gives 50, 16 gives 6.
            until = Instant.now().plusSeconds(Math.min(180, seconds - 10));
            return token;
        } catch (RuntimeException failure) {
            // On any failure the cached fields stay untouched.
            throw DeliveryProblem.unavailable();
        }
    }

    public synchronized void invalidateOn401() {
        token = null;
        until = Instant.EPOCH;
    }

    public static String pluginSecret() {
        return DeliveryCredentials.pluginSecret();
    }
}
