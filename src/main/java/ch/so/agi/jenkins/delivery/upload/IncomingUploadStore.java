/*
 * Stores each uploaded CSV in its own UUID directory below the Jenkins home, hands verified copies
 * to runs, and lets maintenance clear old spool files. receive takes a per-directory file lock and
 * has the supplied UploadStream fill a temporary file, usually through receiveBounded. It then
 * either seals the data, writing seal.json before moving the data to input.csv, or checks it
 * against an existing seal, so a repeated identical upload succeeds. copyToRun streams input.csv
 * to a FilePath and checks size and SHA-256 twice. maintain takes the same upload.lock, so
 * deleting spool files cannot overlap a receive that holds that lock.
 */
package ch.so.agi.jenkins.delivery.upload;

import ch.so.agi.jenkins.delivery.client.DeliveryProblem;
import ch.so.agi.jenkins.delivery.client.Wire;
import ch.so.agi.jenkins.delivery.config.DeliveryPluginConfiguration;

import hudson.FilePath;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Sequential idempotent store with a private shared-home spool and Agent copy. */
public final class IncomingUploadStore {
    /**
     * Owner-only mode required on every store directory; a directory with any other mode is
     * rejected, not repaired.
     */
    private static final Set<PosixFilePermission> DIRECTORY =
            PosixFilePermissions.fromString("rwx------");
    /**
     * Owner-only read/write mode that regular() demands of the lock, temporary, seal and input
     * files.
     */
    private static final Set<PosixFilePermission> FILE =
            PosixFilePermissions.fromString("rw-------");
    private final Path root;

    public IncomingUploadStore(Path jenkinsHome) {
        // Normalizing first makes root.getParent() the data-infrastructure directory, which
        // directory(UUID), existing() and maintenanceBatch check along with root.
        root = jenkinsHome.toAbsolutePath().normalize().resolve("data-infrastructure")
                .resolve("uploads");
    }

    /**
     * Creates one directory level with mode 0700 or accepts one already there; either way it must
     * be a real directory, not a symlink, with mode exactly 0700, or the request fails as invalid.
     */
    private static void directory(Path path) throws IOException {
        try {
            Files.createDirectory(path, PosixFilePermissions.asFileAttribute(DIRECTORY));
        } catch (FileAlreadyExistsException ignored) {
            // An existing directory is accepted if it passes the checks below.
        }
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
                || !Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS)
                        .equals(DIRECTORY)) {
            throw DeliveryProblem.invalid();
        }
    }

    /**
     * Each level is created and checked top-down, so the UUID directory is only created after both
     * parents have passed the checks.
     */
    private Path directory(UUID id) throws IOException {
        directory(root.getParent());
        directory(root);
        Path path = root.resolve(id.toString());
        directory(path);
        return path;
    }

    /**
     * Read-only counterpart of directory(UUID) for copyToRun and maintain: nothing is created, and
     * a missing level or one with another mode fails as invalid.
     */
    private Path existing(UUID id) throws IOException {
        for (Path p : List.of(root.getParent(), root, root.resolve(id.toString()))) {
            if (!Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)
                    || !Files.getPosixFilePermissions(p, LinkOption.NOFOLLOW_LINKS)
                            .equals(DIRECTORY)) {
                throw DeliveryProblem.invalid();
            }
        }
        return root.resolve(id.toString());
    }

    /**
     * A repeated call for the same id succeeds only when size, hash and original name all equal
     * the seal, and then the stored record is returned.
     */
    public Evidence receive(UUID id, long limit, UploadStream upload) throws IOException {
        // limit must lie between 1 and the configured hard cap; zero or a negative value is
        // invalid.
        if (limit < 1 || limit > DeliveryPluginConfiguration.HARD_UPLOAD) {
            throw DeliveryProblem.invalid();
        }
        Path dir = directory(id);
        Path input = dir.resolve("input.csv");
        Path metadata = dir.resolve("seal.json");
        Path lock = dir.resolve("upload.lock");
        // The lock file is created on first use and never removed here; maintain depends on it
        // being present.
        try (FileChannel channel = FileChannel.open(lock,
                        Set.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                                LinkOption.NOFOLLOW_LINKS),
                        PosixFilePermissions.asFileAttribute(FILE))) {
            FileLock acquired;
            try {
                // tryLock returns null when another process holds the lock and throws when this
                // JVM already holds it; both mean a concurrent upload for this id and give 409
                // INVALID_STATE instead of waiting.
                acquired = channel.tryLock();
            } catch (OverlappingFileLockException busy) {
                acquired = null;
            }
            if (acquired == null) {
                throw new DeliveryProblem(409, "INVALID_STATE");
            }
            try (FileLock ignored = acquired) {
                // Each upload goes to a fresh temp file inside the UUID directory, so the later
                // move stays in the same directory and can be atomic.
                Path temporary = Files.createTempFile(dir, ".incoming-", ".tmp",
                        PosixFilePermissions.asFileAttribute(FILE));
                try {
                    Evidence incoming = upload.read(temporary, limit);
                    // The reference is set here because receiveBounded leaves it null, so the
                    // comparison with the seal includes this path.
                    String ref = "uploads/" + id + "/input.csv";
                    Evidence checked = new Evidence(incoming.size(), incoming.sha256(),
                            incoming.originalName(), ref);
                    // Only when neither file exists is this treated as the first upload.
                    if (!Files.exists(input, LinkOption.NOFOLLOW_LINKS)
                            && !Files.exists(metadata, LinkOption.NOFOLLOW_LINKS)) {
                        Path sidecar = Files.createTempFile(dir, ".seal-", ".tmp",
                                PosixFilePermissions.asFileAttribute(FILE));
                        try {
                            byte[] data = Wire.JSON.writeValueAsBytes(checked);
                            try (FileChannel out = FileChannel.open(sidecar, StandardOpenOption.WRITE,
                                    LinkOption.NOFOLLOW_LINKS)) {
                                write(out, data, data.length);
                                out.force(true);
                            }
                            // Order matters: the seal is durable before input.csv appears. A crash
                            // between the two moves leaves a seal without input, which the branch
                            // below completes on retry; input without a seal is rejected as a
                            // mismatch.
                            Files.move(sidecar, metadata, StandardCopyOption.ATOMIC_MOVE);
                            forceDirectory(dir);
                            Files.move(temporary, input, StandardCopyOption.ATOMIC_MOVE);
                            forceDirectory(dir);
                        } finally {
                            // After a successful move the sidecar path no longer exists, so this
                            // only removes a leftover when writing or moving failed.
                            Files.deleteIfExists(sidecar);
                        }
                        return checked;
                    }
                    // The seal is read whole into memory, so a seal over 4096 bytes, or one that
                    // is not a 0600 regular file, counts as a mismatch.
                    if (!regular(metadata) || Files.size(metadata) > 4096) {
                        throw new DeliveryProblem(409, "INPUT_MISMATCH");
                    }
                    Evidence prior = Wire.JSON.readValue(Files.readAllBytes(metadata), Evidence.class);
                    if (!checked.equals(prior)) {
                        throw new DeliveryProblem(409, "INPUT_MISMATCH");
                    }
                    // Seal present but input missing: the interrupted first upload is completed
                    // with the newly verified bytes.
                    if (!Files.exists(input, LinkOption.NOFOLLOW_LINKS)) {
                        Files.move(temporary, input, StandardCopyOption.ATOMIC_MOVE);
                        forceDirectory(dir);
                    } else if (!regular(input) || !matches(input, prior.size(), prior.sha256())) {
                        throw new DeliveryProblem(409, "INPUT_MISMATCH");
                    }
                    return prior;
                } finally {
                    // Removes the temp file whenever it was not moved into place, including after
                    // every mismatch.
                    Files.deleteIfExists(temporary);
                }
            }
        }
    }

    /** Streams the upload to the temporary file, rejecting markup, gzip and zip signatures. */
    public static Evidence receiveBounded(InputStream stream, Path temporary, long limit,
            String originalName) throws IOException {
        // The name is checked before any bytes are read, so a bad filename fails without writing
        // the temp file.
        validateName(originalName);
        MessageDigest digest = sha();
        long count = 0;
        boolean first = true;
        // Holds up to four bytes starting at the first non-whitespace byte, used to spot '<', the
        // gzip bytes 1F 8B and the PK-prefixed zip markers.
        byte[] prefix = new byte[4];
        int prefixSize = 0;
        try (FileChannel out = FileChannel.open(temporary, StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[65536];
            int n;
            // The first read takes at most four bytes, so a UTF-8 byte-order mark and the start of
            // the content are seen together; later reads fill the 64 KiB buffer.
            while ((n = first ? stream.readNBytes(buffer, 0, 4) : stream.read(buffer)) > 0) {
                int start = 0;
                if (first) {
                    first = false;
                    if (n >= 3 && (buffer[0] & 0xFF) == 0xEF && (buffer[1] & 0xFF) == 0xBB
                            && (buffer[2] & 0xFF) == 0xBF) {
                        // The BOM is skipped only for the signature checks; it is still hashed,
                        // written and counted against the limit.
                        start = 3;
                    }
                }
                // Checked before the chunk is written: with limit 10 and count 8, a chunk of 3
                // exceeds the remaining 2 and fails with 413, so the file never grows past limit
                // bytes.
                if (n > limit - count) {
                    throw new DeliveryProblem(413, "INPUT_TOO_LARGE");
                }
                for (int i = start; i < n; i++) {
                    byte current = buffer[i];
                    // A NUL byte anywhere in the content rejects the upload as invalid.
                    if (current == 0) {
                        throw DeliveryProblem.invalid();
                    }
                    // Leading spaces and bytes 0x09 to 0x0D are skipped until the first other
                    // byte; after that the following bytes, whitespace included, fill the prefix.
                    // Example: BOM, two spaces, then '<' is rejected once '<' becomes prefix[0].
                    if ((prefixSize != 0 || (current != 0x20 && (current < 0x09 || current > 0x0D)))
                            && prefixSize < prefix.length) {
                        prefix[prefixSize++] = current;
                        if ((prefixSize == 1 && current == '<')
                                || (prefixSize == 2 && (prefix[0] & 0xFF) == 0x1F
                                        && (current & 0xFF) == 0x8B)
                                || (prefixSize == 4 && prefix[0] == 'P' && prefix[1] == 'K'
                                        && ((prefix[2] == 3 && current == 4)
                                                || (prefix[2] == 5 && current == 6)
                                                || (prefix[2] == 7 && current == 8)))) {
                            throw new DeliveryProblem(400, "INVALID_CSV_CONTENT");
                        }
                    }
                }
                digest.update(buffer, 0, n);
                write(out, buffer, n);
                count += n;
            }
            // Content that is only a BOM still counts 3 bytes, so only a completely empty part
            // reaches EMPTY_CSV.
            if (count == 0) {
                throw new DeliveryProblem(400, "EMPTY_CSV");
            }
            out.force(true);
        }
        // The reference stays null; receive fills it in.
        return new Evidence(count, HexFormat.of().formatHex(digest.digest()), originalName, null);
    }

    /**
     * Accepts 1 to 251 characters without slash, backslash or control characters, then a
     * case-insensitive .csv extension, so at most 255 characters; the length check rejects long
     * strings before the regex runs.
     */
    public static void validateName(String name) {
        if (name == null || name.length() > 255
                || !name.matches("[^/\\\\\\p{Cntrl}]{1,251}\\.[cC][sS][vV]")) {
            throw new DeliveryProblem(400, "INVALID_CSV_FILENAME");
        }
        Wire.unicode(name);
    }

    /** At most eight UUID directories older than one day that still hold spool files. */
    public List<UUID> maintenanceBatch(String after) throws IOException {
        // A missing or wrong-mode parent means there is nothing to scan, so an empty list comes
        // back instead of an error.
        for (Path parent : List.of(root.getParent(), root)) {
            if (!Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS)
                    || !Files.getPosixFilePermissions(parent, LinkOption.NOFOLLOW_LINKS)
                            .equals(DIRECTORY)) {
                return List.of();
            }
        }
        // Works as a paged cursor: names must sort after the after argument, and only the eight
        // smallest qualifying names are kept.
        TreeSet<String> next = new TreeSet<>();
        try (DirectoryStream<Path> children = Files.newDirectoryStream(root)) {
            for (Path child : children) {
                String name = child.getFileName().toString();
                // Skips names at or before the cursor, names that are not lowercase canonical
                // UUIDs, links, wrong modes, and directories modified within the last 24 hours.
                if (name.compareTo(after) <= 0
                        || !name.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                        || !Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)
                        || !Files.getPosixFilePermissions(child, LinkOption.NOFOLLOW_LINKS)
                                .equals(DIRECTORY)
                        || Files.getLastModifiedTime(child, LinkOption.NOFOLLOW_LINKS).toInstant()
                                .plusSeconds(24 * 60 * 60).isAfter(Instant.now())) {
                    continue;
                }
                try (DirectoryStream<Path> owned =
                        Files.newDirectoryStream(child, IncomingUploadStore::spoolFile)) {
                    // Only directories that still hold an input, seal or temp file are returned; a
                    // directory holding just the lock file is skipped.
                    if (owned.iterator().hasNext()) {
                        next.add(name);
                        // Dropping the largest keeps the eight lowest names seen so far, whatever
                        // order the directory listing uses.
                        if (next.size() > 8) {
                            next.pollLast();
                        }
                    }
                }
            }
        }
        // Results come back in ascending order, so the last one can serve as the next after value.
        return next.stream().map(UUID::fromString).toList();
    }

    /** Takes the per-upload lock and asks again immediately before deleting the spool files. */
    public void maintain(UUID id, BooleanSupplier stillAllowed)
            throws IOException {
        // existing() throws when any level is missing or has another mode, while a missing lock
        // file just ends the call quietly.
        Path dir = existing(id);
        Path lock = dir.resolve("upload.lock");
        if (!regular(lock)) {
            return;
        }
        try (FileChannel channel = FileChannel.open(lock, StandardOpenOption.WRITE,
                        LinkOption.NOFOLLOW_LINKS)) {
            FileLock acquired;
            try {
                // A held lock means an upload is in progress, so maintenance skips this id without
                // failing.
                acquired = channel.tryLock();
            } catch (OverlappingFileLockException busy) {
                return;
            }
            if (acquired == null) {
                return;
            }
            try (FileLock ignored = acquired) {
                // Asked again under the lock, so a decision made before locking is rechecked once
                // no upload can run for this id.
                if (!stillAllowed.getAsBoolean()) {
                    return;
                }
                try (DirectoryStream<Path> owned =
                        Files.newDirectoryStream(dir, IncomingUploadStore::spoolFile)) {
                    // Only regular 0600 spool files are deleted; upload.lock and any other names
                    // stay.
                    for (Path file : owned) {
                        if (regular(file)) {
                            Files.delete(file);
                        }
                    }
                }
                // Flushes the directory so the deletions persist.
                forceDirectory(dir);
            }
        }
    }

    /**
     * Matches input.csv, seal.json and the temp names used in receive, for example
     * .incoming-123.tmp; any other name is not a spool file.
     */
    private static boolean spoolFile(Path file) {
        String name = file.getFileName().toString();
        return name.equals("input.csv") || name.equals("seal.json")
                || name.matches("\\.(?:incoming|seal)-[0-9]+\\.tmp");
    }

    /**
     * Copies the sealed input to a run location, checking the stream against the given size and
     * hash, then reads the destination back and checks it again.
     */
    public void copyToRun(UUID id, long size, String sha, String reference, FilePath destination)
            throws IOException, InterruptedException {
        // The reference must be exactly the one receive built for this id, so evidence from
        // another id cannot point here.
        if (!("uploads/" + id + "/input.csv").equals(reference) || size < 1
                || size > DeliveryPluginConfiguration.HARD_UPLOAD || !Wire.hash(sha)) {
            throw DeliveryProblem.invalid();
        }
        Path input = existing(id).resolve("input.csv");
        if (!regular(input)) {
            throw new DeliveryProblem(409, "INPUT_MISMATCH");
        }
        try (InputStream in = Files.newInputStream(input, LinkOption.NOFOLLOW_LINKS);
                OutputStream out = destination.write()) {
            MessageDigest local = sha();
            long count = 0;
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                // A source longer than the expected size fails as soon as a chunk crosses it,
                // before those bytes are written.
                if (n > size - count) {
                    throw new DeliveryProblem(409, "INPUT_MISMATCH");
                }
                count += n;
                local.update(buffer, 0, n);
                out.write(buffer, 0, n);
            }
            if (count != size || !sha.equals(HexFormat.of().formatHex(local.digest()))) {
                throw new DeliveryProblem(409, "INPUT_MISMATCH");
            }
        } catch (IOException | RuntimeException failure) {
            // Any failure during the copy, including a mismatch, removes the partial destination
            // before rethrowing.
            destination.delete();
            throw failure;
        }
        destination.chmod(0600);
        MessageDigest local = sha();
        long actual = 0;
        // The second pass re-reads what the destination actually holds, so damage in transfer or
        // storage is caught.
        try (InputStream in = destination.read()) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (n > size - actual) {
                    throw new DeliveryProblem(409, "INPUT_MISMATCH");
                }
                local.update(buffer, 0, n);
                actual += n;
            }
        }
        if (actual != size || !sha.equals(HexFormat.of().formatHex(local.digest()))) {
            throw new DeliveryProblem(409, "INPUT_MISMATCH");
        }
    }

    /**
     * Regular here means a non-link regular file with mode exactly 0600.
     */
    private static boolean regular(Path p) throws IOException {
        return Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)
                && Files.getPosixFilePermissions(p, LinkOption.NOFOLLOW_LINKS).equals(FILE);
    }

    /**
     * Size is compared first, so a file of the wrong length fails without hashing.
     */
    private static boolean matches(Path p, long size, String expected) throws IOException {
        if (Files.size(p) != size) {
            return false;
        }
        MessageDigest local = sha();
        long count = 0;
        try (InputStream in = Files.newInputStream(p, LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (n > size - count) {
                    return false;
                }
                local.update(buffer, 0, n);
                count += n;
            }
        }
        // HexFormat.of() produces lowercase hex, so expected must be lowercase to match.
        return count == size && expected.equals(HexFormat.of().formatHex(local.digest()));
    }

    /**
     * Every Java platform must provide SHA-256, so the checked exception is rethrown unchecked.
     */
    private static MessageDigest sha() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Loops because a channel write may store fewer bytes than remain in the buffer.
     */
    private static void write(FileChannel out, byte[] b, int n) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(b, 0, n);
        while (buffer.hasRemaining()) {
            out.write(buffer);
        }
    }

    /**
     * Opening the directory for READ and forcing it flushes its entries, so earlier renames and
     * deletes persist where the platform allows it.
     */
    private static void forceDirectory(Path p) throws IOException {
        try (FileChannel channel = FileChannel.open(p, StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    /**
     * Callback that receive uses to fill the temp file; it must stay within limit and return the
     * size, hash and name.
     */
    @FunctionalInterface
    public interface UploadStream {
        Evidence read(Path destination, long limit) throws IOException;
    }

    /**
     * Record equality covers all four fields, which is how receive compares a retry with the seal;
     * privateSpoolReference stays null until receive sets it.
     */
    public record Evidence(long size, String sha256, String originalName,
            String privateSpoolReference) {}
}
