// Stand-in for the Keycloak token endpoint, not the real server: signs and checks the demo JWTs
// (HS256 with settings tokenSigningKey) so the stand-in backend can verify tokens statelessly.
package stubs.keycloak;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.Settings;
import tools.jackson.databind.JsonNode;

public final class Jwt {
  private static final Base64.Encoder ENC = Base64.getUrlEncoder().withoutPadding();
  private static final String HEADER = ENC.encodeToString(
      "{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));

  private Jwt() {
  }

  public static String sign(Map<String, Object> claims) {
    String body = HEADER + "." + ENC.encodeToString(Settings.JSON.writeValueAsBytes(claims));
    return body + "." + ENC.encodeToString(mac(body));
  }

  /** Returns the claims, or null when the token is malformed, badly signed or expired. */
  public static JsonNode verify(String token) {
    try {
      String[] parts = token == null ? new String[0] : token.split("\\.", -1);
      if (parts.length != 3 || !HEADER.equals(parts[0])) return null;
      byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
      if (!MessageDigest.isEqual(signature, mac(parts[0] + "." + parts[1]))) return null;
      JsonNode claims = Settings.JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
      return claims.path("exp").isIntegralNumber()
          && claims.path("exp").asLong() > Instant.now().getEpochSecond() ? claims : null;
    } catch (RuntimeException malformed) {
      return null;
    }
  }

  private static byte[] mac(String text) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(Settings.get().path("tokenSigningKey").asString()
          .getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    } catch (java.security.GeneralSecurityException failure) {
      throw new IllegalStateException(failure);
    }
  }
}
