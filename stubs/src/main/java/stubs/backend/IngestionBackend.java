// Stand-in for the central ingestion backend, not the real server: HTTP plumbing, token and
// plugin-credential checks and idempotency for the in-memory state in Submissions and Executions.
package stubs.backend;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.Settings;
import stubs.keycloak.Jwt;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.NullNode;

public final class IngestionBackend {
  static final String BASE = "/internal/ingestion/";

  record Answer(int status, byte[] body) {
  }

  private record Remembered(String fingerprint, Answer answer) {
  }

  /** A 4xx answer with the JSON problem body {status, code, detail}. */
  static final class Problem extends RuntimeException {
    final int status;
    final String code;

    Problem(int status, String code, String detail) {
      super(detail);
      this.status = status;
      this.code = code;
    }
  }

  /** Idempotency-Key answers per caller ("u:"/"s:" + token subject) and key. */
  private static final Map<String, Remembered> REMEMBERED = new HashMap<>();

  private IngestionBackend() {
  }

  public static void main(String[] args) throws IOException {
    Settings.get();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("admin"), 8080), 0);
    server.createContext(BASE, IngestionBackend::handle);
    server.setExecutor(Executors.newFixedThreadPool(8));
    server.start();
    System.out.println("Ingestion backend stand-in on " + server.getAddress() + BASE);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    Answer answer;
    try (exchange) {
      try {
        byte[] body = exchange.getRequestBody().readNBytes(65_537);
        if (body.length > 65_536) throw invalid("Body too large");
        synchronized (IngestionBackend.class) {
          answer = route(exchange, body);
        }
      } catch (Problem problem) {
        answer = answer(problem);
      } catch (RuntimeException failure) {
        failure.printStackTrace();
        answer = json(500, map("status", 500, "code", "INTERNAL", "detail", "Stand-in failure"));
      }
      exchange.getResponseHeaders().set("Cache-Control", "no-store");
      if (answer.body() != null) exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(answer.status(), answer.body() == null ? -1 : answer.body().length);
      if (answer.body() != null) exchange.getResponseBody().write(answer.body());
    }
    System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
        + " " + answer.status());
  }

  private static Answer answer(Problem p) {
    return json(p.status, map("status", p.status, "code", p.code, "detail", p.getMessage()));
  }

  private static Answer route(HttpExchange exchange, byte[] body) {
    String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getRawPath();
    String[] parts = path.substring(BASE.length()).split("/", -1);
    boolean service = "dispatch".equals(parts[0]) || "executions".equals(parts[0]);
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    JsonNode claims = authorization != null && authorization.startsWith("Bearer ")
        ? Jwt.verify(authorization.substring(7)) : null;
    if (claims == null || !Settings.get().path("issuer").asString().equals(claims.path("iss").asString(""))
        || !"Bearer".equals(claims.path("typ").asString(""))) {
      throw new Problem(401, "NOT_AUTHENTICATED", "Missing, invalid or expired token");
    }
    String subject = claims.path("sub").asString("");
    if (service && !"di-ingestion-executor".equals(claims.path("azp").asString(""))) {
      throw new Problem(403, "NOT_AUTHORIZED", "Not a service token");
    }
    if (!service) {
      boolean audience = false;
      for (JsonNode entry : claims.path("aud")) audience |= "di-ingestion-user".equals(entry.asString(""));
      if (!audience || !"jenkins-delivery".equals(claims.path("azp").asString(""))) {
        throw new Problem(401, "NOT_AUTHENTICATED", "Not a user token");
      }
      String plugin = exchange.getRequestHeaders().getFirst("X-DI-Plugin-Credential");
      if (plugin == null || !MessageDigest.isEqual(plugin.getBytes(StandardCharsets.UTF_8),
          Settings.credential("di-ingestion-plugin").getBytes(StandardCharsets.UTF_8))) {
        throw new Problem(403, "NOT_AUTHORIZED", "Plugin credential missing or wrong");
      }
    }
    List<String> keys = exchange.getRequestHeaders().getOrDefault("Idempotency-Key", List.of());
    if (keys.size() > 1 || keys.size() == 1 && keys.get(0).length() > 128) throw invalid("Bad Idempotency-Key");
    String key = keys.isEmpty() ? null : (service ? "s:" : "u:") + subject + "\n" + keys.get(0);
    String query = exchange.getRequestURI().getRawQuery();
    String fingerprint = method + " " + path + "?" + query + "\n" + sha(body);
    Remembered before = key == null ? null : REMEMBERED.get(key);
    if (before != null && !before.fingerprint().equals(fingerprint)) {
      throw new Problem(409, "IDEMPOTENCY_CONFLICT", "Key was used for another request");
    }
    if (before != null) return before.answer();
    JsonNode json;
    Map<String, String> parameters = new HashMap<>();
    try {
      json = body.length == 0 ? NullNode.getInstance() : Settings.JSON.readTree(body);
      for (String pair : query == null ? new String[0] : query.split("&")) {
        String[] kv = pair.split("=", 2);
        parameters.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            URLDecoder.decode(kv.length < 2 ? "" : kv[1], StandardCharsets.UTF_8));
      }
    } catch (RuntimeException malformed) {
      throw invalid("Body is not JSON or query is malformed");
    }
    Answer answer;
    try {
      answer = service ? Executions.handle(method, parts, json)
          : Submissions.handle(method, parts, json, parameters, subject);
    } catch (Problem problem) {
      answer = answer(problem);
    }
    // 401 and 403 are not remembered, so the same command can succeed once the caller is known.
    if (key != null && answer.status() != 401 && answer.status() != 403) {
      REMEMBERED.put(key, new Remembered(fingerprint, answer));
    }
    return answer;
  }

  // ---- small helpers shared by Submissions and Executions ----

  static Answer json(int status, Object value) {
    return new Answer(status, Settings.JSON.writeValueAsBytes(value));
  }

  static Problem notFound() {
    return new Problem(404, "NOT_FOUND", "Unknown resource");
  }

  static Problem invalid(String detail) {
    return new Problem(400, "INVALID_INPUT", detail);
  }

  /** Insertion-ordered map that, unlike Map.of, allows null values. */
  static Map<String, Object> map(Object... pairs) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
    return map;
  }

  /** Required string field of at most max chars. */
  static String text(JsonNode node, String field, int max) {
    JsonNode value = node.path(field);
    if (!value.isString() || value.asString().length() > max) throw invalid("Bad " + field);
    return value.asString();
  }

  static long number(JsonNode node, String field) {
    JsonNode value = node.path(field);
    if (!value.isIntegralNumber() || !value.canConvertToLong()) throw invalid("Bad " + field);
    return value.asLong();
  }

  /** Lowercase canonical UUID or the given problem. */
  static UUID uuid(String text, Problem otherwise) {
    if (text == null || !text.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) throw otherwise;
    return UUID.fromString(text);
  }

  static boolean hash(String value) {
    return value != null && value.matches("[0-9a-f]{64}");
  }

  static String sha(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (java.security.NoSuchAlgorithmException failure) {
      throw new IllegalStateException(failure);
    }
  }

  static String sha(String text) {
    return sha(text.getBytes(StandardCharsets.UTF_8));
  }

  static String randomHex(int bytes) {
    byte[] value = new byte[bytes];
    new SecureRandom().nextBytes(value);
    return HexFormat.of().formatHex(value);
  }

  /** Compact JSON with keys sorted by unsigned UTF-8 bytes, strings as Jackson writes them. */
  static String canonical(JsonNode value) {
    List<String> items = new ArrayList<>();
    if (value.isObject()) {
      value.propertyNames().forEach(items::add);
      items.sort((a, b) -> Arrays.compareUnsigned(
          a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8)));
      items.replaceAll(name -> Settings.JSON.writeValueAsString(name) + ":" + canonical(value.get(name)));
      return "{" + String.join(",", items) + "}";
    }
    if (value.isArray()) {
      value.forEach(item -> items.add(canonical(item)));
      return "[" + String.join(",", items) + "]";
    }
    if (value.isString()) return Settings.JSON.writeValueAsString(value.asString());
    if (value.isNull() || value.isBoolean() || value.isIntegralNumber()) return value.toString();
    if (value.isNumber()) return value.decimalValue().stripTrailingZeros().toPlainString();
    throw new IllegalArgumentException("No canonical form");
  }

  /** sha256 hex of "di-json-v1\n" + canonical(value). */
  static String digest(JsonNode value) {
    return sha("di-json-v1\n" + canonical(value));
  }
}
