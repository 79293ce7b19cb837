// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Stream;

/** A file on the controller: this stand-in has no agents, so nothing is remote. */
public final class FilePath {
    private final Path path;

    public FilePath(File file) {
        this.path = file.toPath();
    }

    public boolean isRemote() {
        return false;
    }

    public String getRemote() {
        return path.toString();
    }

    public FilePath child(String name) {
        return new FilePath(path.resolve(name).toFile());
    }

    /**
     * NOFOLLOW_LINKS makes a dangling symbolic link count as existing here, unlike Jenkins, whose
     * exists follows links as File.exists does.
     */
    public boolean exists() {
        return Files.exists(path, LinkOption.NOFOLLOW_LINKS);
    }

    public void mkdirs() throws IOException {
        Files.createDirectories(path);
    }

    public void chmod(int mask) throws IOException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] all = PosixFilePermission.values();
        for (int bit = 0; bit < 9; bit++) {
            if ((mask & (1 << (8 - bit))) != 0) permissions.add(all[bit]);
        }
        Files.setPosixFilePermissions(path, permissions);
    }

    public InputStream read() throws IOException {
        return Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS);
    }

    public OutputStream write() throws IOException {
        Files.createDirectories(path.getParent());
        return Files.newOutputStream(path);
    }

    public boolean delete() throws IOException {
        return Files.deleteIfExists(path);
    }

    public void deleteRecursive() throws IOException {
        if (!exists()) return;
        try (Stream<Path> files = Files.walk(path)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
        }
    }
}
