// Stand-in for the Keycloak token endpoint, not the real server: answers client_credentials for
// the executor client and password grants for the demo user with HS256 JWTs (see Jwt).
package stubs.keycloak;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.Settings;
import tools.jackson.databind.JsonNode;

public final class TokenEndpoint {
  static final String PATH = "/realms/dateninfrastruktur/protocol/openid-connect/token";

  private TokenEndpoint() {
  }

  public static void main(String[] args) throws IOException {
    Settings.get();
    // Only the token path of one realm is served; the discovery, key and authorisation endpoints
    // that Keycloak offers give 404 here.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("keycloak"), 8080), 0);
    server.createContext("/", TokenEndpoint::handle);
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.start();
    System.out.println("Token endpoint stand-in on " + server.getAddress() + PATH);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    Map<String, Object> body = Map.of("error", "invalid_request");
    int status = 400;
    try (exchange) {
      if (!PATH.equals(exchange.getRequestURI().getPath())) {
        status = 404;
      } else if (!"POST".equals(exchange.getRequestMethod())) {
        status = 405;
      } else {
        byte[] raw = exchange.getRequestBody().readNBytes(16_385);
        Map<String, String> form = raw.length > 16_384 ? null : form(new String(raw, StandardCharsets.UTF_8));
        if (form != null) {
          body = grant(form);
          status = body.containsKey("access_token") ? 200
              : "unsupported_grant_type".equals(body.get("error")) ? 400 : 401;
        }
      }
      byte[] bytes = Settings.JSON.writeValueAsBytes(body);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.getResponseHeaders().set("Cache-Control", "no-store");
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
    }
    System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status);
  }

  /** Null for a malformed form or a repeated parameter. */
  private static Map<String, String> form(String text) {
    Map<String, String> form = new HashMap<>();
    try {
      for (String pair : text.isEmpty() ? new String[0] : text.split("&")) {
        String[] kv = pair.split("=", 2);
        if (form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            URLDecoder.decode(kv.length < 2 ? "" : kv[1], StandardCharsets.UTF_8)) != null) return null;
      }
      return form;
    } catch (IllegalArgumentException malformed) {
      return null;
    }
  }

  private static Map<String, Object> grant(Map<String, String> form) {
    JsonNode settings = Settings.get(), user = settings.path("user");
    long now = Instant.now().getEpochSecond(), lifetime;
    String client = form.getOrDefault("client_id", "");
    Map<String, Object> claims = new LinkedHashMap<>(Map.of("iss", settings.path("issuer").asString(),
        "iat", now, "jti", UUID.randomUUID().toString(), "typ", "Bearer", "azp", client));
    switch (form.getOrDefault("grant_type", "")) {
      case "client_credentials" -> {
        // The client secret is read only from the form's client_secret field, so HTTP Basic client
        // authentication, which Keycloak also accepts, fails here with invalid_client.
        if (!"di-ingestion-executor".equals(client)
            || !same(form.get("client_secret"), Settings.credential("di-ingestion-executor-client"))) {
          return Map.of("error", "invalid_client");
        }
        lifetime = 300;
        claims.put("sub", "service-account-di-ingestion-executor");
      }
      case "password" -> {
        if (!"jenkins-delivery".equals(client)) return Map.of("error", "invalid_client");
        if (!user.path("username").asString().equals(form.get("username"))
            || !same(form.get("password"), user.path("password").asString())) {
          return Map.of("error", "invalid_grant");
        }
        lifetime = 3600;
        claims.put("sub", user.path("subject").asString());
        claims.put("aud", List.of("di-ingestion-user", "account"));
        claims.put("preferred_username", user.path("username").asString());
      }
      default -> {
        return Map.of("error", "unsupported_grant_type");
      }
    }
    claims.put("exp", now + lifetime);
    // Tokens are signed with HS256, and the response carries no refresh_token or scope, unlike a
    // Keycloak password grant.
    return Map.of("access_token", Jwt.sign(claims), "token_type", "Bearer", "expires_in", lifetime);
  }

  private static boolean same(String given, String expected) {
    return given != null && MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8),
        expected.getBytes(StandardCharsets.UTF_8));
  }
}
