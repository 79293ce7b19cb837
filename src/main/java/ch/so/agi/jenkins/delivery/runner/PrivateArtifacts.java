/*
 * Downloads and uploads CSV-delivery artifacts in object storage by running a fixed external copy
 * binary, and accepts only object keys that match fixed UUID-based patterns. Every transfer goes
 * through process, which starts the binary with a cleared environment and credentials read from
 * Jenkins. Every local file is checked by evidence, which returns its size and SHA-256.
 * downloadBase compares a download with the caller's expected evidence. store uploads a file,
 * reads it back into a temporary file, and compares the two.
 */
package ch.so.agi.jenkins.delivery.runner;

import ch.so.agi.jenkins.delivery.client.DeliveryProblem;
import ch.so.agi.jenkins.delivery.client.Wire;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** S3 artifact I/O through a pinned rclone process, restricted to allowed keys. */
final class PrivateArtifacts {
    /**
     * Upper bound for any artifact: 10 GiB, or 10737418240 bytes.
     */
    static final long MAX = 10L * 1024 * 1024 * 1024;
    /**
     * Record equality compares both the byte count and the lowercase hex digest, so one equals
     * call checks size and content together.
     */
    record Evidence(long size, String sha256) {}

    private static final String RCLONE = "/usr/local/bin/di-rclone";
    private static final String BUCKET = "di:ch.so.daten/";
    private static final String UUID = "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}";
    private final Path run;

    PrivateArtifacts(Path run) { this.run = run; }

    /**
     * Accepts only a downloads/<uuid>/data.csv key, a size of 1 byte to 1 GiB, and a hash that
     * passes Wire.hash; the object is written to base.csv in the run directory.
     */
    void downloadBase(String key, long bytes, String hash) throws Exception {
        if (!key.matches("downloads/" + UUID + "/data\\.csv") || bytes < 1
                || bytes > 1024L * 1024 * 1024 || !Wire.hash(hash)) throw DeliveryProblem.invalid();
        Path path = run.resolve("base.csv");
        // Allowing one byte more than expected exposes an oversized object: if 100 bytes are
        // expected and the object has 150, 101 bytes arrive, evidence reports size 101, and the
        // equality check fails with a conflict.
        if (download(key, path, bytes + 1) != 0) throw DeliveryProblem.unavailable();
        if (!new Evidence(bytes, hash).equals(evidence(path, bytes + 1))) throw conflict();
    }

    Evidence store(String key, Path file) throws Exception {
        allow(key);
        // The file must sit directly in the run directory; nested paths are rejected.
        if (!file.getParent().equals(run)) throw DeliveryProblem.invalid();
        var wanted = evidence(file, MAX);
        int copied = process(List.of("copyto", file.toString(), BUCKET + key,
                "--immutable", "--no-traverse"), null);
        Path check = Files.createTempFile(run, ".readback-", ".tmp");
        try {
            if (download(key, check, wanted.size() + 1) != 0) throw DeliveryProblem.unavailable();
            if (!wanted.equals(evidence(check, wanted.size() + 1))) throw conflict();
            if (copied != 0 && wanted.size() != Files.size(check))
                throw DeliveryProblem.unavailable();
            return wanted;
        } finally { Files.deleteIfExists(check); }
    }

    private int download(String key, Path dest, long max) throws Exception {
        allow(key);
        // The limit may reach MAX + 1, so the one-extra-byte probe still works for an object of
        // exactly MAX bytes.
        if (max < 1 || max > MAX + 1 || !dest.getParent().equals(run))
            throw DeliveryProblem.invalid();
        return process(List.of("cat", BUCKET + key, "--count", Long.toString(max)), dest);
    }

    static Evidence evidence(Path file, long maximum) throws IOException {
        // Rejects symbolic links, non-regular files, empty files and files above the limit before
        // any hashing.
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) < 1
                || Files.size(file) > maximum) throw conflict();
        var hash = sha();
        long bytes = 0;
        try (var in = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) {
                bytes += n;
                // Counts the bytes actually read rather than trusting the earlier size, so a file
                // that grows while being read is still rejected.
                if (bytes > maximum) throw conflict();
                hash.update(buf, 0, n);
            }
        }
        return new Evidence(bytes, HexFormat.of().formatHex(hash.digest()));
    }

    private int process(List<String> args, Path dest) throws Exception {
        var command = new ArrayList<String>(List.of(RCLONE, "--config", "/dev/null",
                "--log-level", "ERROR", "--contimeout", "5s", "--timeout", "60s",
                "--retries", "1", "--low-level-retries", "1"));
        command.addAll(args);
        var process = new ProcessBuilder(command).directory(run.toFile());
        // The environment is cleared and --config points at /dev/null, so the child sees only the
        // remote named "di" defined by these variables, which matches the "di:" prefix of BUCKET.
        var env = process.environment(); env.clear();
        env.putAll(Map.of("RCLONE_CONFIG_DI_TYPE", "s3", "RCLONE_CONFIG_DI_PROVIDER", "Other",
                "RCLONE_CONFIG_DI_ENDPOINT", "http://garage:3900", "RCLONE_CONFIG_DI_REGION", "garage",
                "RCLONE_CONFIG_DI_FORCE_PATH_STYLE", "true", "RCLONE_CONFIG_DI_NO_CHECK_BUCKET", "true",
                "RCLONE_CONFIG_DI_ACCESS_KEY_ID", RunnerCredentials.read(RunnerCredentials.Key.STORAGE_ID),
                "RCLONE_CONFIG_DI_SECRET_ACCESS_KEY",
                RunnerCredentials.read(RunnerCredentials.Key.STORAGE_SECRET)));
        process.redirectError(ProcessBuilder.Redirect.DISCARD);
        process.redirectOutput(dest == null ? ProcessBuilder.Redirect.DISCARD
                : ProcessBuilder.Redirect.to(dest.toFile()));
        var child = process.start();
        try {
            // After 15 minutes without an exit the call fails, and the finally block kills the
            // still-running child.
            if (!child.waitFor(15, TimeUnit.MINUTES)) throw DeliveryProblem.unavailable();
            return child.exitValue();
        } finally {
            if (child.isAlive()) child.destroyForcibly();
        }
    }

    private static void allow(String key) {
        // Permitted keys are downloads/<uuid>/data.csv, data.xlsx or data.parquet,
        // ingestion/<uuid>/input.csv, and ingestion/<uuid>/attempts/<uuid>/report.json, with
        // lowercase hex UUIDs only.
        if (!key.matches("downloads/" + UUID + "/data\\.(csv|xlsx|parquet)")
                && !key.matches("ingestion/" + UUID + "/(input\\.csv|attempts/" + UUID + "/report\\.json)"))
            throw DeliveryProblem.invalid();
    }
    static MessageDigest sha() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
    }
    static DeliveryProblem conflict() {
        return new DeliveryProblem(409, "ARTIFACT_CONFLICT");
    }
}
