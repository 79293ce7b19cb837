/*
 * Runs every five seconds as periodic work to move reserved CSV deliveries from the backend onto
 * the job's queue and to sweep the upload spool. Each period first handles the dispatches that
 * reconcile() returns, then reserves up to eight more; each dispatch either has its claimed run
 * checked or gets an existing or new queue item whose id is reported. The spool sweep runs at most
 * every five minutes and keeps a paging cursor in spoolAfter between periods. cancelLocal() drops
 * queued items and aborts running builds of one submission.
 */
package ch.so.agi.jenkins.delivery.queue;

import ch.so.agi.jenkins.delivery.client.DeliveryProblem;
import ch.so.agi.jenkins.delivery.client.IngestionApiClient;
import ch.so.agi.jenkins.delivery.client.Wire;
import ch.so.agi.jenkins.delivery.config.DeliveryPluginConfiguration;
import ch.so.agi.jenkins.delivery.steps.CsvDeliveryProcessor;
import ch.so.agi.jenkins.delivery.steps.DeliveryRunBindingAction;
import ch.so.agi.jenkins.delivery.upload.IncomingUploadStore;

import hudson.Extension;
import hudson.model.AsyncPeriodicWork;
import hudson.model.Queue;
import hudson.model.Result;
import hudson.model.TaskListener;
import hudson.model.queue.ScheduleResult;
import hudson.security.ACL;
import hudson.security.ACLContext;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;

@Extension
public final class DeliveryDispatcher extends AsyncPeriodicWork {
    /**
     * Cursor for the spool sweep; the empty string starts from the beginning.
     */
    private String spoolAfter = "";
    /**
     * nanoTime deadline for the next sweep; 0 means none has run.
     */
    private long nextSpoolSweep;

    public DeliveryDispatcher() {
        super("CSV delivery dispatch");
    }

    @Override public long getRecurrencePeriod() { return 5_000; }

    @Override protected void execute(TaskListener listener) {
        if (!DeliveryPluginConfiguration.get().configured() || !CsvDeliveryProcessor.ready())
            return;
        try {
            // A DeliveryProblem from reconciling skips the spool sweep for this period too.
            reconcilePending();
            maintainSpool();
        } catch (DeliveryProblem ignored) {
            // Backend failures are retried on the next period.
        }
    }

    private void maintainSpool() {
        long now = System.nanoTime();
        // Subtracting instead of comparing keeps the test correct when nanoTime wraps.
        if (nextSpoolSweep != 0 && now - nextSpoolSweep < 0) return;
        // The deadline is set before sweeping, so a failed sweep also waits five minutes.
        nextSpoolSweep = now + TimeUnit.MINUTES.toNanos(5);
        IncomingUploadStore store = new IncomingUploadStore(Jenkins.get().getRootDir().toPath());
        IngestionApiClient api = new IngestionApiClient();
        try {
            List<UUID> candidates = store.maintenanceBatch(spoolAfter);
            for (UUID id : candidates) {
                try {
                    // The entry is removed only if the backend echoes the same submission id and
                    // answers remove.
                    store.maintain(id, () -> {
                        Wire.SpoolDecision decision = api.maintainSpool(id);
                        return id.equals(decision.submissionId()) && decision.remove();
                    });
                } catch (DeliveryProblem problem) {
                    // Server errors abort the sweep; other rejections only skip this entry.
                    if (problem.status() >= 500) throw problem;
                }
            }
            // A full batch of eight moves the cursor past its last id; a shorter one restarts from
            // the beginning next time. Filesystem or server failures leave the cursor unchanged.
            spoolAfter = candidates.size() < 8 ? "" : candidates.getLast().toString();
        } catch (IOException ignored) {
            // A filesystem failure ends this sweep.
        }
    }

    public void reconcilePending() {
        WorkflowJob job = CsvJobProvisioner.current();
        if (job == null) return;
        IngestionApiClient api = new IngestionApiClient();
        // Dispatches the backend already holds are replayed before new ones are reserved.
        for (Wire.Reserved dispatch : api.reconcile()) dispatch(api, job, dispatch);
        for (int i = 0; i < 8; i++) {
            Wire.Reserved dispatch = api.reserve(null, UUID.randomUUID());
            // At most eight reservations per period; a null answer means nothing is left.
            if (dispatch == null) break;
            dispatch(api, job, dispatch);
        }
    }

    // An existing queue item or run for the dispatch id is reused before a new
    // queue entry is scheduled.
    private static void dispatch(IngestionApiClient api, WorkflowJob job, Wire.Reserved reserved) {
        // Each dispatch must name this job and carry both ids, or the whole period aborts.
        if (!CsvJobProvisioner.JOB.equals(reserved.jobName()) || reserved.dispatchId() == null
                || reserved.submissionId() == null) throw DeliveryProblem.unavailable();
        if ("CLAIMED".equals(reserved.state())) {
            // The run number must be a positive decimal without leading zeros.
            if (reserved.runId() == null || !reserved.runId().matches("[1-9][0-9]{0,9}"))
                throw DeliveryProblem.unavailable();
            boolean ended;
            try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
                WorkflowRun run = job.getBuildByNumber(Integer.parseInt(reserved.runId()));
                DeliveryQueueAction marker = run == null ? null
                        : run.getAction(DeliveryQueueAction.class);
                // Counts as ended only when the run's marker matches both ids and the run has
                // finished with a result.
                ended = marker != null && reserved.dispatchId().equals(marker.dispatchId())
                        && reserved.submissionId().equals(marker.submissionId())
                        && !run.isBuilding() && run.getResult() != null;
            }
            // A finished run bound to this dispatch is reported as interrupted;
            // otherwise the dispatch stays claimed.
            if (ended) api.interrupted(reserved.dispatchId(), reserved.runId());
            return;
        }
        Long queueId;
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            Queue queue = Jenkins.get().getQueue();
            try {
                // Holding the queue lock makes lookup and scheduling atomic, so two periods cannot
                // both queue the same dispatch.
                queueId = Queue.withLock(() -> {
                    Long previous = findQueuedDispatch(queue, job, reserved.dispatchId());
                    if (previous != null) return previous;
                    ScheduleResult result = DeliveryQueueDecision.schedule(queue, job,
                            new DeliveryQueueAction(reserved.submissionId(), reserved.dispatchId()));
                    // An already queued dispatch is handled above.
                    if (!result.isAccepted() || result.getItem() == null)
                        throw DeliveryProblem.unavailable();
                    return result.getItem().getId();
                });
            } catch (DeliveryProblem problem) {
                // Delivery problems pass through unchanged; any other failure from the locked
                // block becomes unavailable.
                throw problem;
            } catch (Exception failure) {
                throw DeliveryProblem.unavailable();
            }
        }
        // The queue id is reported only when the backend has none yet.
        if (reserved.queueId() == null) api.queued(reserved.dispatchId(), Long.toString(queueId));
    }

    /**
     * Returns the queue id of a matching queued item, otherwise of one of the last 256 runs that
     * is still building or carries a run binding and has a positive queue id; null means nothing
     * matches and the caller schedules.
     */
    private static Long findQueuedDispatch(Queue queue, WorkflowJob job, UUID dispatchId) {
        for (Queue.Item item : queue.getItems()) {
            if (item.task != job) continue;
            DeliveryQueueAction marker = item.getAction(DeliveryQueueAction.class);
            if (marker != null && dispatchId.equals(marker.dispatchId())) return item.getId();
        }
        int inspected = 0;
        for (WorkflowRun run = job.getLastBuild();
             run != null && inspected++ < 256; run = run.getPreviousBuild()) {
            DeliveryQueueAction marker = run.getAction(DeliveryQueueAction.class);
            if (marker != null && dispatchId.equals(marker.dispatchId())
                    && (run.isBuilding() || run.getAction(DeliveryRunBindingAction.class)
                    != null) && run.getQueueId() > 0) return run.getQueueId();
        }
        return null;
    }

    /**
     * Matches by submission id, not dispatch id, and also looks at only the latest 256 runs.
     */
    public static void cancelLocal(UUID id) {
        WorkflowJob job = CsvJobProvisioner.current();
        if (job == null) return;
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            Queue queue = Jenkins.get().getQueue();
            for (Queue.Item item : queue.getItems()) {
                if (item.task != job) continue;
                DeliveryQueueAction marker = item.getAction(DeliveryQueueAction.class);
                if (marker != null && id.equals(marker.submissionId())) queue.cancel(item);
            }
            int inspected = 0;
            for (WorkflowRun run = job.getLastBuild();
                 run != null && inspected++ < 256; run = run.getPreviousBuild()) {
                DeliveryQueueAction marker = run.getAction(DeliveryQueueAction.class);
                if (marker != null && id.equals(marker.submissionId()) && run.isBuilding()
                        && run.getExecution() != null) {
                    try {
                        run.getExecution().interrupt(Result.ABORTED);
                    } catch (Exception failure) {
                        // Best effort; the execution may already be finishing.
                    }
                }
            }
        }
    }
}
