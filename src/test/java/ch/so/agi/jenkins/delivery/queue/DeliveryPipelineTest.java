/*
 * Runs deliveries end to end through the portal and the Jenkins queue. Each test prepares and
 * uploads through Portal, then watches the queue, the runs of the provisioned CSV job and the
 * portal's status labels. Setting executors to 0 holds a delivery in the queue for inspection, and
 * executorsBack restores 1 after each test. A run belongs to a delivery when its
 * DeliveryQueueAction carries that submission id. Before each test, idle waits for earlier
 * deliveries to finish so they do not hold the executor.
 */
package ch.so.agi.jenkins.delivery.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.so.agi.jenkins.delivery.Portal;
import ch.so.agi.jenkins.delivery.client.IngestionApiClient;
import ch.so.agi.jenkins.delivery.client.Wire;
import ch.so.agi.jenkins.delivery.steps.DeliveryRunBindingAction;

import hudson.model.ParametersDefinitionProperty;
import hudson.model.Queue;
import hudson.model.Result;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Dispatch, queue and the pipeline run, through the stand-in Jenkins that runs the plugin. */
@Order(2)
class DeliveryPipelineTest {
    /**
     * A header and one valid record, used wherever the content should go through without errors.
     */
    static final String GOOD = "bfs_nr,gemeindename\n2601,Solothurn\n";
    /**
     * One signed-in session, created in start and shared by every test of the class.
     */
    private static Portal portal;

    @BeforeAll
    static void start() throws Exception {
        portal = new Portal().signedIn();
    }

    @BeforeEach
    void idle() throws Exception {
        portal.idle();
    }

    @AfterEach
    void executorsBack() {
        // Restores one executor even when a test that set 0 failed partway.
        queue().setExecutors(1);
    }

    static Queue queue() {
        return Jenkins.get().getQueue();
    }

    /**
     * Polls up to 240 times, 250 ms apart. Null and Boolean.FALSE count as not yet, and any other
     * value ends the wait and is returned. An exception thrown by the probe ends the wait at once.
     */
    static <T> T await(Callable<T> probe) throws Exception {
        for (int i = 0; i < 240; i++) {
            T found = probe.call();
            if (found != null && !Boolean.FALSE.equals(found)) return found;
            Thread.sleep(250);
        }
        throw new AssertionError("timed out");
    }

    static Queue.Item queued(String id) {
        // Assumes every queued item carries a DeliveryQueueAction. Answers null when no item
        // matches, which await treats as not yet.
        return Arrays.stream(queue().getItems()).filter(item -> id.equals(String.valueOf(
                item.getAction(DeliveryQueueAction.class).submissionId()))).findFirst().orElse(null);
    }

    static List<WorkflowRun> runs(String id) {
        List<WorkflowRun> found = new java.util.ArrayList<>();
        // Walks back from the newest build, so the list is ordered newest first. Runs without the
        // marker are skipped.
        for (WorkflowRun run = CsvJobProvisioner.current().getLastBuild(); run != null; run = run.getPreviousBuild()) {
            DeliveryQueueAction marker = run.getAction(DeliveryQueueAction.class);
            if (marker != null && id.equals(marker.submissionId().toString())) found.add(run);
        }
        return found;
    }

    static String delivered(String csv) throws Exception {
        // Uses dataset 1 in replace mode and expects 201 from the upload.
        String id = portal.prepare(1, "replace");
        assertEquals(201, portal.upload(id, "gemeinden.csv", csv).statusCode());
        return id;
    }

    @Test
    void aSealedDeliveryIsQueuedReportedAndClaimedAsTheExecutor() throws Exception {
        // With no executor the item stays in the queue, so its queue id can be compared with what
        // the backend reports.
        queue().setExecutors(0);
        String id = delivered(GOOD);
        Queue.Item item = await(() -> queued(id));
        // Polls the backend's reconcile list until this submission shows a queue id.
        Wire.Reserved dispatch = await(() -> new IngestionApiClient().reconcile().stream().filter(
                each -> id.equals(each.submissionId().toString()) && each.queueId() != null).findFirst().orElse(null));
        // The backend keeps the Jenkins queue id as a decimal string.
        assertEquals(Long.toString(item.getId()), dispatch.queueId());
        assertEquals("In Warteschlange", portal.state(id));
        // Once an executor is free the item starts. The run must come from that same queue item
        // and be authenticated as di-csv-executor.
        queue().setExecutors(1);
        WorkflowRun run = await(() -> runs(id).stream().findFirst().orElse(null));
        assertEquals(item.getId(), run.getQueueId());
        assertEquals("di-csv-executor", run.getExecution().getAuthentication2().getName());
        // Waits because the binding action may be attached only after the run has started.
        assertNotNull(await(() -> run.getAction(DeliveryRunBindingAction.class)));
    }

    @Test
    void aBadCellIsNotAcceptedAndReported() throws Exception {
        String id = delivered("bfs_nr,gemeindename\n2601,Solothurn\nzwei,Grenchen\n");
        assertEquals("Nicht angenommen", portal.await(id, "Nicht angenommen"));
        WorkflowRun run = await(() -> runs(id).stream().filter(each -> !each.isBuilding()).findFirst().orElse(null));
        assertEquals(Result.FAILURE, run.getResult());
        Thread.sleep(500);
        String report = portal.get("/data-delivery/report?id=" + id).body();
        assertTrue(report.contains("<td>INVALID_TYPE</td><td>3</td><td>bfs_nr</td>"), report);
        assertEquals("Nicht angenommen", portal.state(id));
    }

    @Test
    void aTechnicalFailureCanBeRetried() throws Exception {
        // Stopping the clickhouse service makes the run fail technically. The finally block runs
        // the services script again without arguments even when an assertion fails.
        new ProcessBuilder("stubs/services", "stop", "clickhouse").inheritIO().start().waitFor();
        String id;
        try {
            id = delivered(GOOD);
            assertEquals("Technischer Fehler; neuer Versuch möglich",
                    portal.await(id, "Technischer Fehler; neuer Versuch möglich"));
            // getFirst is the newest run. A run must already exist by then, since the probe would
            // otherwise throw and end the wait.
            assertEquals(Result.FAILURE, await(() -> runs(id).getFirst().getResult()));
        } finally {
            new ProcessBuilder("stubs/services").inheritIO().start().waitFor();
        }
        String report = portal.get("/data-delivery/report?id=" + id).body();
        assertTrue(report.contains("DEPENDENCY_UNAVAILABLE"));
        // A retry must send the current statusVersion and a reason, and is expected to answer 303.
        // The retried run must then publish.
        assertEquals(303, portal.submit("retry", Map.of("id", id, "statusVersion", portal.statusVersion(id),
                "reason", "ClickHouse wieder da")).statusCode());
        assertEquals("Veröffentlicht", portal.await(id, "Veröffentlicht"));
        // The failed run and the retried run carry the same submission id.
        assertEquals(2, runs(id).size());
    }

    @Test
    void onlyTheDispatcherMaySchedule() throws Exception {
        WorkflowJob job = CsvJobProvisioner.current();
        DeliveryQueueAction marker = new DeliveryQueueAction(UUID.randomUUID(), UUID.randomUUID());
        // A plain schedule2 with the marker must be refused.
        assertFalse(queue().schedule2(job, 0, List.of(marker)).isAccepted());
        // With a parameters property on the job, DeliveryQueueDecision.schedule must refuse as
        // well. The finally block removes the property so the job stays as provisioned for later
        // tests.
        job.addProperty(new ParametersDefinitionProperty());
        try {
            assertFalse(DeliveryQueueDecision.schedule(queue(), job, marker).isAccepted());
        } finally {
            job.removeProperty(ParametersDefinitionProperty.class);
        }
        // Neither attempt may leave an item in the queue.
        assertEquals(0, queue().getItems().length);
    }

    @Test
    void cancelStopsTheQueuedItemAndTheRunningRun() throws Exception {
        queue().setExecutors(0);
        String waiting = delivered(GOOD);
        await(() -> queued(waiting));
        // Cancelled while still queued: the label must become Abgebrochen and the item must leave
        // the queue.
        portal.submit("cancel", Map.of("id", waiting, "statusVersion", portal.statusVersion(waiting), "reason", "Test"));
        assertEquals("Abgebrochen", portal.state(waiting));
        assertEquals(null, queued(waiting));
        queue().setExecutors(1);
        StringBuilder csv = new StringBuilder("bfs_nr,gemeindename\n");
        // 90,000 rows keep the run busy long enough for the cancel to arrive while it is still
        // going.
        for (int row = 1; row <= 90_000; row++) csv.append(row).append(",Gemeinde ").append(row).append('\n');
        String running = delivered(csv.toString());
        // The binding action marks the run as under way before the cancel is sent.
        WorkflowRun run = await(() -> runs(running).stream()
                .filter(each -> each.getAction(DeliveryRunBindingAction.class) != null).findFirst().orElse(null));
        portal.submit("cancel", Map.of("id", running, "statusVersion", portal.statusVersion(running), "reason", "Test"));
        assertEquals(Result.ABORTED, await(() -> run.getResult()));
        assertEquals("Abgebrochen", portal.state(running));
    }

    @Test
    void theSweepRemovesAnOldFinalSpoolAndKeepsALiveOne() throws Exception {
        // Zero executors keep both deliveries queued, so only the cancelled one reaches a final
        // state.
        queue().setExecutors(0);
        String ended = delivered(GOOD);
        String live = delivered(GOOD);
        await(() -> queued(ended));
        portal.submit("cancel", Map.of("id", ended, "statusVersion", portal.statusVersion(ended), "reason", "Test"));
        Path uploads = Jenkins.get().getRootDir().toPath().resolve("data-infrastructure/uploads");
        for (String id : List.of(ended, live)) {
            // Both upload directories are backdated by two days, so age alone cannot tell them
            // apart; only the cancelled delivery's final state may let the sweep remove its input.
            Files.setLastModifiedTime(uploads.resolve(id), FileTime.from(Instant.now().minusSeconds(2 * 86_400)));
        }
        // Runs the dispatcher once directly, with a lambda that supplies System.out for its
        // output.
        new DeliveryDispatcher().execute(() -> System.out);
        assertFalse(Files.exists(uploads.resolve(ended + "/input.csv")));
        assertTrue(Files.exists(uploads.resolve(live + "/input.csv")));
        // Cancels the live delivery so that it does not stay queued for later tests.
        portal.submit("cancel", Map.of("id", live, "statusVersion", portal.statusVersion(live), "reason", "Test"));
    }
}
