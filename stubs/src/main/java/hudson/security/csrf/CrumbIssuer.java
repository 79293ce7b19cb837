// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.security.csrf;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Issues crumbs bound to the caller's HTTP session: an HMAC of the session id and the salt under a
 * key made at start. The host names the request being served in CURRENT.
 */
public class CrumbIssuer {
    public static final ThreadLocal<HttpServletRequest> CURRENT = new ThreadLocal<>();
    private final byte[] key = random();
    private final Descriptor descriptor = new Descriptor();

    public String getCrumbRequestField() {
        return "Jenkins-Crumb";
    }

    public String getCrumb() {
        HttpServletRequest request = CURRENT.get();
        return request == null ? null : crumb(request, descriptor.getCrumbSalt());
    }

    public boolean validateCrumb(ServletRequest request, String salt, String crumb) {
        String expected = crumb((HttpServletRequest) request, salt);
        return expected != null && crumb != null && MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8), crumb.getBytes(StandardCharsets.UTF_8));
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    private String crumb(HttpServletRequest request, String salt) {
        var session = request.getSession(true);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(
                    (session.getId() + ":" + salt).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    public static final class Descriptor {
        public String getCrumbSalt() {
            return "delivery-stand-in";
        }
    }

    private static byte[] random() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
