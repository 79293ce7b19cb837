/*
 * Holds the JSON records exchanged with the ingestion backend, one strict shared ObjectMapper for
 * reading and writing them, and hashing helpers built on a canonical JSON form. canonical turns a
 * JsonNode into a fixed string with sorted keys and normalised numbers. digest hashes that string
 * with SHA-256 behind a prefix line, and spoolProof signs seal fields with HMAC-SHA256 the same
 * way. As a result, equal data gives equal bytes whatever its key order.
 */
package ch.so.agi.jenkins.delivery.client;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import tools.jackson.core.StreamReadFeature;
import tools.jackson.core.json.JsonFactory;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.ObjectMapper;

public final class Wire {

    private Wire() {
    }

    /**
     * Duplicate keys, unknown or missing record fields, null for primitive fields, trailing
     * content, floats read as ints and scalar coercion such as "5" for a number all fail. Floats
     * are read as BigDecimal and integers as BigInteger, so canonical sees exact values.
     */
    public static final ObjectMapper JSON = new ObjectMapper(JsonFactory.builder()
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
            .build())
            .rebuild()
            .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(DeserializationFeature.FAIL_ON_MISSING_CREATOR_PROPERTIES)
            .enable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(DeserializationFeature.USE_BIG_INTEGER_FOR_INTS)
            .disable(DeserializationFeature.ACCEPT_FLOAT_AS_INT)
            .disable(MapperFeature.ALLOW_COERCION_OF_SCALARS)
            .build();

    public record Eligible(
            UUID datasetId,
            String identifier,
            String title,
            String office,
            UUID issueId,
            String issueKey,
            List<String> allowedModes,
            String configurationDigest,
            String definitionKey,
            String definitionSha256) {
    }

    public record Create(
            UUID datasetId,
            UUID issueId,
            String mode,
            String expectedConfigurationDigest,
            String comment) {
    }

    public record Created(UUID submissionId) {
    }

    public record UploadPermit(UUID submissionId, long maxBytes) {
    }

    /**
     * toString prints a fixed label, so string conversion shows none of the size, hash, name,
     * spool reference or proof.
     */
    public record Seal(
            long inputSize,
            String inputSha256,
            String originalName,
            String privateSpoolReference,
            String spoolProof) {
        @Override
        public String toString() {
            return "Seal[private]";
        }
    }

    public record Mutation(long expectedStatusVersion, String reason) {
    }

    /**
     * Because missing properties are rejected, every field must appear in the JSON. inputSize is a
     * boxed Long and so may be null, while a null statusVersion fails.
     */
    public record Status(
            UUID submissionId,
            UUID datasetId,
            UUID issueId,
            String state,
            long statusVersion,
            String originalName,
            Long inputSize,
            String mode,
            UUID publishedVersionId,
            String errorCode,
            String message,
            String datasetTitle,
            String createdAt) {
    }

    public record Step(String checkpoint) {
    }

    public record Report(
            UUID submissionId,
            String state,
            String errorCode,
            String message,
            List<Step> steps,
            List<ValidationIssue> issues) {
    }

    public record Reserve(UUID submissionId) {
    }

    public record Reserved(
            UUID dispatchId,
            UUID submissionId,
            String jobName,
            String state,
            String queueId,
            String runId) {
    }

    public record SpoolDecision(UUID submissionId, boolean remove) {
    }

    public record Queued(String queueId) {
    }

    public record Claim(UUID dispatchId, String jenkinsInstance, String jobName,
                        String runId, Runner runner) {
    }

    public record Runner(String runnerSha256, String repositorySha256, String imageSha256) {
    }

    /**
     * As with Seal, toString hides every field, including leaseSecret and plan.
     */
    public record Claimed(
            UUID executionId,
            long fence,
            String leaseSecret,
            String planDigest,
            JsonNode plan) {
        @Override
        public String toString() {
            return "Claimed[private]";
        }
    }

    /**
     * Carries the fence and leaseSecret from Claimed on every execution call; toString hides both.
     */
    public record Binding(long fence, String leaseSecret) {
        @Override
        public String toString() {
            return "Binding[private]";
        }
    }

    public record Checkpoint(Binding binding, String checkpoint, JsonNode evidence) {
    }

    public record Complete(Binding binding, JsonNode manifest) {
    }

    public record ValidationIssue(String code, long row, String attribute) {
    }

    public record Fail(Binding binding, String code, ValidationIssue issue) {
    }

    public record Accepted(UUID submissionId, UUID versionId, long publicationRevision,
                           String state) {
    }

    public record Problem(int status, String code, String detail) {
    }

    /**
     * True only for exactly 64 lowercase hex characters, the form sha produces; uppercase hex is
     * rejected.
     */
    public static boolean hash(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    /**
     * The prefix line makes the hashed bytes differ from spoolProof's input even when the
     * canonical text is equal.
     */
    public static String digest(JsonNode value) {
        return sha(("di-json-v1\n" + canonical(value)).getBytes(StandardCharsets.UTF_8));
    }

    public static String canonical(JsonNode value) {
        if (value.isNull()) {
            return "null";
        }
        if (value.isObject()) {
            ArrayList<String> names = new ArrayList<>();
            value.propertyNames().forEach(names::add);
            // Keys are checked for unpaired surrogates before sorting.
            names.forEach(Wire::unicode);
            // Keys sort by unsigned UTF-8 bytes, not by UTF-16 order. "B" (0x42) precedes "a"
            // (0x61), and "é" (0xC3 0xA9) follows "z" (0x7A), where a signed byte compare would
            // put it first.
            names.sort((a, b) -> Arrays.compareUnsigned(
                    a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8)));
            return names.stream()
                    .map(key -> JSON.writeValueAsString(key) + ":" + canonical(value.get(key)))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (value.isArray()) {
            ArrayList<String> fields = new ArrayList<>();
            // Array element order is kept as is.
            value.forEach(item -> fields.add(canonical(item)));
            return "[" + String.join(",", fields) + "]";
        }
        if (value.isString()) {
            unicode(value.asString());
            // The mapper itself escapes the string, so quoting matches its JSON output.
            return JSON.writeValueAsString(value.asString());
        }
        // Integral nodes print as plain digits.
        if (value.isBoolean() || value.isIntegralNumber()) {
            return value.toString();
        }
        if (value.isBigDecimal()) {
            BigDecimal number = value.decimalValue();
            // A scale or precision over 1024 is refused as 400, which bounds the length of the
            // plain string below. Widening to long before Math.abs keeps Integer.MIN_VALUE
            // positive.
            if (Math.abs((long) number.scale()) > 1024 || number.precision() > 1024) {
                throw DeliveryProblem.invalid();
            }
            // Trailing zeros are dropped and exponents expanded. So 1.50 becomes "1.5" and 1.0E3
            // becomes "1000", the same text as the integer 1000.
            return number.stripTrailingZeros().toPlainString();
        }
        // Any other node kind, such as binary or embedded objects, is refused as 400.
        throw DeliveryProblem.invalid();
    }

    /**
     * Throws 400 for a lone low surrogate, or for a high surrogate not followed by a low one. A
     * valid pair is stepped over as one unit.
     */
    public static void unicode(String text) {
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            if (Character.isHighSurrogate(ch)) {
                index++;
                if (index >= text.length() || !Character.isLowSurrogate(text.charAt(index))) {
                    throw DeliveryProblem.invalid();
                }
            } else if (Character.isLowSurrogate(ch)) {
                throw DeliveryProblem.invalid();
            }
        }
    }

    /**
     * Returns 64 lowercase hex characters, the form that hash accepts.
     */
    public static String sha(byte[] value) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(value));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Computes HMAC-SHA256, keyed with the UTF-8 bytes of the secret, over the prefix line plus
     * the canonical JSON of the six seal fields, and returns it as lowercase hex. Canonical
     * sorting makes the unspecified iteration order of Map.of irrelevant. A null sha, name or ref
     * makes Map.of throw.
     */
    public static String spoolProof(
            String secret,
            UUID id,
            long size,
            String sha,
            String name,
            String ref) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            JsonNode body = JSON.valueToTree(Map.of(
                    "schemaVersion", 1,
                    "submissionId", id.toString(),
                    "inputSize", size,
                    "inputSha256", sha,
                    "originalName", name,
                    "privateSpoolReference", ref));
            return HexFormat.of().formatHex(mac.doFinal(
                    ("di-spool-v1\n" + canonical(body)).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
