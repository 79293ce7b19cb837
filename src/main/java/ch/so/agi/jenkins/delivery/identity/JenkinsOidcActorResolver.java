/*
 * Turns the logged-in Jenkins user into a subject id plus that user's OIDC access token for calls
 * made on their behalf. current() checks the configuration, the request and the security realm,
 * then the user record and its stored OIDC credentials, and finally the token's claims through
 * requireSubjectMatch; every failed check throws DeliveryProblem.login(). The returned record
 * keeps both values out of its toString.
 */
package ch.so.agi.jenkins.delivery.identity;

import ch.so.agi.jenkins.delivery.client.DeliveryProblem;
import ch.so.agi.jenkins.delivery.client.Wire;
import ch.so.agi.jenkins.delivery.config.DeliveryPluginConfiguration;

import hudson.model.User;
import hudson.security.ACL;

import java.time.Instant;
import java.util.Base64;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.oic.OicCredentials;
import org.jenkinsci.plugins.oic.OicSecurityRealm;
import org.kohsuke.stapler.StaplerRequest2;
import org.springframework.security.core.Authentication;

import tools.jackson.databind.JsonNode;

public final class JenkinsOidcActorResolver {
    public record UserTokenContext(String subject, String accessToken) {
        @Override public String toString() { return "UserTokenContext[private]"; }
    }

    public UserTokenContext current(StaplerRequest2 request) {
        DeliveryPluginConfiguration config = DeliveryPluginConfiguration.get();
        config.validate();
        Authentication auth = Jenkins.getAuthentication2();
        // Refused are requests carrying their own Authorization header, the system identity,
        // unauthenticated or anonymous callers, and any realm other than the OIDC realm for client
        // "jenkins-delivery" that takes user names from "sub".
        if (request.getHeader("Authorization") != null || auth == ACL.SYSTEM2
                || !auth.isAuthenticated() || "anonymous".equals(auth.getName())
                ||
                !(Jenkins.get().getSecurityRealm() instanceof OicSecurityRealm realm)
                || !"jenkins-delivery".equals(realm.getClientId())
                || !"sub".equals(realm.getUserNameField()))
            throw DeliveryProblem.login();
        User user = User.current();
        // The user id must match the authentication name and be a lowercase hyphenated UUID,
        // 8-4-4-4-12 hex digits.
        if (user == null || !user.getId().equals(auth.getName())
                || !user.getId().matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"))
            throw DeliveryProblem.login();
        OicCredentials credentials = user.getProperty(OicCredentials.class);
        // A missing expiry is treated like an expired one.
        if (credentials == null || credentials.getExpiresAtMillis() == null
                || credentials.getExpiresAtMillis() <= System.currentTimeMillis())
            throw DeliveryProblem.login();
        String token = credentials.getAccessToken();
        requireSubjectMatch(token, user.getId(), config.getIssuer());
        return new UserTokenContext(user.getId(), token);
    }

    /**
     * Checks only the decoded payload section; the third section merely has to be non-empty.
     */
    static void requireSubjectMatch(String token, String id, String issuer) {
        try {
            if (token == null || token.length() > 16_384) throw DeliveryProblem.login();
            // Limit -1 keeps trailing empty sections, so "a.b." splits into three with an empty
            // last one and is rejected.
            String[] sections = token.split("\\.", -1);
            if (sections.length != 3 || sections[2].isEmpty()) throw DeliveryProblem.login();
            JsonNode claims = Wire.JSON.readTree(
                    Base64.getUrlDecoder().decode(sections[1]));
            // "aud" may be a single string or an array; the loop scans array entries, so either
            // form naming "di-ingestion-user" is accepted.
            JsonNode audience = claims.path("aud");
            boolean wanted = audience.isString()
                    && "di-ingestion-user".equals(audience.asString());
            for (JsonNode entry : audience)
                if (entry.isString()
                        && "di-ingestion-user".equals(entry.asString()))
                    wanted = true;
            // Absent claims fall back to "" or 0, so a token without sub, iss, typ, azp or exp
            // fails; exp is in epoch seconds and must lie strictly in the future.
            if (!wanted || !id.equals(claims.path("sub").asString(""))
                    || !issuer.equals(claims.path("iss").asString(""))
                    || !"Bearer".equals(claims.path("typ").asString(""))
                    || !"jenkins-delivery".equals(claims.path("azp").asString(""))
                    || claims.path("exp").asLong(0)
                    <= Instant.now().getEpochSecond())
                throw DeliveryProblem.login();
        } catch (RuntimeException failure) {
            // Any runtime failure, including bad Base64, unparsable JSON and the login problems
            // thrown above, leaves as a fresh login problem.
            throw DeliveryProblem.login();
        }
    }
}
