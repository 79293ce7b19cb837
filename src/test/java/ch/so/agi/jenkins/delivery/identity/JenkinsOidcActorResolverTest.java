/*
 * Checks JenkinsOidcActorResolver.requireSubjectMatch against hand-built tokens. The third part is
 * a fixed string rather than a computed signature, yet valid claims pass, so only the claims and
 * the three-part shape are under test here. Every refusal must be a 401 LOGIN_REQUIRED problem.
 */
package ch.so.agi.jenkins.delivery.identity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import ch.so.agi.jenkins.delivery.client.DeliveryProblem;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;
import tools.jackson.databind.ObjectMapper;

class JenkinsOidcActorResolverTest {
    static final String SUB = "0b5e3a4c-1d2e-4f60-8a9b-0c1d2e3f4a5b";
    static final String ISS = "https://sso.example.org/realms/dateninfrastruktur";

    static String b64(String text) {
        // Encodes the way a token part is encoded: the URL-safe base64 alphabet without padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(UTF_8));
    }

    static String token(String key, Object value) {
        // The default claims pass every check, with exp set 300 seconds ahead.
        Map<String, Object> claims = new LinkedHashMap<>(Map.of("aud", "di-ingestion-user",
                "sub", SUB, "iss", ISS, "typ", "Bearer", "azp", "jenkins-delivery",
                "exp", Instant.now().getEpochSecond() + 300));
        // Replaces or adds a single claim. A null value is written as JSON null, which is how the
        // case of an empty exp is built.
        if (key != null) claims.put(key, value);
        return b64("{\"alg\":\"RS256\"}") + "." + b64(new ObjectMapper().writeValueAsString(claims))
                + ".c2ln";
    }

    static void refused(String token) {
        DeliveryProblem problem = assertThrows(DeliveryProblem.class,
                () -> JenkinsOidcActorResolver.requireSubjectMatch(token, SUB, ISS));
        assertEquals(401, problem.status());
        assertEquals("LOGIN_REQUIRED", problem.code());
    }

    @Test
    void acceptsMatchingClaimsWithAudienceAsStringOrArray() {
        // aud may be a single string, or an array that contains the expected audience among other
        // values.
        assertDoesNotThrow(() -> JenkinsOidcActorResolver.requireSubjectMatch(token(null, null), SUB, ISS));
        assertDoesNotThrow(() -> JenkinsOidcActorResolver.requireSubjectMatch(
                token("aud", new String[] {"account", "di-ingestion-user"}), SUB, ISS));
    }

    @Test
    void refusesMismatchingClaims() {
        // Each case changes one claim: the audience as a string or an array, the subject in its
        // last digit, the issuer, the authorized party, the token type, an exp one second in the
        // past, and a null exp.
        refused(token("aud", "account"));
        refused(token("aud", new String[] {"account"}));
        refused(token("sub", "0b5e3a4c-1d2e-4f60-8a9b-0c1d2e3f4a5c"));
        refused(token("iss", "https://sso.example.org/realms/other"));
        refused(token("azp", "other-client"));
        refused(token("typ", "ID"));
        refused(token("exp", Instant.now().getEpochSecond() - 1));
        refused(token("exp", null));
    }

    @Test
    void refusesMalformedTokens() {
        String[] parts = token(null, null).split("\\.");
        // Null, two parts, an empty third part, four parts, a payload that is not JSON, and a
        // payload that is not base64url are each refused.
        refused(null);
        refused(parts[0] + "." + parts[1]);
        refused(parts[0] + "." + parts[1] + ".");
        refused(parts[0] + "." + parts[1] + "." + parts[2] + ".x");
        refused(parts[0] + "." + b64("not json") + "." + parts[2]);
        refused(parts[0] + ".%%%." + parts[2]);
    }
}
