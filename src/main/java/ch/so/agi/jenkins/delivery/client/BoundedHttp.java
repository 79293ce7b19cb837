/*
 * Sends one HTTP request straight to the target, with no proxy, no redirects, no caching and fixed
 * timeouts. It caps the size of both the request and the response body. Every transport failure
 * becomes a DeliveryProblem, while 2xx, 4xx and 5xx answers are returned as status and raw bytes
 * for callers to map.
 */
package ch.so.agi.jenkins.delivery.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class BoundedHttp {

    private BoundedHttp() {
    }

    /**
     * toString prints only the status, so string conversion never shows the body bytes.
     */
    public record Response(int status, byte[] body) {
        @Override
        public String toString() {
            return "Response[status=" + status + "]";
        }
    }

    public static Response request(
            URI uri, String method, Map<String, String> headers, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) uri.toURL().openConnection(Proxy.NO_PROXY);
            // Redirects are not followed; any 3xx answer is turned into a 503 problem below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(12_000);
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                // An outgoing body over 65536 bytes is refused as 400 before any byte is written.
                if (body.length > 65_536) {
                    throw DeliveryProblem.invalid();
                }
                connection.setDoOutput(true);
                // Fixed-length streaming sends a Content-Length header and streams the bytes
                // rather than buffering them in the connection.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                throw DeliveryProblem.unavailable();
            }
            // For 4xx and 5xx the body comes from the error stream, which may be null; in that
            // case the body is empty.
            try (InputStream input = status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream()) {
                // Reading one byte past the limit separates a body of exactly 262144 bytes, which
                // is kept, from a longer one, which is rejected as 503.
                byte[] bytes = input == null ? new byte[0] : input.readNBytes(262_145);
                if (bytes.length > 262_144) {
                    throw DeliveryProblem.unavailable();
                }
                return new Response(status, bytes);
            }
        } catch (IOException exception) {
            // Only I/O failures, timeouts included, reach here. A DeliveryProblem thrown above is
            // unchecked and passes through unchanged, and the finally block still disconnects.
            throw DeliveryProblem.unavailable();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
