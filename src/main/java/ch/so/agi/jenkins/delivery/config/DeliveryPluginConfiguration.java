/*
 * Holds the global delivery settings, saving each value as soon as its setter runs and reloading
 * saved values when constructed. Callers fetch the registered instance through get(), use
 * configured() to see whether a backend address was set, and rely on validate() before use; both
 * URI accessors call validate() themselves, so a bad binding throws instead of yielding an
 * address. Validation pins the backend address to one fixed string, requires a 32-character
 * lowercase hex instance, bounds the upload limit, and checks the issuer and public origin.
 */
package ch.so.agi.jenkins.delivery.config;

import hudson.Extension;

import java.net.URI;

import jenkins.model.GlobalConfiguration;

import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundSetter;

@Extension
@Symbol("diDelivery")
public final class DeliveryPluginConfiguration extends GlobalConfiguration {
    /**
     * Credential ids for secret text entries; DeliveryCredentials.read accepts only this one and
     * SERVICE_CREDENTIAL.
     */
    public static final String PLUGIN_CREDENTIAL = "di-ingestion-plugin";
    public static final String SERVICE_CREDENTIAL = "di-ingestion-executor-client";
    /**
     * 100 MiB, 104,857,600 bytes, used until a saved value replaces it.
     */
    public static final long DEFAULT_UPLOAD = 100L * 1024 * 1024;
    /**
     * Inclusive upper bound of 256 MiB, 268,435,456 bytes, enforced by validate().
     */
    public static final long HARD_UPLOAD = 256L * 1024 * 1024;

    private String backendBaseUri;
    private String issuer;
    private String publicOrigin;
    private String instance;
    private long maxUploadBytes = DEFAULT_UPLOAD;

    public DeliveryPluginConfiguration() {
        // Saved values overwrite the field defaults, including DEFAULT_UPLOAD.
        load();
    }

    public static DeliveryPluginConfiguration get() {
        return all().get(DeliveryPluginConfiguration.class);
    }

    @DataBoundSetter
    public void setBackendBaseUri(String value) {
        this.backendBaseUri = value;
        // Every setter saves at once, so binding a form with several fields writes the
        // configuration several times.
        save();
    }

    @DataBoundSetter
    public void setIssuer(String value) {
        this.issuer = value;
        save();
    }

    @DataBoundSetter
    public void setPublicOrigin(String value) {
        this.publicOrigin = value;
        save();
    }

    @DataBoundSetter
    public void setInstance(String value) {
        this.instance = value;
        save();
    }

    @DataBoundSetter
    public void setMaxUploadBytes(long value) {
        this.maxUploadBytes = value;
        save();
    }

    public String getBackendBaseUri() {
        return backendBaseUri;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getPublicOrigin() {
        return publicOrigin;
    }

    public String getInstance() {
        return instance;
    }

    public long getMaxUploadBytes() {
        return maxUploadBytes;
    }

    public boolean configured() {
        // Only the backend address counts here; issuer, origin and instance may still be null, and
        // validate() rejects that.
        return backendBaseUri != null;
    }

    public void validate() {
        // The backend address must equal this exact string, trailing slash included, and the
        // upload limit must lie in 1..HARD_UPLOAD.
        if (!"http://admin:8080/internal/ingestion/".equals(backendBaseUri)
                || instance == null || !instance.matches("[0-9a-f]{32}")
                || maxUploadBytes < 1
                || maxUploadBytes > HARD_UPLOAD) {
            throw new IllegalStateException("Invalid explicit delivery backend binding");
        }
        if (!origin(issuer, "/realms/dateninfrastruktur")
                || !origin(publicOrigin, "")) {
            throw new IllegalStateException("Invalid delivery issuer or public origin");
        }
    }

    private static boolean origin(String value, String path) {
        if (value == null) return false;
        try {
            URI uri = URI.create(value);
            return uri.getHost() != null
                    && ("https".equals(uri.getScheme())
                    || "http".equals(uri.getScheme()) && "localhost".equals(uri.getHost())
                    && uri.getPort() > 0)
                    && uri.getRawUserInfo() == null
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null
                    && path.equals(uri.getRawPath());
        } catch (IllegalArgumentException ignored) {
            // URI.create signals malformed input with IllegalArgumentException, which counts as a
            // failed check.
            return false;
        }
    }

    public URI backendBaseUri() {
        validate();
        return URI.create(backendBaseUri);
    }

    public URI serviceTokenUri() {
        validate();
        // The token endpoint is fixed, but validate() still runs so an invalid configuration
        // cannot obtain service tokens.
        return URI.create("http://keycloak:8080/realms/dateninfrastruktur/protocol/openid-connect/token");
    }
}
