// Stand-in for the central ingestion backend, not the real server: in-memory dispatches and
// executions and the service calls (reserve, queued, reconciliation, spool maintenance, claim,
// heartbeat, checkpoint, complete, fail, interrupted).
package stubs.backend;

import static stubs.backend.IngestionBackend.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import stubs.Settings;
import stubs.backend.Submissions.Sub;
import tools.jackson.databind.JsonNode;

final class Executions {
  static final String JOB = "di-csv-ingest";
  private static final Set<String> OPEN = Set.of("RESERVED", "QUEUED", "CLAIMED");
  private static final Set<String> CHECKPOINTS = Set.of("INPUT_VERIFIED", "INCOMING_VALIDATED",
      "SNAPSHOT_VALIDATED", "CANDIDATE_VERIFIED", "ARTIFACTS_VERIFIED");

  /** state: RESERVED, QUEUED, CLAIMED, or FINISHED once completed, failed, interrupted or cancelled. */
  static final class Dispatch {
    UUID id = UUID.randomUUID();
    Sub sub;
    String state = "RESERVED", queueId, runId;
  }

  static final class Execution {
    UUID id = UUID.randomUUID();
    Dispatch dispatch;
    long fence;
    String lease = randomHex(32), planDigest;
    JsonNode plan;
    Map<String, Object> accepted;
  }

  private static final Map<UUID, Dispatch> DISPATCHES = new LinkedHashMap<>();
  private static final Map<UUID, Execution> EXECUTIONS = new HashMap<>();
  private static final Map<String, Long> REVISIONS = new HashMap<>();

  private Executions() {
  }

  static Answer handle(String method, String[] p, JsonNode body) {
    String call = method + " " + String.join("/", p);
    if (call.equals("POST dispatch/reserve")) return reserve(body);
    if (call.equals("GET dispatch/reconciliation")) {
      List<Object> open = new ArrayList<>();
      for (Dispatch d : DISPATCHES.values()) if (OPEN.contains(d.state)) open.add(reserved(d));
      return json(200, open);
    }
    if (call.matches("POST dispatch/[^/]+/queued")) return queued(dispatch(p[1]), body);
    if (call.matches("POST dispatch/spool/[^/]+/maintenance")) {
      Sub sub = Submissions.ALL.get(uuid(p[2], notFound()));
      if (sub == null) throw notFound();
      return json(200, map("submissionId", sub.id, "remove", Submissions.FINAL.contains(sub.state)));
    }
    if (call.matches("POST executions/dispatch/[^/]+/interrupted")) {
      Dispatch d = dispatch(p[2]);
      if (!"CLAIMED".equals(d.state) || !text(body, "runId", 10).equals(d.runId)) {
        throw new Problem(409, "INVALID_STATE", "Dispatch is not claimed by this run");
      }
      d.state = "FINISHED";
      if (!Submissions.FINAL.contains(d.sub.state)) failRetryable(d.sub);
      return new Answer(204, null);
    }
    if (call.equals("POST executions/claim")) return claim(body);
    Execution e = call.matches("POST executions/[^/]+/(heartbeat|checkpoint|complete|fail)")
        ? EXECUTIONS.get(uuid(p[1], notFound())) : null;
    if (e == null) throw notFound();
    if (p[2].equals("complete")) return complete(e, body);
    if (p[2].equals("fail")) return fail(e, body);
    live(bound(e, p[2].equals("heartbeat") ? body : body.path("binding")));
    return p[2].equals("heartbeat") ? new Answer(204, null) : checkpoint(e, body);
  }

  private static Dispatch dispatch(String id) {
    Dispatch d = DISPATCHES.get(uuid(id, notFound()));
    if (d == null) throw notFound();
    return d;
  }

  static Map<String, Object> reserved(Dispatch d) {
    return map("dispatchId", d.id, "submissionId", d.sub.id, "jobName", JOB, "state", d.state,
        "queueId", d.queueId, "runId", d.runId);
  }

  /** Ends the open dispatch of a submission (used by cancel); its executions become stale. */
  static void endOpen(Sub sub) {
    for (Dispatch d : DISPATCHES.values()) if (d.sub == sub && OPEN.contains(d.state)) d.state = "FINISHED";
  }

  /** Oldest READY submission (or the one named) whose dataset has no open dispatch; else 204. */
  private static Answer reserve(JsonNode body) {
    JsonNode wanted = body.path("submissionId");
    if (!wanted.isNull() && !wanted.isString()) throw invalid("Bad submissionId");
    for (Sub sub : Submissions.ALL.values()) {
      boolean busy = DISPATCHES.values().stream().anyMatch(
          d -> OPEN.contains(d.state) && d.sub.datasetId().equals(sub.datasetId()));
      if ("READY".equals(sub.state) && !busy
          && (wanted.isNull() || sub.id.toString().equals(wanted.asString()))) {
        Dispatch d = new Dispatch();
        d.sub = sub;
        DISPATCHES.put(d.id, d);
        return json(200, reserved(d));
      }
    }
    return new Answer(204, null);
  }

  private static Answer queued(Dispatch d, JsonNode body) {
    String queueId = text(body, "queueId", 64);
    if (queueId.isBlank()) throw invalid("Bad queueId");
    if ("RESERVED".equals(d.state)) {
      d.state = "QUEUED";
      d.queueId = queueId;
      if ("READY".equals(d.sub.state)) d.sub.move("QUEUED");
    } else if (!"QUEUED".equals(d.state) || !queueId.equals(d.queueId)) {
      throw new Problem(409, "INVALID_STATE", "Dispatch is " + d.state);
    }
    return json(200, reserved(d));
  }

  private static void failRetryable(Sub sub) {
    sub.errorCode = "DEPENDENCY_UNAVAILABLE";
    sub.message = "Technischer Fehler bei der Verarbeitung.";
    sub.move("FAILED_RETRYABLE");
  }

  private static Answer claim(JsonNode body) {
    Dispatch d = dispatch(text(body, "dispatchId", 36));
    if (!Settings.get().path("instance").asString().equals(text(body, "jenkinsInstance", 64))) {
      throw new Problem(403, "NOT_AUTHORIZED", "Unknown Jenkins instance");
    }
    String runId = text(body, "runId", 10);
    JsonNode runner = body.path("runner");
    if (!JOB.equals(text(body, "jobName", 64)) || !runId.matches("[1-9][0-9]{0,9}") || runner.size() != 3
        || !hash(runner.path("runnerSha256").asString("")) || !hash(runner.path("repositorySha256").asString(""))
        || !hash(runner.path("imageSha256").asString(""))) {
      throw invalid("Bad claim");
    }
    Sub sub = d.sub;
    if (!Set.of("RESERVED", "QUEUED").contains(d.state) || !Set.of("READY", "QUEUED").contains(sub.state)) {
      throw new Problem(409, "INVALID_STATE", "Dispatch cannot be claimed");
    }
    d.state = "CLAIMED";
    d.runId = runId;
    Execution e = new Execution();
    e.dispatch = d;
    e.fence = ++sub.fences;
    List<Object> outputs = new ArrayList<>();
    for (JsonNode output : sub.dataset.path("outputs")) {
      String id = UUID.randomUUID().toString(), format = output.path("format").asString();
      outputs.add(map("distributionId", id, "format", format, "mediaType", output.path("mediaType").asString(),
          "objectKey", "downloads/" + id + "/data." + format));
    }
    Map<String, Object> plan = map("schemaVersion", 1, "submissionId", sub.id.toString(),
        "executionId", e.id.toString(), "fence", e.fence, "runner", runner, "mode", sub.mode,
        "input", map("size", sub.inputSize, "sha256", sub.sha256, "privateSpoolReference", sub.reference),
        "limits", map("timeoutSeconds", 600, "maxCellBytes", 4096, "maxRows", 100_000),
        "clickhouse", map("candidateDatabase", "di_data", "candidateTable",
            "v_" + sub.datasetId().replace("-", "") + "_" + sub.id.toString().replace("-", "")),
        "orderedColumns", sub.dataset.path("columns"),
        "fullSchemaDigest", digest(sub.dataset.path("columns")), "outputs", outputs);
    if ("append".equals(sub.mode) && Submissions.BASES.containsKey(sub.datasetId())) {
      plan.put("baseSnapshot", Submissions.BASES.get(sub.datasetId()));
    }
    e.plan = Settings.JSON.valueToTree(plan);
    e.planDigest = digest(e.plan);
    EXECUTIONS.put(e.id, e);
    sub.steps.clear();
    sub.issues.clear();
    sub.errorCode = sub.message = null;
    sub.move("VALIDATING");
    return json(200, map("executionId", e.id, "fence", e.fence, "leaseSecret", e.lease,
        "planDigest", e.planDigest, "plan", e.plan));
  }

  /** Checks fence and lease secret of a binding object. */
  private static Execution bound(Execution e, JsonNode binding) {
    if (number(binding, "fence") != e.fence || !e.lease.equals(text(binding, "leaseSecret", 64))) {
      throw new Problem(409, "STALE_EXECUTION", "Fence or lease does not match");
    }
    return e;
  }

  /** The execution is live while its dispatch is claimed (not finished or cancelled). */
  private static void live(Execution e) {
    if (!"CLAIMED".equals(e.dispatch.state)) throw new Problem(409, "STALE_EXECUTION", "Execution has ended");
  }

  private static Answer checkpoint(Execution e, JsonNode body) {
    String name = text(body, "checkpoint", 64);
    if (!CHECKPOINTS.contains(name) || !body.path("evidence").isObject()) throw invalid("Bad checkpoint");
    Sub sub = e.dispatch.sub;
    if (sub.steps.stream().noneMatch(step -> name.equals(step.get("checkpoint")))) {
      sub.steps.add(map("checkpoint", name));
    }
    if ("SNAPSHOT_VALIDATED".equals(name) && "VALIDATING".equals(sub.state)) sub.move("STAGING");
    if ("ARTIFACTS_VERIFIED".equals(name) && !"READY_TO_COMMIT".equals(sub.state)) sub.move("READY_TO_COMMIT");
    return new Answer(204, null);
  }

  private static boolean same(JsonNode a, JsonNode b, String field) {
    JsonNode x = a.path(field), y = b.path(field);
    return x.getNodeType() == y.getNodeType() && x.isValueNode() && x.asString("").equals(y.asString());
  }

  private static Answer complete(Execution e, JsonNode body) {
    bound(e, body.path("binding"));
    if (e.accepted != null) return json(200, e.accepted);
    live(e);
    Sub sub = e.dispatch.sub;
    if (!"READY_TO_COMMIT".equals(sub.state)) throw new Problem(409, "INVALID_STATE", "Not ready to commit");
    JsonNode m = body.path("manifest"), artifacts = m.path("outputs").path("artifacts");
    boolean ok = same(m, e.plan, "submissionId") && same(m, e.plan, "executionId") && same(m, e.plan, "fence")
        && m.path("planDigest").asString("").equals(e.planDigest)
        && same(m.path("input"), e.plan.path("input"), "size")
        && same(m.path("input"), e.plan.path("input"), "sha256")
        && artifacts.isArray() && artifacts.size() == e.plan.path("outputs").size();
    Map<String, Object> csv = null;
    for (JsonNode output : e.plan.path("outputs")) {
      JsonNode match = null;
      for (JsonNode a : artifacts) if (same(a, output, "objectKey")) match = a;
      ok &= match != null && same(match, output, "format") && same(match, output, "distributionId")
          && match.path("byteSize").isIntegralNumber() && match.path("byteSize").asLong() > 0
          && hash(match.path("sha256").asString(""));
      if (ok && "csv".equals(output.path("format").asString())) {
        csv = map("csvObjectKey", output.path("objectKey").asString(),
            "csvSize", match.path("byteSize").asLong(), "csvSha256", match.path("sha256").asString());
      }
    }
    if (!ok) throw new Problem(409, "INPUT_MISMATCH", "Manifest does not match the plan");
    if (csv != null) Submissions.BASES.put(sub.datasetId(), csv);
    sub.publishedVersionId = UUID.randomUUID();
    sub.move("PUBLISHED");
    e.dispatch.state = "FINISHED";
    e.accepted = map("submissionId", sub.id, "versionId", sub.publishedVersionId,
        "publicationRevision", REVISIONS.merge(sub.datasetId(), 1L, Long::sum), "state", "PUBLISHED");
    return json(200, e.accepted);
  }

  private static Answer fail(Execution e, JsonNode body) {
    bound(e, body.path("binding"));
    if (e.accepted != null) throw new Problem(409, "INVALID_STATE", "Execution was accepted");
    live(e);
    String code = text(body, "code", 64);
    JsonNode issue = body.path("issue"), attribute = issue.path("attribute");
    if (!code.matches("[A-Z_]{1,64}") || !issue.isNull() && !(issue.path("code").isString()
        && issue.path("row").isIntegralNumber() && (attribute.isNull() || attribute.isString()))) {
      throw invalid("Bad failure");
    }
    Sub sub = e.dispatch.sub;
    e.dispatch.state = "FINISHED";
    if ("DEPENDENCY_UNAVAILABLE".equals(code)) {
      failRetryable(sub);
      return new Answer(204, null);
    }
    sub.errorCode = code;
    sub.message = "Die Lieferung wurde abgewiesen.";
    if (!issue.isNull()) {
      sub.issues.add(map("code", issue.path("code").asString(), "row", issue.path("row").asLong(),
          "attribute", attribute.isNull() ? null : attribute.asString()));
    }
    sub.move("REJECTED");
    return new Answer(204, null);
  }
}
