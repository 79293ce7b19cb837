/*
 * Stages a processed snapshot into a ClickHouse table over HTTP and then proves the stored content
 * matches the expected snapshot. stage validates the target name and the column list from the
 * plan, and creates and fills the table only if it does not exist yet. It then checks the column
 * layout via DESCRIBE and re-reads all rows in ordinal order, normalising and hashing each one.
 * Row count and SHA-256 must equal the snapshot's figures, or a conflict is thrown. Every query
 * goes through request.
 */
package ch.so.agi.jenkins.delivery.runner;

import ch.so.agi.jenkins.delivery.client.DeliveryProblem;
import ch.so.agi.jenkins.delivery.client.Wire;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tools.jackson.databind.JsonNode;

final class ClickHouseSnapshotWriter {

  private static final String ENDPOINT = "http://clickhouse:8123/";

  /**
   * Allow-list for column types taken from the plan, optionally wrapped in Nullable, because the
   * type text is spliced into DDL. "Nullable(Decimal(12,2))" matches. "Decimal(100,2)" does not,
   * since precision may have at most two digits and scale one.
   */
  private static final Pattern TYPE =
    Pattern.compile(
      "(?:Nullable\\()?"
        + "(?:Int32|String|Bool|Date32|DateTime64\\(3,'UTC'\\)|"
        + "Decimal\\([0-9]{1,2},[0-9]\\)|Enum8\\('[A-Za-z][A-Za-z0-9_]*'=[0-9]+(?:,'[A-Za-z][A-Za-z0-9_]*'=[0-9]+)*\\))\\)?");

  /**
   * Uses find rather than matches, so the Nullable wrapper is tolerated. For
   * "Nullable(Decimal(12,2))", group 1 is "2".
   */
  private static final Pattern SCALE = Pattern.compile("Decimal\\([0-9]+,([0-9]+)\\)");

  private static final DateTimeFormatter UTC =
    DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

  /**
   * Redirects are not followed. A redirect reply has a status other than 200 and fails in request.
   */
  private final HttpClient http =
    HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(5))
      .followRedirects(HttpClient.Redirect.NEVER)
      .build();

  JsonNode stage(JsonNode plan, Path rows, JsonNode snapshot) throws Exception {
    JsonNode target = plan.path("clickhouse");
    String name = target.path("candidateTable").asString("");
    // The database is fixed, and the table must be v_ plus two groups of 32 lower-case hex digits,
    // because both are interpolated into SQL text below.
    if (!"di_data".equals(target.path("candidateDatabase").asString(""))
      || !name.matches("v_[0-9a-f]{32}_[0-9a-f]{32}")) {
      throw DeliveryProblem.invalid();
    }
    String table = "di_data." + name;
    List<String> names = new ArrayList<>();
    List<String> types = new ArrayList<>();
    List<String> logical = new ArrayList<>();
    for (JsonNode column : plan.path("orderedColumns")) {
      String attr = column.path("attribute").asString("");
      String type = column.path("clickhouseType").asString("");
      // Names start with a letter and are 1 to 128 characters long. A duplicate is refused because
      // each name becomes a column.
      if (!attr.matches("[A-Za-z][A-Za-z0-9_]{0,127}")
        || !TYPE.matcher(type).matches()
        || names.contains(attr)) {
        throw DeliveryProblem.invalid();
      }
      names.add(attr);
      types.add(type);
      // Logical type as given in the plan; canonical uses it to normalise values.
      logical.add(column.path("type").asString(""));
    }
    // The leading _di_ordinal column carries the row order; plan columns follow, backtick-quoted.
    String ddl = "_di_ordinal UInt64";
    for (int i = 0; i < names.size(); i++)
      ddl += ",`" + names.get(i) + "` " + types.get(i);
    // Anything other than "0" or "1" is treated as unavailable. An existing table is neither
    // recreated nor refilled, only verified below.
    String exists = small("EXISTS TABLE " + table);
    if ("0".equals(exists)) {
      small("CREATE TABLE " + table + " (" + ddl + ") ENGINE=MergeTree ORDER BY _di_ordinal");
      try (var reply =
        request(
          "INSERT INTO " + table + " SETTINGS async_insert=0 FORMAT JSONCompactEachRow",
          HttpRequest.BodyPublishers.ofFile(rows))) {
        // The insert reply is read up to 4097 bytes; more than 4096 counts as unavailable.
        if (reply.readNBytes(4097).length > 4096) throw DeliveryProblem.unavailable();
      }
    } else if (!"1".equals(exists)) throw DeliveryProblem.unavailable();
    // DESCRIBE must list _di_ordinal UInt64, then exactly the plan's columns in order. A missing
    // or extra line is a conflict.
    try (var response =
      request("DESCRIBE TABLE " + table + " FORMAT JSONCompactEachRow", HttpRequest.BodyPublishers.noBody());
      var reader = new BufferedReader(new InputStreamReader(response, StandardCharsets.UTF_8))) {
      checkColumn(reader.readLine(), "_di_ordinal", "UInt64");
      for (int i = 0; i < names.size(); i++) checkColumn(reader.readLine(), names.get(i), types.get(i));
      if (reader.readLine() != null) throw PrivateArtifacts.conflict();
    }
    String select = "_di_ordinal";
    for (String columnName : names) select += ",toString(`" + columnName + "`)";
    MessageDigest digest = PrivateArtifacts.sha();
    long expected = snapshot.path("rowCount").asLong();
    long count = 0;
    try (var response =
      request("SELECT " + select + " FROM " + table + " ORDER BY _di_ordinal FORMAT JSONCompactEachRow",
        HttpRequest.BodyPublishers.noBody());
      var reader = new BufferedReader(new InputStreamReader(response, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Each row line is bounded by paddedRowLimit before it is parsed.
        if (line.length() > paddedRowLimit(plan)) throw PrivateArtifacts.conflict();
        JsonNode data = Wire.JSON.readTree(line);
        count++;
        // Ordinals must run 1, 2, 3, … and each row must hold one value per column plus the
        // ordinal. A gap, a reordering or a row beyond the expected count fails at once.
        if (count > expected || data.size() != names.size() + 1 || data.get(0).asLong() != count)
          throw PrivateArtifacts.conflict();
        List<String> normalized = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
          JsonNode value = data.get(i + 1);
          // Values are selected via toString and normalised, so the hash does not depend on how
          // ClickHouse renders them; NULL stays a JSON null.
          normalized.add(value.isNull() ? null : canonical(value.asString(), logical.get(i), types.get(i)));
        }
        // Each row is hashed as its serialised JSON array followed by a newline byte.
        digest.update(Wire.JSON.writeValueAsBytes(normalized));
        digest.update((byte) '\n');
      }
    }
    String hash = HexFormat.of().formatHex(digest.digest());
    if (count != expected || !hash.equals(snapshot.path("dataSha256").asString(""))) {
      throw PrivateArtifacts.conflict();
    }
    return Wire.JSON.valueToTree(
      Map.of(
        "schemaVersion",
        1,
        "database",
        "di_data",
        "table",
        name,
        "schemaDigest",
        plan.path("fullSchemaDigest").asString(),
        "rowCount",
        count,
        "dataSha256",
        hash));
  }

  /**
   * Bounds one row line: six times maxCellBytes plus 16 per column, plus 32, capped at 52,000,000.
   * For example, 10 columns with maxCellBytes 1000 give 10 × (6000 + 16) + 32 = 60,192. A missing
   * maxCellBytes reads as 0, allowing only 16 per column.
   */
  private static int paddedRowLimit(JsonNode plan) {
    return (int) Math.min(
      52_000_000L,
      plan.path("orderedColumns").size()
        * (plan.path("limits").path("maxCellBytes").asInt() * 6L + 16)
        + 32);
  }

  /**
   * Booleans become true or false, and any other text is a conflict. Decimals take the storage
   * scale, so "1.5" with Decimal(12,2) gives "1.50"; setScale throws if digits would be lost.
   * Timestamps have the space replaced by T, get a Z appended, and are printed with three fraction
   * digits. Other types pass through unchanged.
   */
  private static String canonical(String value, String type, String storage) {
    return switch (type) {
      case "boolean" -> switch (value) {
        case "1", "true" -> "true";
        case "0", "false" -> "false";
        default -> throw PrivateArtifacts.conflict();
      };
      case "decimal" -> {
        Matcher scale = SCALE.matcher(storage);
        if (!scale.find()) throw PrivateArtifacts.conflict();
        yield new BigDecimal(value).setScale(Integer.parseInt(scale.group(1))).toPlainString();
      }
      case "timestamp" -> UTC.format(Instant.parse(value.replace(' ', 'T') + "Z"));
      default -> value;
    };
  }

  /**
   * Each DESCRIBE line is a JSON array of name and type. Spaces are removed from the type, so
   * "Decimal(12, 2)" equals "Decimal(12,2)". A missing line, or one over 4096 characters, is a
   * conflict.
   */
  private static void checkColumn(String line, String name, String type) {
    if (line == null || line.length() > 4096) throw PrivateArtifacts.conflict();
    JsonNode field = Wire.JSON.readTree(line);
    if (!name.equals(field.path(0).asString("")) || !type.equals(field.path(1).asString("").replace(" ", ""))) {
      throw PrivateArtifacts.conflict();
    }
  }

  /**
   * For queries with short replies. Reads at most 4097 bytes, treats more than 4096 as
   * unavailable, and returns the stripped UTF-8 text.
   */
  private String small(String query) throws Exception {
    try (var body = request(query, HttpRequest.BodyPublishers.noBody())) {
      byte[] bytes = body.readNBytes(4097);
      if (bytes.length > 4096) throw DeliveryProblem.unavailable();
      return new String(bytes, StandardCharsets.UTF_8).strip();
    }
  }

  /**
   * The query travels URL-encoded in the query string. wait_end_of_query makes the status cover
   * the whole query, and the 135-second client timeout exceeds the 120-second server limit. The
   * key is read on each call. A non-200 reply closes the body and throws; otherwise the caller
   * must close the returned stream.
   */
  private InputStream request(String query, HttpRequest.BodyPublisher body)
    throws IOException, InterruptedException {
    var uri =
      URI.create(
        ENDPOINT
          + "?wait_end_of_query=1&max_execution_time=120&query="
          + URLEncoder.encode(query, StandardCharsets.UTF_8));
    var request =
      HttpRequest.newBuilder(uri)
        .timeout(Duration.ofSeconds(135))
        .header("X-ClickHouse-User", "di_csv_loader")
        .header("X-ClickHouse-Key", RunnerCredentials.read(RunnerCredentials.Key.CLICKHOUSE))
        .POST(body)
        .build();
    var result = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
    if (result.statusCode() != 200) {
      result.body().close();
      throw DeliveryProblem.unavailable();
    }
    return result.body();
  }
}
