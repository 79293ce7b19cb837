/*
 * Returns the plain text of a Jenkins string credential selected by one of three fixed ids. The
 * lookup runs as the system identity over the Jenkins root and keeps only SYSTEM-scoped matches.
 * Any missing, duplicated or malformed value becomes an unavailable problem rather than a partial
 * result.
 */
package ch.so.agi.jenkins.delivery.runner;

import ch.so.agi.jenkins.delivery.client.DeliveryProblem;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.CredentialsScope;

import hudson.security.ACL;

import java.util.List;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;

/** Reads the approved system-scoped Jenkins string credentials by fixed id. */
final class RunnerCredentials {
    enum Key {
        STORAGE_ID("di-csv-storage-id"),
        STORAGE_SECRET("di-csv-storage-secret"),
        CLICKHOUSE("di-csv-clickhouse-loader");

        final String id;
        Key(String id) { this.id = id; }
    }

    private RunnerCredentials() { }

    static String read(Key key) {
        var matches = CredentialsProvider.lookupCredentialsInItemGroup(
                StringCredentials.class, Jenkins.get(), ACL.SYSTEM2, List.of()).stream()
                .filter(credential -> key.id.equals(credential.getId())
                        && credential.getScope() == CredentialsScope.SYSTEM)
                .toList();
        // No match and duplicate ids both fail, so an ambiguous credential is never picked.
        if (matches.size() != 1) throw DeliveryProblem.unavailable();
        String value = matches.getFirst().getSecret().getPlainText();
        // Values must be 1 to 256 characters with no control characters, such as a newline or tab.
        if (value.isEmpty() || value.length() > 256
                || value.chars().anyMatch(Character::isISOControl)) {
            throw DeliveryProblem.unavailable();
        }
        return value;
    }
}
