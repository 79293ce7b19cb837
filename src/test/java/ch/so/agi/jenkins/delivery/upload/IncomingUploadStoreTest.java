package ch.so.agi.jenkins.delivery.upload;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import ch.so.agi.jenkins.delivery.client.DeliveryProblem;
import ch.so.agi.jenkins.delivery.client.Wire;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class IncomingUploadStoreTest {
    @TempDir
    Path dir;
    int files;

    IncomingUploadStore.Evidence receive(byte[] data, long limit, String name) throws Exception {
        Path temporary = Files.createFile(dir.resolve("t" + files++));
        return IncomingUploadStore.receiveBounded(new ByteArrayInputStream(data), temporary, limit, name);
    }

    static void problem(int status, String code, Executable action) {
        DeliveryProblem problem = assertThrows(DeliveryProblem.class, action);
        assertEquals(status, problem.status());
        assertEquals(code, problem.code());
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    @Test
    void refusesMarkupGzipAndZipContent() throws Exception {
        for (byte[] bad : new byte[][] {"<html>".getBytes(UTF_8), " \t\r\n<a,b".getBytes(UTF_8),
                bytes(0xEF, 0xBB, 0xBF, '<', 'x'), bytes(0x1F, 0x8B, 8, 0), bytes('P', 'K', 3, 4, 0)}) {
            problem(400, "INVALID_CSV_CONTENT", () -> receive(bad, 100, "a.csv"));
        }
        assertEquals(5, receive("a,<b\n".getBytes(UTF_8), 100, "a.csv").size());
    }

    @Test
    void countsAndHashesByteOrderMark() throws Exception {
        byte[] data = bytes(0xEF, 0xBB, 0xBF, 'a', ',', 'b', '\n');
        IncomingUploadStore.Evidence evidence = receive(data, 100, "A.CSV");
        assertEquals(7, evidence.size());
        assertEquals(Wire.sha(data), evidence.sha256());
        assertEquals("A.CSV", evidence.originalName());
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("t0")));
    }

    @Test
    void refusesEmptyFile() {
        problem(400, "EMPTY_CSV", () -> receive(new byte[0], 100, "a.csv"));
    }

    @Test
    void refusesContentOverLimit() throws Exception {
        assertEquals(10, receive("0123456789".getBytes(UTF_8), 10, "a.csv").size());
        problem(413, "INPUT_TOO_LARGE", () -> receive("0123456789A".getBytes(UTF_8), 10, "a.csv"));
        problem(413, "INPUT_TOO_LARGE", () -> receive("a".repeat(200_000).getBytes(UTF_8), 100_000, "a.csv"));
        assertTrue(Files.size(dir.resolve("t2")) <= 100_000);
    }

    @Test
    void refusesBadFileNames() {
        assertDoesNotThrow(() -> IncomingUploadStore.validateName("x".repeat(251) + ".Csv"));
        for (String bad : new String[] {null, "a.txt", "a", ".csv", "a.csv.txt", "a/b.csv",
                "a\\b.csv", "a\u0001.csv", "a\n.csv", "a\u007f.csv", "x".repeat(252) + ".csv"}) {
            problem(400, "INVALID_CSV_FILENAME", () -> IncomingUploadStore.validateName(bad));
        }
        problem(400, "INVALID_CSV_FILENAME", () -> receive("a\n".getBytes(UTF_8), 100, "a/b.csv"));
    }
}
