/*
 * Carries out the CSV delivery step in a controller-local execution directory named after the
 * plan's execution id. It fetches the base snapshot in append mode, runs the Gradle ingest project
 * as a child process, and reads the evidence that run leaves behind. It reports checkpoints in a
 * fixed order: incoming, snapshot, candidate, artifacts. Between them it stages and verifies the
 * snapshot in ClickHouse and stores the input, a report and each output via PrivateArtifacts. The
 * result binds all of this to the fence and the plan digest; every failure surfaces as a
 * DeliveryProblem.
 */
package ch.so.agi.jenkins.delivery.runner;

import ch.so.agi.jenkins.delivery.client.DeliveryProblem;
import ch.so.agi.jenkins.delivery.client.Wire;
import ch.so.agi.jenkins.delivery.steps.CsvDeliveryProcessor;

import hudson.Extension;
import hudson.FilePath;
import hudson.model.TaskListener;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import tools.jackson.databind.JsonNode;

/** Runs the trusted image-local Gretl project inside one controller-owned execution directory. */
@Extension
public final class GretlCsvProcessor implements CsvDeliveryProcessor {

  @Override
  public JsonNode process(
    FilePath directory, JsonNode plan, Callbacks callbacks, TaskListener listener)
    throws Exception {
    // The directory is used as a local filesystem path, so a remote one is refused.
    if (directory.isRemote()) throw DeliveryProblem.unavailable();
    // With NOFOLLOW_LINKS, symbolic links are not resolved, so the link check below still sees a
    // link in the last element.
    Path run = Path.of(directory.getRemote()).toRealPath(LinkOption.NOFOLLOW_LINKS);
    String submission = id(plan, "submissionId");
    String execution = id(plan, "executionId");
    // The name must be .di- plus the execution id, tying the directory to this plan.
    if (!run.getFileName().toString().equals(".di-" + execution) || Files.isSymbolicLink(run)) {
      throw DeliveryProblem.invalid();
    }
    PrivateArtifacts artifacts = new PrivateArtifacts(run);
    JsonNode input = plan.path("input");
    JsonNode base = plan.path("baseSnapshot");
    // Only append mode needs the previous snapshot. Its key, size and hash from the plan are
    // passed on for download.
    if ("append".equals(plan.path("mode").asString(""))) {
      artifacts.downloadBase(
        base.path("csvObjectKey").asString(""),
        base.path("csvSize").asLong(0),
        base.path("csvSha256").asString(""));
    }
    // Heartbeat sent before the child run, which may take up to the plan's timeout.
    callbacks.heartbeat();
    runGretl(run, plan.path("limits").path("timeoutSeconds").asInt(0));
    // Evidence written by the run, capped at 16,384 bytes.
    JsonNode local = read(run.resolve("local-evidence.json"), 16_384);
    JsonNode incoming = local.path("incoming");
    JsonNode snapshot = local.path("snapshot");
    callbacks.checkpoint("INCOMING_VALIDATED", incoming);
    callbacks.checkpoint("SNAPSHOT_VALIDATED", snapshot);
    JsonNode candidate =
      new ClickHouseSnapshotWriter()
        .stage(plan, run.resolve("snapshot.ch.jsonl"), snapshot);
    callbacks.checkpoint("CANDIDATE_VERIFIED", candidate);
    String archivedKey = "ingestion/" + submission + "/input.csv";
    String reportKey = "ingestion/" + submission + "/attempts/" + execution + "/report.json";
    // The input is archived first. Its stored size and hash must then match the plan's input, or
    // the result is a 409 INPUT_MISMATCH.
    PrivateArtifacts.Evidence original =
      artifacts.store(archivedKey, run.resolve("input.csv"));
    if (original.size() != input.path("size").asLong()
      || !original.sha256().equals(input.path("sha256").asString())) {
      throw new DeliveryProblem(409, "INPUT_MISMATCH");
    }
    Path report = run.resolve("report.json");
    // CREATE_NEW fails if report.json already exists, so an existing report is never overwritten.
    Files.write(
      report,
      Wire.JSON.writeValueAsBytes(
        Map.of("schemaVersion", 1, "incoming", incoming, "snapshot", snapshot, "candidate", candidate)),
      StandardOpenOption.CREATE_NEW);
    PrivateArtifacts.Evidence archivedReport = artifacts.store(reportKey, report);
    List<Map<String, Object>> outputs = new ArrayList<>();
    for (JsonNode output : plan.path("outputs")) {
      String format = output.path("format").asString("");
      String outputId = id(output, "distributionId");
      String key = output.path("objectKey").asString("");
      // Only csv, xlsx and parquet are allowed. The key must be exactly
      // downloads/<distributionId>/data.<format>, and the local source file is data.<format>.
      if (!Set.of("csv", "xlsx", "parquet").contains(format)
        || !key.equals("downloads/" + outputId + "/data." + format)) {
        throw DeliveryProblem.invalid();
      }
      PrivateArtifacts.Evidence evidence = artifacts.store(key, run.resolve("data." + format));
      outputs.add(
        Map.of(
          "distributionId", outputId,
          "format", format,
          "objectKey", key,
          "mediaType", output.path("mediaType").asString(),
          "byteSize", evidence.size(),
          "sha256", evidence.sha256(),
          "snapshotDigest", snapshot.path("dataSha256").asString()));
    }
    // Runner, repository and image hashes are copied from the plan into the artifact record.
    JsonNode runner = plan.path("runner");
    JsonNode out =
      Wire.JSON.valueToTree(
        Map.of(
          "schemaVersion", 1,
          "artifacts", outputs,
          "runnerSha256", runner.path("runnerSha256").asString(),
          "repositorySha256", runner.path("repositorySha256").asString(),
          "imageSha256", runner.path("imageSha256").asString(),
          "archive",
          Map.of(
            "inputKey", archivedKey,
            "inputSize", original.size(),
            "inputSha256", original.sha256(),
            "reportKey", reportKey,
            "reportSize", archivedReport.size(),
            "reportSha256", archivedReport.sha256())));
    callbacks.checkpoint("ARTIFACTS_VERIFIED", out);
    // The result repeats the fence and the plan digest, so it can be matched to the exact plan it
    // came from.
    return Wire.JSON.valueToTree(
      Map.of(
        "schemaVersion", 1,
        "submissionId", submission,
        "executionId", execution,
        "fence", plan.path("fence").asLong(),
        "planDigest", Wire.digest(plan),
        "input", Map.of("schemaVersion", 1, "size", input.path("size").asLong(), "sha256", input.path("sha256").asString()),
        "incoming", incoming,
        "snapshot", snapshot,
        "candidate", candidate,
        "outputs", out));
  }

  /**
   * Requires a timeout of 1 to 7200 seconds. Gradle runs offline, without a daemon, with its cache
   * and home inside the run directory. The environment is cleared and replaced by a fixed set, so
   * none of the controller's variables reach the child. Output is discarded, so failures are read
   * only from files the run leaves.
   */
  private static void runGretl(Path run, int timeout) throws Exception {
    if (timeout < 1 || timeout > 7200) throw DeliveryProblem.invalid();
    var command =
      new ProcessBuilder(
        "/opt/dateninfrastruktur/gradle/bin/gradle",
        "-p",
        "/opt/dateninfrastruktur/runner-bundle/runner",
        "--project-cache-dir",
        run.resolve("gradle-cache").toString(),
        "--offline",
        "--no-daemon",
        "--console=plain",
        "-PrunDirectory=" + run,
        "ingestCsv")
        .directory(run.toFile());
    Map<String, String> env = command.environment();
    env.clear();
    env.putAll(
      Map.of(
        "JAVA_HOME", "/opt/java/openjdk17",
        "PATH", "/opt/java/openjdk17/bin:/usr/bin:/bin",
        "TZ", "UTC",
        "LANG", "C.UTF-8",
        "GRADLE_USER_HOME", run.resolve("gradle-home").toString()));
    command.redirectOutput(ProcessBuilder.Redirect.DISCARD);
    command.redirectError(ProcessBuilder.Redirect.DISCARD);
    Process child = command.start();
    try {
      // A timeout counts as unavailable; the finally block then kills the processes.
      if (!child.waitFor(timeout, TimeUnit.SECONDS)) throw DeliveryProblem.unavailable();
      if (child.exitValue() != 0) {
        // Codes in the list map to a 409 INPUT_MISMATCH. Any other code becomes a validation
        // problem carrying the row and attribute.
        if (Files.isRegularFile(run.resolve("validation-error.json"), LinkOption.NOFOLLOW_LINKS)) {
          JsonNode detail = read(run.resolve("validation-error.json"), 2_048);
          String code = detail.path("code").asString("");
          if (Set.of("INPUT_MISMATCH", "DEFINITION_BINDING", "DEFINITION_HASH", "MODEL_HASH", "SCHEMA_BINDING", "PLAN_TARGET", "PLAN_BINDING", "PLAN_SCHEMA", "BASE_DATA_HASH").contains(code)) {
            throw new DeliveryProblem(409, "INPUT_MISMATCH");
          }
          throw DeliveryProblem.validation(code, detail.path("row").asLong(0), detail.path("attribute").asString(null));
        }
        // A validation task that left a .started marker but no .json result is reported as
        // MODEL_RULE. Otherwise the non-zero exit is unavailable.
        for (String validation : List.of("validateIncomingCsv", "validateCompleteSnapshot")) {
          if (Files.isRegularFile(run.resolve(validation + ".started")) && !Files.isRegularFile(run.resolve(validation + ".json"))) {
            throw DeliveryProblem.validation("MODEL_RULE", 0, null);
          }
        }
        throw DeliveryProblem.unavailable();
      }
    } finally {
      // Reached alive only after a timeout or an exception. Descendants are destroyed along with
      // the child.
      if (child.isAlive()) {
        child.descendants().forEach(ProcessHandle::destroyForcibly);
        child.destroyForcibly();
      }
    }
  }

  /**
   * The file must be regular and is opened without following links. Reading limit + 1 bytes
   * detects an oversize file, which is invalid.
   */
  private static JsonNode read(Path path, int limit) throws Exception {
    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) throw DeliveryProblem.unavailable();
    try (InputStream in = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
      byte[] data = in.readNBytes(limit + 1);
      if (data.length > limit) throw DeliveryProblem.invalid();
      return Wire.JSON.readTree(data);
    }
  }

  /**
   * Only the lower-case hyphenated form passes (8-4-4-4-12 hex digits); upper case, or a missing
   * key read as "", is invalid.
   */
  private static String id(JsonNode node, String key) {
    String value = node.path(key).asString("");
    if (!value.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) throw DeliveryProblem.invalid();
    return value;
  }
}
