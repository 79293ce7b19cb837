/*
 * Checks the configuration's validate rules one setting at a time. Each case starts from a
 * configuration that passes and changes a single value, so a refusal can only come from that
 * value. One test starts the Jenkins host through Portal and checks that a value set on the
 * running configuration is read back by a new instance.
 */
package ch.so.agi.jenkins.delivery.config;

import static org.junit.jupiter.api.Assertions.*;

import ch.so.agi.jenkins.delivery.Portal;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

class DeliveryPluginConfigurationTest {
    /**
     * Thirty-two lower-case hex characters, the shape the instance setting requires.
     */
    static final String HEX = "0123456789abcdef0123456789abcdef";

    /**
     * The baseline that validate accepts. accepts and refuses each build a fresh copy, so no
     * change carries over between cases.
     */
    static DeliveryPluginConfiguration valid() {
        DeliveryPluginConfiguration config = new DeliveryPluginConfiguration();
        config.setBackendBaseUri("http://admin:8080/internal/ingestion/");
        config.setInstance(HEX);
        config.setMaxUploadBytes(DeliveryPluginConfiguration.DEFAULT_UPLOAD);
        config.setIssuer("https://sso.example.org/realms/dateninfrastruktur");
        config.setPublicOrigin("https://geo.example.org");
        return config;
    }

    static void accepts(Consumer<DeliveryPluginConfiguration> change) {
        DeliveryPluginConfiguration config = valid();
        change.accept(config);
        assertDoesNotThrow(config::validate);
    }

    static void refuses(Consumer<DeliveryPluginConfiguration> change) {
        DeliveryPluginConfiguration config = valid();
        change.accept(config);
        // Any broken rule must surface as an IllegalStateException from validate.
        assertThrows(IllegalStateException.class, config::validate);
    }

    @Test
    void aSetSettingOutlastsARestart() throws Exception {
        // Creating a Portal ensures the host is running before get is called.
        new Portal();
        DeliveryPluginConfiguration config = DeliveryPluginConfiguration.get();
        long before = config.getMaxUploadBytes();
        try {
            config.setMaxUploadBytes(before + 1);
            // A new instance must see the value the setter stored.
            assertEquals(before + 1, new DeliveryPluginConfiguration().getMaxUploadBytes());
        } finally {
            // Restores the previous limit so that later tests upload against the usual size.
            config.setMaxUploadBytes(before);
        }
    }

    @Test
    void backendMustBeTheFixedAddress() {
        accepts(c -> {});
        // The backend address must match exactly. A missing trailing slash, https, another port,
        // another host, an extra path segment or null is each refused.
        for (String bad : new String[] {null, "http://admin:8080/internal/ingestion",
                "https://admin:8080/internal/ingestion/", "http://admin:8081/internal/ingestion/",
                "http://other:8080/internal/ingestion/", "http://admin:8080/internal/ingestion/x"}) {
            refuses(c -> c.setBackendBaseUri(bad));
        }
    }

    @Test
    void instanceMustBe32LowercaseHex() {
        // Null, an empty string, upper case, 31 or 33 characters, and a non-hex first character
        // are each refused.
        for (String bad : new String[] {null, "", HEX.toUpperCase(), HEX.substring(1), HEX + "0",
                "g" + HEX.substring(1)}) {
            refuses(c -> c.setInstance(bad));
        }
    }

    @Test
    void uploadLimitMustLieBetweenOneByteAnd256MiB() {
        // Both bounds are inclusive: 1 and 268,435,456 bytes pass, while 0, -1 and one byte over
        // the limit fail.
        accepts(c -> c.setMaxUploadBytes(1));
        accepts(c -> c.setMaxUploadBytes(256L * 1024 * 1024));
        refuses(c -> c.setMaxUploadBytes(0));
        refuses(c -> c.setMaxUploadBytes(-1));
        refuses(c -> c.setMaxUploadBytes(256L * 1024 * 1024 + 1));
    }

    @Test
    void issuerMustBeHttpsOrLocalhostWithExactRealmPath() {
        // Plain http passes for localhost with a port; any other host needs https.
        accepts(c -> c.setIssuer("http://localhost:8180/realms/dateninfrastruktur"));
        String realm = "/realms/dateninfrastruktur";
        // The issuer also needs a host, with no user info, query or fragment, and a path of
        // exactly /realms/dateninfrastruktur with no trailing slash. A space in the host and a
        // non-http scheme are refused too.
        for (String bad : new String[] {null, "", "http://sso.example.org" + realm,
                "http://sso.example.org:8080" + realm, "http://localhost" + realm,
                "ftp://sso.example.org" + realm, "https://sso.example.org/realms/other",
                "https://sso.example.org" + realm + "/", "https://sso.example.org",
                "https://u:p@sso.example.org" + realm,
                "https://sso.example.org" + realm + "?a=b", "https://sso.example.org" + realm + "#f",
                "https:" + realm, "https://sso example" + realm}) {
            refuses(c -> c.setIssuer(bad));
        }
    }

    @Test
    void publicOriginMustHaveEmptyPathAndNoExtras() {
        // An explicit port is allowed with https.
        accepts(c -> c.setPublicOrigin("https://geo.example.org:8443"));
        accepts(c -> c.setPublicOrigin("http://localhost:8080"));
        // Refused: null, any path (even a lone slash), http for other hosts, localhost without a
        // port, user info, a query, a fragment, and a value with no scheme.
        for (String bad : new String[] {null, "https://geo.example.org/", "https://geo.example.org/x",
                "http://geo.example.org", "http://geo.example.org:8080", "http://localhost",
                "https://user@geo.example.org", "https://geo.example.org?q",
                "https://geo.example.org#f", "geo.example.org"}) {
            refuses(c -> c.setPublicOrigin(bad));
        }
    }
}
