// Stand-in for the Gradle/Gretl runner that the plugin starts for task ingestCsv; not the real
// Gradle or Gretl. It validates <run>/input.csv (and base.csv in append mode) against
// <run>/plan.json and writes the files the plugin reads back from the run directory.
package stubs.gretl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Reads plan.json from the directory given by -PrunDirectory, checks input.csv (and base.csv in
 * append mode) cell by cell against the planned columns, and writes evidence JSON, a JSON-lines
 * insert file and, when outputs are planned, a CSV back into that directory. main first deletes
 * every file the run can produce, so a failed run leaves no stale results. A contract violation
 * becomes validation-error.json and exit code 1; any other failure gives exit code 2. Within
 * ingest, each .started marker is written before its step, and parse, rows and canonical turn raw
 * bytes into canonical cell strings. insertValue, the CSV writer and the SHA-256 digest loop all
 * reuse those strings.
 */
public final class GretlRunner {
    static final ObjectMapper JSON = new ObjectMapper();
    static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);
    static final Pattern TIMESTAMP = Pattern.compile(
            "([0-9]{4}-[0-9]{2}-[0-9]{2})[T ]([0-9]{2}:[0-9]{2}:[0-9]{2}(?:\\.[0-9]{1,3})?)(Z|[+-][0-9]{2}:[0-9]{2})?");
    static final Instant MIN = Instant.parse("1900-01-01T00:00:00Z"), MAX = Instant.parse("2300-01-01T00:00:00Z");
    static final List<String> PRODUCED = List.of("validation-error.json", "validateIncomingCsv.started", "validateIncomingCsv.json",
            "validateCompleteSnapshot.started", "validateCompleteSnapshot.json", "local-evidence.json", "snapshot.ch.jsonl", "data.csv");

    /** A contract violation, written to validation-error.json. */
    static final class Invalid extends Exception {
        final String code;
        final long row;
        final String attribute;

        Invalid(String code, long row, String attribute) {
            super(code + " at row " + row + (attribute == null ? "" : " attribute " + attribute));
            this.code = code;
            this.row = row;
            this.attribute = attribute;
        }
    }

    /** One planned column: logical type, storage type and what the storage type allows. */
    record Column(String attribute, String type, boolean nullable, int precision, int scale, Set<String> names) { }

    /** One CSV record and the line it starts on (the header is line 1). */
    record Record(int line, List<String> fields) { }

    public static void main(String[] args) {
        Path run = null;
        for (String arg : args) if (arg.startsWith("-PrunDirectory=")) run = Path.of(arg.substring(15));
        try {
            if (run == null || !Arrays.asList(args).contains("ingestCsv")) throw new IllegalArgumentException("usage: -PrunDirectory=<dir> ingestCsv");
            for (String name : PRODUCED) Files.deleteIfExists(run.resolve(name));
            ingest(run);
            System.out.println("ingestCsv: BUILD SUCCESSFUL (stand-in)");
        } catch (Invalid invalid) {
            try {
                Files.write(run.resolve("validation-error.json"), JSON.writeValueAsBytes(
                        JSON.createObjectNode().put("code", invalid.code).put("row", invalid.row).put("attribute", invalid.attribute)));
            } catch (Exception failure) {
                System.exit(2);
            }
            System.err.println("ingestCsv: validation failed: " + invalid.getMessage());
            System.exit(1);
        } catch (Exception failure) {
            System.err.println("ingestCsv: FAILED (stand-in): " + failure);
            System.exit(2);
        }
    }

    static void ingest(Path run) throws Exception {
        JsonNode plan = JSON.readTree(run.resolve("plan.json").toFile());
        String mode = plan.path("mode").asString("");
        List<Column> columns = new ArrayList<>();
        for (JsonNode c : plan.path("orderedColumns")) columns.add(column(c, columns));
        long maxCell = plan.path("limits").path("maxCellBytes").asLong(0), maxRows = plan.path("limits").path("maxRows").asLong(0);
        if (!Set.of("replace", "append").contains(mode) || columns.isEmpty() || maxCell < 1 || maxRows < 1)
            throw new IllegalArgumentException("plan.json needs mode, orderedColumns, limits.maxCellBytes and limits.maxRows");
        for (JsonNode output : plan.path("outputs"))
            if (!"csv".equals(output.path("format").asString("")))
                throw new IllegalArgumentException("output format " + output.path("format") + " is not supported by the stand-in");

        Files.write(run.resolve("validateIncomingCsv.started"), new byte[0]);
        byte[] input = Files.readAllBytes(run.resolve("input.csv"));
        String inputSha = sha256(input);
        String planned = plan.path("input").path("sha256").asString("");
        if (!planned.isEmpty() && !planned.equals(inputSha)) throw new Invalid("INPUT_MISMATCH", 0, null);
        List<String[]> incoming = rows(input, columns, maxCell, maxRows);
        write(run.resolve("validateIncomingCsv.json"), Map.of("schemaVersion", 1, "rowCount", incoming.size(), "sha256", inputSha));

        Files.write(run.resolve("validateCompleteSnapshot.started"), new byte[0]);
        List<String[]> snapshot = new ArrayList<>();
        if (mode.equals("append")) {
            byte[] base = Files.readAllBytes(run.resolve("base.csv"));
            String baseSha = plan.path("baseSnapshot").path("csvSha256").asString("");
            if (!baseSha.isEmpty() && !baseSha.equals(sha256(base))) throw new Invalid("BASE_DATA_HASH", 0, null);
            try {
                snapshot.addAll(rows(base, columns, maxCell, Long.MAX_VALUE));
            } catch (Invalid invalid) {
                System.err.println("base.csv: " + invalid.getMessage());
                throw new Invalid("BASE_DATA_HASH", 0, null);
            }
        }
        snapshot.addAll(incoming);
        if (snapshot.isEmpty()) throw new Invalid("EMPTY_SNAPSHOT", 0, null);
        if (snapshot.size() > maxRows) throw new Invalid("SNAPSHOT_LIMIT", 0, null);

        // The digest the plugin recomputes from the staged table: per row the JSON array of
        // canonical strings or nulls, then a newline.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder jsonl = new StringBuilder();
        StringBuilder csv = new StringBuilder(String.join(",", columns.stream().map(Column::attribute).toList())).append("\r\n");
        long ordinal = 0;
        for (String[] row : snapshot) {
            digest.update(JSON.writeValueAsBytes(Arrays.asList(row)));
            digest.update((byte) '\n');
            jsonl.append('[').append(++ordinal);
            for (int i = 0; i < row.length; i++) {
                jsonl.append(',').append(insertValue(columns.get(i), row[i]));
                if (i > 0) csv.append(',');
                if (row[i] != null) csv.append(row[i].matches("(?s).*[,\"\r\n].*") ? '"' + row[i].replace("\"", "\"\"") + '"' : row[i]);
            }
            jsonl.append("]\n");
            csv.append("\r\n");
        }
        String dataSha = HexFormat.of().formatHex(digest.digest());
        Map<String, Object> snapshotEvidence = Map.of("schemaVersion", 1, "rowCount", snapshot.size(), "dataSha256", dataSha);
        write(run.resolve("validateCompleteSnapshot.json"), snapshotEvidence);
        Files.writeString(run.resolve("snapshot.ch.jsonl"), jsonl);
        if (plan.path("outputs").size() > 0) Files.writeString(run.resolve("data.csv"), csv);
        write(run.resolve("local-evidence.json"), Map.of(
                "incoming", Map.of("schemaVersion", 1, "rowCount", incoming.size(), "sha256", inputSha),
                "snapshot", snapshotEvidence));
    }

    /** Reads a planned column; the storage type must fit the logical type. */
    static Column column(JsonNode c, List<Column> before) {
        String attribute = c.path("attribute").asString(""), type = c.path("type").asString("");
        String storage = c.path("clickhouseType").asString("").replace(" ", "");
        boolean nullable = storage.startsWith("Nullable(") && storage.endsWith(")");
        String inner = nullable ? storage.substring(9, storage.length() - 1) : storage;
        Matcher decimal = Pattern.compile("Decimal\\(([0-9]+),([0-9]+)\\)").matcher(inner);
        Set<String> names = new java.util.LinkedHashSet<>();
        Matcher name = Pattern.compile("'([A-Za-z][A-Za-z0-9_]*)'=[0-9]+").matcher(inner);
        while (name.find()) names.add(name.group(1));
        boolean fits = switch (type) {
            case "integer" -> inner.equals("Int32");
            case "string" -> inner.equals("String");
            case "boolean" -> inner.equals("Bool");
            case "decimal" -> decimal.matches();
            case "date" -> inner.equals("Date32");
            case "timestamp" -> inner.equals("DateTime64(3,'UTC')");
            case "enum" -> inner.startsWith("Enum8(") && !names.isEmpty();
            default -> false;
        };
        if (!fits || !attribute.matches("[A-Za-z][A-Za-z0-9_]{0,127}") || before.stream().anyMatch(b -> b.attribute.equals(attribute)))
            throw new IllegalArgumentException("plan column not supported by the stand-in: " + c);
        return new Column(attribute, type, nullable, type.equals("decimal") ? Integer.parseInt(decimal.group(1)) : 0,
                type.equals("decimal") ? Integer.parseInt(decimal.group(2)) : 0, names);
    }

    /** Decodes, parses and checks one CSV file; returns its data rows in canonical form. */
    static List<String[]> rows(byte[] data, List<Column> columns, long maxCell, long maxRows) throws Invalid {
        List<Record> records = parse(data);
        if (records.isEmpty() || !records.get(0).fields.equals(columns.stream().map(Column::attribute).toList()))
            throw new Invalid("HEADER", 1, null);
        List<String[]> rows = new ArrayList<>();
        for (Record record : records.subList(1, records.size())) {
            if (rows.size() >= maxRows) throw new Invalid("ROW_LIMIT", record.line, null);
            if (record.fields.size() != columns.size()) throw new Invalid("COLUMN_COUNT", record.line, null);
            String[] row = new String[columns.size()];
            for (int i = 0; i < row.length; i++) {
                Column column = columns.get(i);
                String cell = record.fields.get(i);
                if (cell.getBytes(StandardCharsets.UTF_8).length > maxCell) throw new Invalid("CELL_LIMIT", record.line, column.attribute);
                if (cell.isEmpty()) {
                    if (!column.nullable) throw new Invalid("MANDATORY", record.line, column.attribute);
                    continue;
                }
                row[i] = canonical(column, cell);
                if (row[i] == null) throw new Invalid("INVALID_TYPE", record.line, column.attribute);
            }
            rows.add(row);
        }
        return rows;
    }

    /** The canonical text of a non-empty cell, or null when it is not of the column's type. */
    static String canonical(Column column, String cell) {
        try {
            switch (column.type) {
                case "string":
                    return cell;
                case "integer":
                    if (!cell.matches("[+-]?[0-9]+")) return null;
                    BigInteger n = new BigInteger(cell);
                    return n.bitLength() <= 31 ? n.toString() : null;
                case "boolean":
                    String b = cell.toLowerCase(Locale.ROOT);
                    return b.equals("true") || b.equals("1") ? "true" : b.equals("false") || b.equals("0") ? "false" : null;
                case "decimal":
                    if (!cell.matches("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)")) return null;
                    BigDecimal d = new BigDecimal(cell).setScale(column.scale); // throws if digits would be lost
                    return d.precision() - d.scale() <= column.precision - column.scale ? d.toPlainString() : null;
                case "date":
                    if (!cell.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return null;
                    int year = LocalDate.parse(cell, DATE).getYear();
                    return year >= 1900 && year <= 2299 ? cell : null;
                case "timestamp":
                    Matcher t = TIMESTAMP.matcher(cell);
                    if (!t.matches()) return null;
                    Instant instant = LocalDateTime.parse(t.group(1) + "T" + t.group(2))
                            .toInstant(t.group(3) == null ? ZoneOffset.UTC : ZoneOffset.of(t.group(3)));
                    return instant.isBefore(MIN) || !instant.isBefore(MAX) ? null : UTC.format(instant);
                case "enum":
                    return column.names.contains(cell) ? cell : null;
                default:
                    return null;
            }
        } catch (RuntimeException notOfType) {
            return null;
        }
    }

    /** The JSON token for the ClickHouse insert (JSONCompactEachRow). */
    static String insertValue(Column column, String canonical) {
        if (canonical == null) return "null";
        return switch (column.type) {
            case "integer", "decimal", "boolean" -> canonical;
            case "timestamp" -> '"' + canonical.replace('T', ' ').replace("Z", "") + '"';
            default -> JSON.writeValueAsString(canonical);
        };
    }

    /** RFC 4180 records from UTF-8 bytes with an optional BOM; CRLF or LF line ends. */
    static List<Record> parse(byte[] data) throws Invalid {
        int offset = data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF ? 3 : 0;
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        ByteBuffer in = ByteBuffer.wrap(data, offset, data.length - offset);
        CharBuffer out = CharBuffer.allocate(data.length);
        CoderResult result = decoder.decode(in, out, true);
        if (!result.isError()) result = decoder.flush(out);
        if (result.isError()) {
            int line = 1;
            for (int i = 0; i < in.position(); i++) if (data[i] == '\n') line++;
            throw new Invalid("UTF8", line, null);
        }
        String text = out.flip().toString();
        List<Record> records = new ArrayList<>();
        int i = 0, n = text.length(), line = 1;
        while (i < n) {
            int start = line;
            List<String> fields = new ArrayList<>();
            while (true) {
                StringBuilder cell = new StringBuilder();
                if (i < n && text.charAt(i) == '"') {
                    i++;
                    while (true) {
                        if (i >= n) throw new Invalid("QUOTE", start, null);
                        char c = text.charAt(i++);
                        if (c != '"') {
                            if (c == '\n') line++;
                            cell.append(c);
                        } else if (i < n && text.charAt(i) == '"') {
                            cell.append('"');
                            i++;
                        } else break;
                    }
                    if (i < n && ",\r\n".indexOf(text.charAt(i)) < 0) throw new Invalid("QUOTE", line, null);
                } else {
                    for (char c; i < n && ",\r\n".indexOf(c = text.charAt(i)) < 0; i++) {
                        if (c == '"') throw new Invalid("QUOTE", line, null);
                        cell.append(c);
                    }
                }
                fields.add(cell.toString());
                if (i < n && text.charAt(i) == ',') i++;
                else break;
            }
            if (i < n && text.charAt(i) == '\r' && (++i >= n || text.charAt(i) != '\n')) throw new Invalid("DIALECT", line, null);
            if (i < n) {
                i++;
                line++;
            }
            records.add(new Record(start, fields));
        }
        return records;
    }

    static void write(Path file, Object value) throws Exception {
        Files.write(file, JSON.writeValueAsBytes(value));
    }

    static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
