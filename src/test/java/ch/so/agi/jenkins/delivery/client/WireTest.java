/*
 * Pins down the ingestion wire format: canonical JSON text, the prefixed digest over it, the HMAC
 * spool proof and strict JSON decoding. The expected strings are written out in full, so any
 * change to key order, number spelling or prefixes makes these tests fail.
 */
package ch.so.agi.jenkins.delivery.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import java.util.UUID;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;

class WireTest {
    /**
     * A fixed submission id and a 64-character hex string shaped like a hash value, used where the
     * inputs only need to be well formed.
     */
    static final UUID ID = UUID.fromString("00000000-0000-0000-0000-000000000001");
    static final String SHA = "a".repeat(64);

    static JsonNode json(String text) {
        return Wire.JSON.readTree(text);
    }

    @Test
    void canonicalSortsKeysByUnsignedUtf8Bytes() {
        JsonNode node = Wire.JSON.createObjectNode()
                .put("\uD83D\uDE00", 1).put("\uFF21", 2).put("b", 3).put("B", 4);
        // UTF-8 bytes decide the order: B (0x42) comes before b (0x62), and U+FF21 (EF BC A1)
        // comes before the emoji (F0 9F 98 80). UTF-16 order would put the emoji's 0xD83D unit
        // before 0xFF21.
        assertEquals("{\"B\":4,\"b\":3,\"\uFF21\":2,\"\uD83D\uDE00\":1}", Wire.canonical(node));
        // Whitespace is dropped and nested keys are sorted as well, while array order and null are
        // kept.
        assertEquals("{\"a\":{\"x\":[2,1],\"y\":null}}",
                Wire.canonical(json(" { \"a\" : { \"y\" : null , \"x\" : [ 2 , 1 ] } } ")));
    }

    @Test
    void canonicalNormalisesNumbers() {
        // Numbers lose trailing zeros and exponents: 1.500 becomes 1.5, both 1.0 and 1 become 1,
        // 1E+2 becomes 100, 0.000 becomes 0, and -0.250 becomes -0.25.
        assertEquals("[1.5,1,1,100,0,-0.25,true]",
                Wire.canonical(json("[1.500, 1.0, 1, 1E+2, 0.000, -0.250, true]")));
        // Because 1 and 1.0 give the same text, they also give the same digest.
        assertEquals(Wire.canonical(json("{\"n\":1}")), Wire.canonical(json("{\"n\":1.0}")));
    }

    @Test
    void canonicalRefusesUnpairedSurrogates() {
        // Lone high and lone low surrogates are refused in keys, in object values and in array
        // values, whether they stand alone or next to other characters.
        for (JsonNode bad : new JsonNode[] {
                Wire.JSON.createObjectNode().put("\uD800", 1),
                Wire.JSON.createObjectNode().put("a\uDC00", 1),
                Wire.JSON.createObjectNode().put("k", "x\uD83D"),
                Wire.JSON.createArrayNode().add("\uDE00x")}) {
            // Refusal comes as a 400 INVALID_INPUT problem, since a lone surrogate has no UTF-8
            // form.
            DeliveryProblem problem = assertThrows(DeliveryProblem.class, () -> Wire.canonical(bad));
            assertEquals(400, problem.status());
            assertEquals("INVALID_INPUT", problem.code());
        }
    }

    @Test
    void digestIsPrefixedHashOfCanonicalForm() {
        String digest = Wire.digest(json("{\"b\":1,\"a\":[1.0,2]}"));
        // Spacing and number spelling do not change the digest, because both texts canonicalize to
        // the same form.
        assertEquals(digest, Wire.digest(json("\n{ \"a\" : [1, 2.00], \"b\" : 1.0 }")));
        // The digest is Wire.sha over the bytes of the di-json-v1 prefix, a newline and the
        // canonical text.
        assertEquals(Wire.sha("di-json-v1\n{\"a\":[1,2],\"b\":1}".getBytes(UTF_8)), digest);
        // Array order counts, unlike key order.
        assertNotEquals(digest, Wire.digest(json("{\"a\":[2,1],\"b\":1}")));
    }

    @Test
    void spoolProofIsDeterministicHmacOverEveryInput() throws Exception {
        String proof = Wire.spoolProof("s", ID, 7, SHA, "a.csv", "r");
        // The same inputs give the same proof, because no nonce or time enters it.
        assertEquals(proof, Wire.spoolProof("s", ID, 7, SHA, "a.csv", "r"));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("s".getBytes(UTF_8), "HmacSHA256"));
        // The signed text is the di-spool-v1 prefix, a newline and the six fields as JSON with
        // sorted keys and schemaVersion 1. The HMAC key is the first argument.
        String body = "{\"inputSha256\":\"" + SHA + "\",\"inputSize\":7,\"originalName\":\"a.csv\","
                + "\"privateSpoolReference\":\"r\",\"schemaVersion\":1,\"submissionId\":\"" + ID + "\"}";
        assertEquals(HexFormat.of().formatHex(mac.doFinal(("di-spool-v1\n" + body).getBytes(UTF_8))),
                proof);
        // Changing any one of the six arguments must change the proof.
        for (String other : new String[] {
                Wire.spoolProof("t", ID, 7, SHA, "a.csv", "r"),
                Wire.spoolProof("s", new UUID(0, 2), 7, SHA, "a.csv", "r"),
                Wire.spoolProof("s", ID, 8, SHA, "a.csv", "r"),
                Wire.spoolProof("s", ID, 7, "b".repeat(64), "a.csv", "r"),
                Wire.spoolProof("s", ID, 7, SHA, "b.csv", "r"),
                Wire.spoolProof("s", ID, 7, SHA, "a.csv", "q")}) {
            assertNotEquals(proof, other);
        }
        // A null original name must be refused with a runtime exception.
        assertThrows(RuntimeException.class, () -> Wire.spoolProof("s", ID, 7, SHA, null, "r"));
    }

    @Test
    void jsonDecodingIsStrict() {
        String id = "\"submissionId\":\"" + ID + "\"";
        // One submissionId decodes. A repeated key or an unknown property in a typed read throws,
        // and so does a duplicate key in a tree read.
        assertEquals(ID, Wire.JSON.readValue("{" + id + "}", Wire.Created.class).submissionId());
        assertThrows(JacksonException.class,
                () -> Wire.JSON.readValue("{" + id + "," + id + "}", Wire.Created.class));
        assertThrows(JacksonException.class,
                () -> Wire.JSON.readValue("{" + id + ",\"extra\":1}", Wire.Created.class));
        assertThrows(JacksonException.class, () -> Wire.JSON.readTree("{\"a\":1,\"a\":2}"));
    }
}
