/*
 * Publishes CSV deliveries of dataset 0 and checks the results outside Jenkins: rows through the
 * ClickHouse HTTP interface, and the stored input through an S3 read with rclone. The methods run
 * in a fixed order because the append is published on top of the rows from the first replace. The
 * conflict case prepares a delivery, creates that delivery's table by hand, and only then uploads.
 */
package ch.so.agi.jenkins.delivery.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.jenkins.delivery.Portal;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.Settings;

/** Publication: ClickHouse staging and S3 artifacts, through the stand-in Jenkins and servers. */
@Order(3)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeliveryPublicationTest {
    /**
     * Seven columns covering integer, text, boolean, decimal, date, timestamp and enumeration
     * values, matching the table built in the conflict test.
     */
    static final String HEADER = "nummer,name,aktiv,hoehe,gemessen_am,erfasst,zustand\n";
    /**
     * The second row has a quoted name containing a comma and leaves every optional field empty,
     * so quoting and empty values are covered alongside full values.
     */
    static final String GOOD = HEADER + "1,Brunnen Nord,true,432.5,2026-11-30,2026-11-30 08:15:00,in_betrieb\n"
            + "2,\"Brunnen Süd, alt\",,,,,\n";
    private static Portal portal;

    @BeforeAll
    static void start() throws Exception {
        portal = new Portal().signedIn();
    }

    @BeforeEach
    void idle() throws Exception {
        portal.idle();
    }

    static String published(String mode, String csv) throws Exception {
        String id = portal.prepare(0, mode);
        assertEquals(201, portal.upload(id, "messstellen.csv", csv).statusCode());
        return id;
    }

    /**
     * Joins the dataset id and the delivery id, each without hyphens, after di_data.v_. For
     * example, dataset 1111-2222 and delivery ab-cd give di_data.v_11112222_abcd.
     */
    static String table(String id) {
        return "di_data.v_" + Portal.dataset(0).path("datasetId").asString().replace("-", "") + "_" + id.replace("-", "");
    }

    static List<String> clickhouse(String query, String body) throws Exception {
        // The query goes in the URL and any data in the POST body, with the loader account and its
        // credential sent as headers. Any status other than 200 fails the test and shows the
        // server's message.
        HttpResponse<String> answer = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build().send(
                HttpRequest.newBuilder(URI.create("http://clickhouse:8123/?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8)))
                        .header("X-ClickHouse-User", "di_csv_loader")
                        .header("X-ClickHouse-Key", Settings.credential("di-csv-clickhouse-loader"))
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, answer.statusCode(), answer.body());
        // Each output line holds one row, so the list size is the row count.
        return answer.body().lines().toList();
    }

    @Test
    @Order(1)
    void aGoodCsvIsPublishedWithItsArtifactsStored() throws Exception {
        String id = published("replace", GOOD);
        assertEquals("Veröffentlicht", portal.await(id, "Veröffentlicht"));
        String report = portal.get("/data-delivery/report?id=" + id).body();
        assertTrue(report.contains("<li>CANDIDATE_VERIFIED</li>") && report.contains("<li>ARTIFACTS_VERIFIED</li>"), report);
        // JSONCompactEachRow prints one array per row, so two lines mean both CSV records arrived.
        assertEquals(2, clickhouse("SELECT _di_ordinal,toString(`name`) FROM " + table(id)
                + " ORDER BY _di_ordinal FORMAT JSONCompactEachRow", "").size());
        Path copy = Files.createTempFile("input", ".csv");
        // rclone runs with /dev/null as its config file and a cleared environment, so only the S3
        // settings given here apply.
        ProcessBuilder cat = new ProcessBuilder("/usr/local/bin/di-rclone", "--config", "/dev/null", "cat",
                "di:ch.so.daten/ingestion/" + id + "/input.csv").redirectOutput(copy.toFile());
        cat.environment().clear();
        cat.environment().putAll(java.util.Map.of("RCLONE_CONFIG_DI_TYPE", "s3", "RCLONE_CONFIG_DI_PROVIDER", "Other",
                "RCLONE_CONFIG_DI_ENDPOINT", "http://garage:3900", "RCLONE_CONFIG_DI_FORCE_PATH_STYLE", "true",
                "RCLONE_CONFIG_DI_ACCESS_KEY_ID", Settings.credential("di-csv-storage-id"),
                "RCLONE_CONFIG_DI_SECRET_ACCESS_KEY", Settings.credential("di-csv-storage-secret")));
        assertEquals(0, cat.start().waitFor());
        // The stored input must equal the uploaded CSV text exactly.
        assertEquals(GOOD, Files.readString(copy));
    }

    @Test
    @Order(2)
    void anAppendIsPublishedOnThePublishedBase() throws Exception {
        // The appended row spells its timestamp as ISO with milliseconds and Z, unlike the rows of
        // the first delivery.
        String id = published("append", HEADER + "3,Brunnen West,false,12.25,2026-12-01,2026-12-01T09:00:00.000Z,stillgelegt\n");
        assertEquals("Veröffentlicht", portal.await(id, "Veröffentlicht"));
        List<String> rows = clickhouse("SELECT _di_ordinal,toString(`nummer`) FROM " + table(id)
                + " ORDER BY _di_ordinal FORMAT JSONCompactEachRow", "");
        // The two rows of the first delivery plus the appended one. Ordered by _di_ordinal, the
        // last line must hold nummer 3 as text.
        assertEquals(3, rows.size());
        assertTrue(rows.get(2).endsWith(",\"3\"]"), rows.get(2));
    }

    @Test
    @Order(3)
    void aTableThatDiffersFromTheSnapshotIsAConflict() throws Exception {
        // Prepares first so that the delivery id, and with it the table name, is known before the
        // upload.
        String id = portal.prepare(0, "replace");
        // Creates a table under the delivery's name with the expected columns, so the publication
        // finds an existing table that it did not write.
        clickhouse("CREATE TABLE " + table(id) + " (_di_ordinal UInt64,`nummer` Int32,`name` String,`aktiv` Nullable(Bool),"
                + "`hoehe` Nullable(Decimal(8,2)),`gemessen_am` Nullable(Date32),`erfasst` Nullable(DateTime64(3,'UTC')),"
                + "`zustand` Nullable(Enum8('in_betrieb'=1,'stillgelegt'=2))) ENGINE=MergeTree ORDER BY _di_ordinal", "");
        // async_insert=0 makes the insert finish before the call returns, so the foreign rows
        // exist when the upload runs.
        clickhouse("INSERT INTO " + table(id) + " SETTINGS async_insert=0 FORMAT JSONCompactEachRow",
                "[1,9,\"Fremd\",null,null,null,null,null]\n[2,8,\"Fremd\",null,null,null,null,null]\n");
        // The upload itself is accepted. The conflict only shows later, as Nicht angenommen with
        // ARTIFACT_CONFLICT on the status page.
        assertEquals(201, portal.upload(id, "messstellen.csv", GOOD).statusCode());
        assertEquals("Nicht angenommen", portal.await(id, "Nicht angenommen"));
        assertTrue(portal.get("/data-delivery/status?id=" + id).body().contains("ARTIFACT_CONFLICT"));
    }
}
