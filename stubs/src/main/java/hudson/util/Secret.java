// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/** A value kept scrambled in memory, so it is not held as plain text. */
public final class Secret {
    private static final byte[] KEY = random();
    private final byte[] scrambled;

    private Secret(byte[] scrambled) {
        this.scrambled = scrambled;
    }

    public static Secret fromString(String value) {
        return new Secret(xor(value.getBytes(StandardCharsets.UTF_8)));
    }

    public String getPlainText() {
        return new String(xor(scrambled), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        return out;
    }

    private static byte[] random() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
