/*
 * Reads a secret text credential by id, limited to the two ids declared in
 * DeliveryPluginConfiguration. Lookup runs as the system identity over Jenkins-level credentials,
 * keeps only SYSTEM-scoped matches and demands exactly one; any other outcome, or a secret shorter
 * than 32 characters, throws DeliveryProblem.unavailable() without saying which check failed.
 */
package ch.so.agi.jenkins.delivery.identity;

import ch.so.agi.jenkins.delivery.client.DeliveryProblem;
import ch.so.agi.jenkins.delivery.config.DeliveryPluginConfiguration;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.CredentialsScope;

import hudson.security.ACL;

import java.util.List;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;

final class DeliveryCredentials {
    private DeliveryCredentials() {}

    static String read(String id) {
        if (!List.of(DeliveryPluginConfiguration.PLUGIN_CREDENTIAL,
                DeliveryPluginConfiguration.SERVICE_CREDENTIAL).contains(id))
            throw DeliveryProblem.unavailable();
        List<StringCredentials> found = CredentialsProvider.lookupCredentialsInItemGroup(
                        StringCredentials.class, Jenkins.get(), ACL.SYSTEM2, List.of())
                .stream()
                .filter(value -> id.equals(value.getId())
                        && value.getScope() == CredentialsScope.SYSTEM)
                .toList();
        // Zero matches and duplicates both fail, so two credentials sharing an id disable delivery
        // instead of one being picked.
        if (found.size() != 1) throw DeliveryProblem.unavailable();
        String value = found.getFirst().getSecret().getPlainText();
        if (value.length() < 32) throw DeliveryProblem.unavailable();
        return value;
    }

    public static String pluginSecret() {
        return read(DeliveryPluginConfiguration.PLUGIN_CREDENTIAL);
    }
}
