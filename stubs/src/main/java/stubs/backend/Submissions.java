// Stand-in for the central ingestion backend, not the real server: in-memory submissions and the
// user calls (identity, datasets, create, upload permit, seal, status, list, report, retry, cancel).
package stubs.backend;

import static stubs.backend.IngestionBackend.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.Settings;
import tools.jackson.databind.JsonNode;

final class Submissions {
  static final Set<String> FINAL = Set.of("PUBLISHED", "COMMITTED", "CANCELLED", "REJECTED");
  static final Set<String> CANCELLABLE = Set.of("UPLOADING", "READY", "QUEUED", "VALIDATING",
      "STAGING", "READY_TO_COMMIT", "FAILED_RETRYABLE");

  static final class Sub {
    UUID id = UUID.randomUUID(), issueId, publishedVersionId;
    JsonNode dataset;
    String owner, mode, comment, originalName, sha256, reference, errorCode, message;
    String state = "UPLOADING", createdAt = Instant.now().toString();
    Long inputSize;
    long statusVersion = 1, fences;
    List<Map<String, Object>> steps = new ArrayList<>(), issues = new ArrayList<>();

    /** Every state change increments statusVersion. */
    void move(String next) {
      state = next;
      statusVersion++;
    }

    String datasetId() {
      return dataset.path("datasetId").asString();
    }
  }

  /** Insertion order is creation order. */
  static final Map<UUID, Sub> ALL = new LinkedHashMap<>();
  /** Published csv per dataset id: {csvObjectKey, csvSize, csvSha256}, the base for append. */
  static final Map<String, Map<String, Object>> BASES = new HashMap<>();
  private static final Set<String> IDENTIFIED = new HashSet<>();

  private Submissions() {
  }

  static Answer handle(String method, String[] p, JsonNode body, Map<String, String> query, String subject) {
    if (p.length > 3) throw notFound();
    String call = method + " " + p[0] + (p.length > 2 ? "/*/" + p[2] : p.length > 1 ? "/*" : "");
    if (call.equals("POST identity")) {
      if (body.path("schemaVersion").asInt(0) != 1 || body.size() != 1) throw invalid("Bad identity body");
      IDENTIFIED.add(subject);
      return new Answer(204, null);
    }
    if (!IDENTIFIED.contains(subject)) throw new Problem(403, "PRINCIPAL_UNKNOWN", "Identity not yet confirmed");
    return switch (call) {
      case "GET datasets" -> datasets(query);
      case "POST submissions" -> create(body, subject);
      case "GET submissions" -> {
        List<Object> mine = new ArrayList<>();
        for (Sub s : ALL.values()) if (s.owner.equals(subject)) mine.add(0, status(s));
        yield page(mine, query);
      }
      case "GET submissions/*" -> json(200, status(owned(p[1], subject)));
      case "GET submissions/*/upload-permit" -> {
        Sub sub = uploading(owned(p[1], subject));
        yield json(200, map("submissionId", sub.id, "maxBytes", maxBytes()));
      }
      case "POST submissions/*/seal" -> seal(uploading(owned(p[1], subject)), body);
      case "GET submissions/*/report" -> {
        Sub s = owned(p[1], subject);
        yield json(200, map("submissionId", s.id, "state", s.state, "errorCode", s.errorCode,
            "message", s.message, "steps", s.steps, "issues", s.issues));
      }
      case "POST submissions/*/retry", "POST submissions/*/cancel" ->
          mutate(owned(p[1], subject), body, "retry".equals(p[2]));
      default -> throw notFound();
    };
  }

  private static Sub owned(String id, String subject) {
    Sub sub = ALL.get(uuid(id, notFound()));
    if (sub == null || !sub.owner.equals(subject)) throw notFound();
    return sub;
  }

  private static Sub uploading(Sub sub) {
    if (!"UPLOADING".equals(sub.state)) throw new Problem(409, "INVALID_STATE", "Not uploading");
    return sub;
  }

  private static Answer page(List<Object> all, Map<String, String> query) {
    try {
      int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
      int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
      if (offset < 0 || limit < 1 || limit > 100) throw invalid("Bad page");
      return json(200, all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size())));
    } catch (NumberFormatException bad) {
      throw invalid("Bad page");
    }
  }

  private static Answer datasets(Map<String, String> query) {
    String search = query.getOrDefault("search", "").toLowerCase(Locale.ROOT);
    List<Object> found = new ArrayList<>();
    for (JsonNode d : Settings.get().path("datasets")) {
      Map<String, Object> e = map();
      for (String f : List.of("datasetId", "identifier", "title", "office", "issueId", "issueKey")) {
        e.put(f, d.path(f).asString());
      }
      String text = e.get("identifier") + "\n" + e.get("title") + "\n" + e.get("office");
      if (!text.toLowerCase(Locale.ROOT).contains(search)) continue;
      e.put("allowedModes", d.path("allowedModes"));
      e.put("configurationDigest", d.path("configurationDigest").asString());
      e.put("definitionKey", d.path("definitionKey").asString());
      e.put("definitionSha256", sha(canonical(d.path("columns"))));
      found.add(e);
    }
    return page(found, query);
  }

  private static Answer create(JsonNode body, String subject) {
    UUID datasetId = uuid(text(body, "datasetId", 36), invalid("Bad datasetId"));
    UUID issueId = uuid(text(body, "issueId", 36), invalid("Bad issueId"));
    String mode = text(body, "mode", 12), digest = text(body, "expectedConfigurationDigest", 64);
    JsonNode comment = body.path("comment");
    if (!comment.isNull() && !(comment.isString() && comment.asString().length() <= 4000)) {
      throw invalid("Bad comment");
    }
    JsonNode dataset = null;
    for (JsonNode d : Settings.get().path("datasets")) {
      if (d.path("datasetId").asString().equals(datasetId.toString())) dataset = d;
    }
    if (dataset == null) throw notFound();
    if (!dataset.path("issueId").asString().equals(issueId.toString())) {
      throw new Problem(409, "ISSUE_NOT_AVAILABLE", "Issue is not open for this dataset");
    }
    if (!dataset.path("configurationDigest").asString().equals(digest)) {
      throw new Problem(409, "CONFIGURATION_CHANGED", "Configuration digest is stale");
    }
    boolean allowed = false;
    for (JsonNode m : dataset.path("allowedModes")) allowed |= m.asString().equals(mode);
    if (!allowed) throw new Problem(409, "MODE_NOT_ALLOWED", "Mode not allowed for dataset");
    // Append needs a published base snapshot; the processor downloads it in append mode.
    if ("append".equals(mode) && !BASES.containsKey(datasetId.toString())) {
      throw new Problem(409, "MODE_NOT_ALLOWED", "Append needs a published version first");
    }
    Sub sub = new Sub();
    sub.dataset = dataset;
    sub.issueId = issueId;
    sub.owner = subject;
    sub.mode = mode;
    sub.comment = comment.isNull() ? null : comment.asString();
    ALL.put(sub.id, sub);
    return json(201, map("submissionId", sub.id));
  }

  static Map<String, Object> status(Sub s) {
    return map("submissionId", s.id, "datasetId", s.datasetId(), "issueId", s.issueId,
        "state", s.state, "statusVersion", s.statusVersion, "originalName", s.originalName,
        "inputSize", s.inputSize, "mode", s.mode, "publishedVersionId", s.publishedVersionId,
        "errorCode", s.errorCode, "message", s.message,
        "datasetTitle", s.dataset.path("title").asString(), "createdAt", s.createdAt);
  }

  private static long maxBytes() {
    return Settings.get().path("maxUploadBytes").asLong();
  }

  /** spoolProof = hex HMAC-SHA256(plugin credential, "di-spool-v1\n" + canonical(evidence)). */
  private static Answer seal(Sub sub, JsonNode body) {
    long size = number(body, "inputSize");
    String sha = text(body, "inputSha256", 64), name = text(body, "originalName", 1024);
    String reference = text(body, "privateSpoolReference", 1024), proof = text(body, "spoolProof", 64);
    if (size < 1 || !hash(sha)) throw invalid("Bad input evidence");
    JsonNode signed = Settings.JSON.valueToTree(map("schemaVersion", 1, "submissionId", sub.id.toString(),
        "inputSize", size, "inputSha256", sha, "originalName", name, "privateSpoolReference", reference));
    byte[] expected;
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(utf8(Settings.credential("di-ingestion-plugin")), "HmacSHA256"));
      expected = utf8(HexFormat.of().formatHex(mac.doFinal(utf8("di-spool-v1\n" + canonical(signed)))));
    } catch (java.security.GeneralSecurityException failure) {
      throw new IllegalStateException(failure);
    }
    if (!MessageDigest.isEqual(expected, utf8(proof))) {
      throw new Problem(403, "NOT_AUTHORIZED", "Spool proof does not match");
    }
    if (size > maxBytes()) throw new Problem(413, "INPUT_TOO_LARGE", "Input exceeds maxBytes");
    sub.inputSize = size;
    sub.sha256 = sha;
    sub.originalName = name;
    sub.reference = reference;
    sub.move("READY");
    return json(200, map("submissionId", sub.id));
  }

  private static byte[] utf8(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  private static Answer mutate(Sub sub, JsonNode body, boolean retry) {
    long expected = number(body, "expectedStatusVersion");
    String reason = text(body, "reason", 4000);
    if (expected != sub.statusVersion) throw new Problem(409, "INVALID_STATE", "Stale statusVersion");
    if (retry) {
      if (!"FAILED_RETRYABLE".equals(sub.state)) throw new Problem(409, "INVALID_STATE", "Not retryable");
      sub.errorCode = null;
      sub.message = null;
      sub.move("READY");
    } else {
      if (!CANCELLABLE.contains(sub.state)) throw new Problem(409, "INVALID_STATE", "Not cancellable");
      Executions.endOpen(sub);
      sub.message = reason.isBlank() ? "Abgebrochen." : reason;
      sub.move("CANCELLED");
    }
    return json(200, map("submissionId", sub.id));
  }
}
