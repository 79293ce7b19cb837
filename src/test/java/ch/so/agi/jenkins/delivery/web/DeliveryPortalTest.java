/*
 * Walks the /data-delivery pages in a fixed order as one signed-in person would: sign-in redirect,
 * identity confirmation, search, prepare, upload, status, report, cancel and an expired sign-in.
 * JUnit runs the tests by their @Order values, and all but the first share the static portal.
 * Later tests therefore lean on the login and identity confirmation made in order 2. Apart from
 * order 2, each test after the search prepares its own submission with portal.prepare, so no test
 * depends on the state another test left behind.
 */
package ch.so.agi.jenkins.delivery.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.jenkins.delivery.Portal;

import hudson.model.User;

import java.net.http.HttpResponse;
import java.util.Map;

import org.jenkinsci.plugins.oic.OicCredentials;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.Settings;

/** The pages of /data-delivery as a person uses them; first, so the backend does not know the user yet. */
@Order(1)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeliveryPortalTest {
    /**
     * Shared by the ordered tests; the tests after order 2 call no login of their own and rely on
     * the one made there.
     */
    private static Portal portal;

    @BeforeAll
    static void start() throws Exception {
        portal = new Portal();
    }

    @Test
    @Order(1)
    void signInIsRequired() throws Exception {
        // A fresh Portal is used here because it has never called login; the requested path comes
        // back URL-encoded in the from parameter, "/" becoming "%2F".
        HttpResponse<String> answer = new Portal().get("/data-delivery/");
        assertEquals(302, answer.statusCode());
        assertEquals("/login?from=%2Fdata-delivery%2F", answer.headers().firstValue("Location").orElseThrow());
    }

    @Test
    @Order(2)
    void identityIsConfirmedBeforeAnythingElse() throws Exception {
        // After login, the index answers 403 with the identify form until identity is confirmed;
        // an identify post with no fields answers 303, and then the index gives 200.
        portal.login();
        HttpResponse<String> unknown = portal.get("/data-delivery/");
        assertEquals(403, unknown.statusCode());
        assertTrue(unknown.body().contains("action=\"identify\""));
        HttpResponse<String> confirmed = portal.submit("identify", Map.of());
        assertEquals(303, confirmed.statusCode());
        assertEquals(200, portal.get("/data-delivery/").statusCode());
    }

    @Test
    @Order(3)
    void indexSearchesTheEligibleDatasets() throws Exception {
        // The search term must keep the matching dataset, shown as name and id, and drop one that
        // does not match.
        String page = portal.get("/data-delivery/?search=gemeinden").body();
        assertTrue(page.contains("Gemeinden (ch.so.arp.gemeinden)"));
        assertFalse(page.contains("Grundwasser"));
        assertTrue(page.contains("action=\"prepare\""));
    }

    @Test
    @Order(4)
    void prepareOpensTheUploadOrRefusesAStaleContract() throws Exception {
        // prepare(1, "replace") prepares an upload for the dataset at index 1 in replace mode; a
        // fresh submission reads "Upload vorbereitet".
        String id = portal.prepare(1, "replace");
        assertEquals("Upload vorbereitet", portal.state(id));
        // The same prepare is resent for dataset 1 with a configurationDigest of 64 zeros, and the
        // test expects 409 with the changed-contract message.
        HttpResponse<String> stale = portal.submit("prepare", Map.of("datasetId",
                Portal.dataset(1).path("datasetId").asString(), "issueId",
                Portal.dataset(1).path("issueId").asString(), "mode", "replace", "comment", "",
                "configurationDigest", "0".repeat(64)));
        assertEquals(409, stale.statusCode());
        assertTrue(stale.body().contains("Der Liefervertrag hat sich geändert."));
    }

    @Test
    @Order(5)
    void uploadFormCarriesTheSubmissionAndAKey() throws Exception {
        String id = portal.prepare(1, "replace");
        String page = portal.get("/data-delivery/uploadForm?id=" + id).body();
        assertTrue(page.contains("data-submission=\"" + id + "\""));
        // The key must be 36 characters of lowercase hex digits and dashes, the length of a UUID
        // in its usual text form.
        assertTrue(page.matches("(?s).*data-key=\"[0-9a-f-]{36}\".*"));
    }

    @Test
    @Order(6)
    void uploadSealsAGoodCsvAndRefusesAnEmptyOne() throws Exception {
        String id = portal.prepare(1, "replace");
        // An empty file is refused with the JSON code EMPTY_CSV and leaves the submission
        // prepared, so the same id can still take the good CSV that follows.
        HttpResponse<String> empty = portal.upload(id, "leer.csv", "");
        assertEquals(400, empty.statusCode());
        assertTrue(empty.body().contains("\"code\":\"EMPTY_CSV\""));
        assertEquals("Upload vorbereitet", portal.state(id));
        HttpResponse<String> good = portal.upload(id, "gemeinden.csv", "bfs_nr,gemeindename\n2601,Solothurn\n");
        assertEquals(201, good.statusCode());
        // A 201 answer gives the status page of this submission, and the state must have moved on
        // from prepared.
        assertTrue(good.body().contains("\"statusUrl\":\"/data-delivery/status?id=" + id + "\""));
        assertFalse("Upload vorbereitet".equals(portal.state(id)));
    }

    @Test
    @Order(7)
    void statusShowsTheDelivery() throws Exception {
        String id = portal.prepare(1, "replace");
        // The status page offers a cancel form and a link back to the upload form of the same
        // submission.
        String page = portal.get("/data-delivery/status?id=" + id).body();
        assertTrue(page.contains("Lieferung Gemeinden"));
        assertTrue(page.contains("action=\"cancel\""));
        assertTrue(page.contains("href=\"uploadForm?id=" + id + "\""));
    }

    @Test
    @Order(8)
    void reportShowsStateAndSteps() throws Exception {
        String id = portal.prepare(1, "replace");
        // The report shows the state inside a span with id "state", so the test matches its exact
        // text.
        String page = portal.get("/data-delivery/report?id=" + id).body();
        assertTrue(page.contains("<span id=\"state\">Upload vorbereitet</span>"));
        assertTrue(page.contains("Erreichte Schritte"));
    }

    @Test
    @Order(9)
    void cancelEndsTheDeliveryOnlyAtItsCurrentVersion() throws Exception {
        String id = portal.prepare(1, "replace");
        // The status version is read before the first cancel and used again for the second.
        String version = portal.statusVersion(id);
        HttpResponse<String> cancelled = portal.submit("cancel", Map.of("id", id, "statusVersion", version, "reason", "Test"));
        assertEquals(303, cancelled.statusCode());
        assertEquals("Abgebrochen", portal.state(id));
        // This cancel still sends the version read before the first cancel, so it is refused with
        // 409 while the delivery stays cancelled.
        HttpResponse<String> again = portal.submit("cancel", Map.of("id", id, "statusVersion", version, "reason", "Test"));
        assertEquals(409, again.statusCode());
    }

    @Test
    @Order(10)
    void anExpiredSignInLinksToTheRealmsLogin() throws Exception {
        // The user id comes from the test settings' user.subject; addProperty replaces the user's
        // OicCredentials with one holding the same token and the current time.
        User user = User.get(Settings.get().path("user").path("subject").asString());
        String token = user.getProperty(OicCredentials.class).getAccessToken();
        user.addProperty(new OicCredentials(token, System.currentTimeMillis()));
        HttpResponse<String> expired = portal.get("/data-delivery/");
        // The test expects the portal to answer 401 to such a sign-in, with a link to /login
        // instead of a redirect.
        assertEquals(401, expired.statusCode());
        assertTrue(expired.body().contains("<a href=\"/login\">Anmelden</a>"));
        // Signs in again so the shared portal is left signed in after this test.
        portal.login();
    }
}
