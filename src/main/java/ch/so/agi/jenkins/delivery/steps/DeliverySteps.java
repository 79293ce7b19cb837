/*
 * Defines the pipeline steps that drive one technical CSV delivery run against the ingestion API,
 * plus a listener that reports runs which end without acceptance. diClaimDelivery claims the
 * dispatch and checks the returned plan, then attaches a binding action to the run. It then
 * creates a private `.di-<executionId>` workspace directory, copies the uploaded CSV into it and
 * writes the canonical plan. diRunCsv re-reads that plan against the bound digest and processes it
 * while sending heartbeats, then writes `result.json`. diCompleteDelivery submits that manifest
 * and marks the binding accepted, and diCleanDelivery removes the directory. Each step needs the
 * files the previous one wrote, so the calls must run in that order.
 */
package ch.so.agi.jenkins.delivery.steps;

import ch.so.agi.jenkins.delivery.client.DeliveryProblem;
import ch.so.agi.jenkins.delivery.client.IngestionApiClient;
import ch.so.agi.jenkins.delivery.client.Wire;
import ch.so.agi.jenkins.delivery.config.DeliveryPluginConfiguration;
import ch.so.agi.jenkins.delivery.queue.CsvJobProvisioner;
import ch.so.agi.jenkins.delivery.queue.DeliveryQueueAction;
import ch.so.agi.jenkins.delivery.upload.IncomingUploadStore;

import hudson.AbortException;
import hudson.Extension;
import hudson.FilePath;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.model.listeners.RunListener;
import hudson.security.ACL;
import hudson.security.ACLContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jenkins.model.Jenkins;
import jenkins.util.Timer;

import org.jenkinsci.plugins.workflow.cps.CpsFlowExecution;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.jenkinsci.plugins.workflow.steps.Step;
import org.jenkinsci.plugins.workflow.steps.StepContext;
import org.jenkinsci.plugins.workflow.steps.StepDescriptor;
import org.jenkinsci.plugins.workflow.steps.StepExecution;
import org.jenkinsci.plugins.workflow.steps.SynchronousNonBlockingStepExecution;
import org.kohsuke.stapler.DataBoundConstructor;

import tools.jackson.databind.JsonNode;

/** Technical Jenkins pipeline steps for a bound CSV delivery run. */
public final class DeliverySteps {
    /**
     * Holds only static helpers and the nested step types, so it is never instantiated.
     */
    private DeliverySteps() {}

    /**
     * Name-based UUID, so the same operation and id always give the same command id. The single
     * retry after a 503 therefore resends the id of the first attempt, and "claim" and "complete"
     * for one id get different command ids.
     */
    private static UUID command(String operation, UUID id) {
        // The `di-v1:` prefix and both separators are part of the hashed text, so changing any of
        // them changes every command id sent.
        return UUID.nameUUIDFromBytes(("di-v1:" + operation + ':' + id).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Accepts the run only if it is a WorkflowRun of a usable provisioned job and carries exactly
     * one DeliveryQueueAction. It must also execute as CPS with an authentication named EXECUTOR.
     * Any failed check aborts before the API is contacted.
     */
    private static WorkflowRun run(StepContext context) throws Exception {
        if (!(context.get(Run.class) instanceof WorkflowRun run)
                || !CsvJobProvisioner.usable(run.getParent())
                || run.getActions(DeliveryQueueAction.class).size() != 1
                || !(run.getExecution() instanceof CpsFlowExecution flow)
                || !CsvJobProvisioner.EXECUTOR.equals(flow.getAuthentication2().getName())) {
            throw new AbortException("Kein gebundener technischer CSV-Lauf.");
        }
        return run;
    }

    /**
     * Process and Complete depend on the binding that Claim attached and saved. Without it there
     * is no execution id, so the step aborts.
     */
    private static DeliveryRunBindingAction binding(WorkflowRun run) throws AbortException {
        DeliveryRunBindingAction binding = run.getAction(DeliveryRunBindingAction.class);
        if (binding == null) {
            throw new AbortException("Keine gültige Ausführungsbindung.");
        }
        return binding;
    }

    /**
     * Reading at most 2049 bytes detects a provenance file over the 2048-byte cap without loading
     * all of it. Both file hashes and the image hash from the environment must pass Wire.hash,
     * else the dependency is reported unavailable.
     */
    private static Wire.Runner runner() throws IOException {
        try (InputStream input = Files.newInputStream(
                Path.of("/opt/dateninfrastruktur/runner-provenance.json"))) {
            byte[] bytes = input.readNBytes(2049);
            if (bytes.length > 2048) throw DeliveryProblem.unavailable();
            JsonNode provenance = Wire.JSON.readTree(bytes);
            String runnerSha256 = provenance.path("runnerSha256").asString("");
            String repositorySha256 = provenance.path("repositorySha256").asString("");
            String jenkinsImageSha256 = System.getenv("DI_JENKINS_IMAGE_SHA256");
            if (!Wire.hash(runnerSha256) || !Wire.hash(repositorySha256)
                    || !Wire.hash(jenkinsImageSha256)) {
                throw DeliveryProblem.unavailable();
            }
            return new Wire.Runner(runnerSha256, repositorySha256, jenkinsImageSha256);
        }
    }

    /**
     * Claim, Process, Complete and Clean all derive this same workspace path from the execution
     * id, so each execution gets its own directory.
     */
    private static FilePath directory(StepContext context, DeliveryRunBindingAction binding)
            throws Exception {
        return context.get(FilePath.class).child(".di-" + binding.executionId());
    }

    /**
     * Reads one byte past the limit to tell an exact fit from an overflow. With limit 131072, a
     * 131072-byte file is parsed, while 131073 bytes read means the file is larger and is rejected
     * as invalid.
     */
    private static JsonNode read(FilePath file, int limit) throws Exception {
        try (InputStream input = file.read()) {
            byte[] bytes = input.readNBytes(limit + 1);
            if (bytes.length > limit) throw DeliveryProblem.invalid();
            return Wire.JSON.readTree(bytes);
        }
    }

    private static void write(FilePath file, byte[] bytes) throws Exception {
        try (OutputStream output = file.write()) {
            output.write(bytes);
        }
        // Restricts the written file to owner read and write.
        file.chmod(0600);
    }

    /**
     * Rejects a plan.json that no longer hashes to the digest bound at claim time, which stops
     * Process from working on an altered plan.
     */
    private static JsonNode checkedPlan(FilePath directory, DeliveryRunBindingAction binding) throws Exception {
        JsonNode plan = read(directory.child("plan.json"), 131_072);
        if (!binding.planDigest().equals(Wire.digest(plan))) {
            throw new DeliveryProblem(409, "INPUT_MISMATCH");
        }
        return plan;
    }

    private static void safeFail(DeliveryRunBindingAction binding, String code) {
        safeFail(binding, code, null);
    }

    /**
     * Reports failure only when a binding exists and is not yet accepted. Before Claim binds there
     * is no execution to fail, and after Complete the delivery must not be failed. A
     * DeliveryProblem from the fail call is swallowed, so the caller can still throw its own
     * error.
     */
    private static void safeFail(
            DeliveryRunBindingAction binding,
            String code,
            Wire.ValidationIssue issue) {
        if (binding != null && !binding.accepted()) {
            try {
                new IngestionApiClient().fail(binding.executionId(), binding.binding(), code, issue);
            } catch (DeliveryProblem ignored) {}
        }
    }

    /**
     * Only three codes pass through unchanged. For example, a DeliveryProblem with
     * ARTIFACT_CONFLICT reports that code, while any other code or any non-DeliveryProblem
     * exception reports DEPENDENCY_UNAVAILABLE.
     */
    private static String failureCode(Exception error) {
        return error instanceof DeliveryProblem problem
                && Set.of("INPUT_MISMATCH", "ARTIFACT_CONFLICT", "VALIDATION_FAILED")
                .contains(problem.code()) ? problem.code() : "DEPENDENCY_UNAVAILABLE";
    }

    /**
     * A DeliveryProblem message reaches the build log. Any other exception is replaced by a
     * generic text pointing to the delivery portal.
     */
    private static AbortException safe(Exception error) {
        return new AbortException(error instanceof DeliveryProblem problem
                ? problem.getMessage()
                : "Technischer CSV-Lauf beendet; Status im Lieferportal prüfen.");
    }

    /**
     * Requiring FilePath means each step needs a workspace, so it must run inside a node block.
     * The display name is simply the function name.
     */
    abstract static class FixedDescriptor extends StepDescriptor {
        @Override public Set<? extends Class<?>> getRequiredContext() {
            return Set.of(Run.class, FilePath.class, TaskListener.class);
        }
        @Override public String getDisplayName() { return getFunctionName(); }
    }

    public static final class Claim extends Step {
        @DataBoundConstructor public Claim() {}
        @Override public StepExecution start(StepContext context) { return new ClaimExecution(context); }

        @Extension public static final class Descriptor extends FixedDescriptor {
            @Override public String getFunctionName() { return "diClaimDelivery"; }
        }
    }

    /**
     * SynchronousNonBlockingStepExecution runs run() on a separate thread, so the blocking HTTP
     * and file work does not hold the CPS thread.
     */
    static final class ClaimExecution extends SynchronousNonBlockingStepExecution<Void> {
        private static final long serialVersionUID = 1L;
        ClaimExecution(StepContext context) { super(context); }

        @Override protected Void run() throws Exception {
            WorkflowRun run = DeliverySteps.run(getContext());
            DeliveryQueueAction marker = run.getAction(DeliveryQueueAction.class);
            IngestionApiClient api = new IngestionApiClient();
            // Building the request, including reading provenance, happens outside the try. Errors
            // here therefore skip safeFail and directory cleanup and propagate unchanged.
            Wire.Claim claim = new Wire.Claim(
                    marker.dispatchId(),
                    DeliveryPluginConfiguration.get().getInstance(),
                    CsvJobProvisioner.JOB,
                    Integer.toString(run.getNumber()),
                    DeliverySteps.runner());
            DeliveryRunBindingAction binding = null;
            FilePath directory = null;
            // Set only once this execution has created the directory itself. This way the error
            // paths never delete a directory that already existed.
            boolean ownsDirectory = false;
            try {
                // Runs before the claim request, so anything it raises stops the step before the
                // API is contacted.
                CsvDeliveryProcessor.require();
                Wire.Claimed claimed;
                try {
                    // Retries exactly once, and only on 503. It reuses the same command id, so the
                    // second attempt repeats the first rather than starting a new claim.
                    claimed = api.claim(claim, command("claim", marker.dispatchId()));
                } catch (DeliveryProblem problem) {
                    if (problem.status() != 503) throw problem;
                    claimed = api.claim(claim, command("claim", marker.dispatchId()));
                }
                // The claim response must carry an execution id, a positive fence, hash-shaped
                // lease secret and plan digest, and a plan.
                if (claimed.executionId() == null || claimed.fence() <= 0
                        || !Wire.hash(claimed.leaseSecret()) || !Wire.hash(claimed.planDigest())
                        || claimed.plan() == null) throw DeliveryProblem.unavailable();
                JsonNode plan = claimed.plan();
                // Cross-checks the plan against the response and the request. Schema version must
                // be 1, the submission id must match the marker, execution id and fence must match
                // the claim, the digest must match the plan, and the runner must equal the
                // provenance sent. Binding is still null, so a mismatch here reports no failure.
                if (plan.path("schemaVersion").asInt(0) != 1
                        || !marker.submissionId().toString().equals(plan.path("submissionId").asString(""))
                        || !claimed.executionId().toString().equals(plan.path("executionId").asString(""))
                        || claimed.fence() != plan.path("fence").asLong(0)
                        || !claimed.planDigest().equals(Wire.digest(plan))
                        || !Wire.JSON.valueToTree(claim.runner()).equals(plan.path("runner"))) {
                    throw new DeliveryProblem(409, "INPUT_MISMATCH");
                }
                // The binding is attached and saved before any file work. From here on every
                // failure path can report through safeFail, and later steps and the listener find
                // it on the run.
                binding = new DeliveryRunBindingAction(marker.submissionId(), claimed);
                run.addAction(binding);
                run.save();
                directory = DeliverySteps.directory(getContext(), binding);
                // A leftover directory for a fresh execution id is treated as a conflict and left
                // in place, because ownsDirectory is still false.
                if (directory.exists()) throw new DeliveryProblem(409, "INPUT_MISMATCH");
                directory.mkdirs();
                ownsDirectory = true;
                directory.chmod(0700);
                JsonNode input = plan.path("input");
                long inputSize = input.path("size").asLong(0);
                String inputDigest = input.path("sha256").asString("");
                String sourceReference = input.path("privateSpoolReference").asString("");
                // Copies the spooled upload into input.csv, passing the size and sha256 from the
                // plan for the store to check against.
                new IncomingUploadStore(Jenkins.get().getRootDir().toPath()).copyToRun(
                        marker.submissionId(), inputSize, inputDigest, sourceReference,
                        directory.child("input.csv"));
                // Writes the canonical form, so checkedPlan in Process can re-read it and compare
                // its digest with the bound planDigest.
                DeliverySteps.write(
                        directory.child("plan.json"),
                        Wire.canonical(plan).getBytes(StandardCharsets.UTF_8));
                // Reports INPUT_VERIFIED with the same size and sha256 that were used for the
                // copy.
                api.checkpoint(binding.executionId(), binding.binding(), "INPUT_VERIFIED",
                        Wire.JSON.valueToTree(Map.of(
                                "schemaVersion", 1,
                                "size", inputSize,
                                "sha256", inputDigest)));
                return null;
            } catch (InterruptedException error) {
                DeliverySteps.safeFail(binding, "DEPENDENCY_UNAVAILABLE");
                if (ownsDirectory && directory != null) directory.deleteRecursive();
                throw error;
            } catch (Exception error) {
                DeliverySteps.safeFail(
                        binding,
                        DeliverySteps.failureCode(error),
                        error instanceof DeliveryProblem problem ? problem.issue() : null);
                if (ownsDirectory && directory != null) directory.deleteRecursive();
                throw DeliverySteps.safe(error);
            }
        }
    }

    public static final class Process extends Step {
        @DataBoundConstructor public Process() {}
        @Override public StepExecution start(StepContext context) { return new ProcessExecution(context); }

        @Extension public static final class Descriptor extends FixedDescriptor {
            @Override public String getFunctionName() { return "diRunCsv"; }
        }
    }

    static final class ProcessExecution extends SynchronousNonBlockingStepExecution<Void> {
        private static final long serialVersionUID = 1L;
        ProcessExecution(StepContext context) { super(context); }

        @Override protected Void run() throws Exception {
            WorkflowRun run = DeliverySteps.run(getContext());
            DeliveryRunBindingAction binding = DeliverySteps.binding(run);
            IngestionApiClient api = new IngestionApiClient();
            FilePath directory = DeliverySteps.directory(getContext(), binding);
            // Both callbacks authenticate with the execution id and binding credential from the
            // claim.
            CsvDeliveryProcessor.Callbacks callbacks = new CsvDeliveryProcessor.Callbacks() {
                @Override public void checkpoint(String name, JsonNode evidence) {
                    api.checkpoint(binding.executionId(), binding.binding(), name, evidence);
                }
                @Override public void heartbeat() {
                    api.heartbeat(binding.executionId(), binding.binding());
                }
            };
            // Sends a heartbeat every 60 seconds after an initial 60-second delay, on the shared
            // Jenkins Timer pool, for as long as processing runs.
            ScheduledFuture<?> heartbeat = Timer.get().scheduleWithFixedDelay(() -> {
                try {
                    callbacks.heartbeat();
                } catch (DeliveryProblem ignored) {
                    // Failed periodic heartbeats are ignored.
                }
            }, 60, 60, TimeUnit.SECONDS);
            // Runs the processor under the execution's authentication, which run() has already
            // checked is EXECUTOR. Closing the context restores the previous one.
            try (ACLContext ignored = ACL.as2(
                    ((CpsFlowExecution) run.getExecution()).getAuthentication2())) {
                JsonNode result = CsvDeliveryProcessor.require().process(
                        directory,
                        DeliverySteps.checkedPlan(directory, binding),
                        callbacks,
                        getContext().get(TaskListener.class));
                // A final heartbeat after processing. A DeliveryProblem it raises fails the step
                // before any result is written.
                callbacks.heartbeat();
                if (result == null || !result.isObject()) throw DeliveryProblem.unavailable();
                byte[] bytes = Wire.JSON.writeValueAsBytes(result);
                // Caps the serialized result at 49152 bytes, the same limit Complete uses when
                // reading result.json back.
                if (bytes.length > 48 * 1024) throw DeliveryProblem.invalid();
                DeliverySteps.write(directory.child("result.json"), bytes);
                return null;
            } catch (InterruptedException error) {
                DeliverySteps.safeFail(binding, "DEPENDENCY_UNAVAILABLE");
                throw error;
            } catch (Exception error) {
                DeliverySteps.safeFail(
                        binding,
                        DeliverySteps.failureCode(error),
                        error instanceof DeliveryProblem problem ? problem.issue() : null);
                throw DeliverySteps.safe(error);
            } finally {
                // Passing false lets a heartbeat already in progress finish instead of
                // interrupting it.
                heartbeat.cancel(false);
            }
        }
    }

    public static final class Complete extends Step {
        @DataBoundConstructor public Complete() {}
        @Override public StepExecution start(StepContext context) { return new CompleteExecution(context); }

        @Extension public static final class Descriptor extends FixedDescriptor {
            @Override public String getFunctionName() { return "diCompleteDelivery"; }
        }
    }

    static final class CompleteExecution extends SynchronousNonBlockingStepExecution<Void> {
        private static final long serialVersionUID = 1L;
        CompleteExecution(StepContext context) { super(context); }

        @Override protected Void run() throws Exception {
            WorkflowRun run = DeliverySteps.run(getContext());
            DeliveryRunBindingAction binding = DeliverySteps.binding(run);
            IngestionApiClient api = new IngestionApiClient();
            try {
                // Reads the manifest Process wrote, with the same 48 KiB cap.
                JsonNode manifest = DeliverySteps.read(
                        DeliverySteps.directory(getContext(), binding).child("result.json"), 48 * 1024);
                Wire.Accepted accepted;
                try {
                    accepted = api.complete(binding.executionId(), binding.binding(), manifest,
                            command("complete", binding.executionId()));
                } catch (DeliveryProblem problem) {
                    if (problem.status() != 503) throw problem;
                    accepted = api.complete(binding.executionId(), binding.binding(), manifest,
                            command("complete", binding.executionId()));
                }
                // Acceptance must name the bound submission, carry a version id and be COMMITTED
                // or PUBLISHED. Otherwise the step fails as unavailable, and since the binding is
                // not yet accepted, that failure is reported.
                if (!binding.submissionId().equals(accepted.submissionId())
                        || accepted.versionId() == null
                        || !Set.of("COMMITTED", "PUBLISHED").contains(accepted.state())) {
                    throw DeliveryProblem.unavailable();
                }
                // Marking and saving before logging means later safeFail calls and the run
                // listener no longer report this delivery as failed.
                binding.markAccepted();
                run.save();
                getContext().get(TaskListener.class).getLogger().println(
                        "PUBLISHED".equals(accepted.state())
                                ? "Fachlich veröffentlicht."
                                : "Fachlich angenommen; SQL-Aktualisierung ausstehend.");
                return null;
            } catch (InterruptedException error) {
                throw error;
            } catch (Exception error) {
                DeliverySteps.safeFail(
                        binding,
                        DeliverySteps.failureCode(error),
                        error instanceof DeliveryProblem problem ? problem.issue() : null);
                throw DeliverySteps.safe(error);
            }
        }
    }

    public static final class Clean extends Step {
        @DataBoundConstructor public Clean() {}
        @Override public StepExecution start(StepContext context) { return new CleanExecution(context); }

        @Extension public static final class Descriptor extends FixedDescriptor {
            @Override public String getFunctionName() { return "diCleanDelivery"; }
        }
    }

    static final class CleanExecution extends SynchronousNonBlockingStepExecution<Void> {
        private static final long serialVersionUID = 1L;
        CleanExecution(StepContext context) { super(context); }

        /**
         * Only deletes the local directory and never contacts the API. With no binding, no
         * directory name is known, so nothing is removed.
         */
        @Override protected Void run() throws Exception {
            WorkflowRun run = DeliverySteps.run(getContext());
            DeliveryRunBindingAction binding = run.getAction(DeliveryRunBindingAction.class);
            if (binding != null) {
                FilePath directory = DeliverySteps.directory(getContext(), binding);
                if (directory.exists()) directory.deleteRecursive();
            }
            return null;
        }
    }

    /** Reports a bound but not accepted CSV run as failed once Jenkins completes it. */
    @Extension
    public static final class DeliveryRunListener extends RunListener<WorkflowRun> {
        /**
         * Checks owned rather than usable and needs only a queue marker. A run whose step already
         * called safeFail can therefore get a second DEPENDENCY_UNAVAILABLE report here. The API
         * call runs on the Jenkins Timer pool instead of the thread that delivers the completion
         * event.
         */
        @Override
        public void onCompleted(WorkflowRun run, TaskListener listener) {
            if (!CsvJobProvisioner.owned(run.getParent())
                    || run.getAction(DeliveryQueueAction.class) == null) return;
            DeliveryRunBindingAction binding = run.getAction(DeliveryRunBindingAction.class);
            if (binding != null && !binding.accepted()) {
                Timer.get().execute(() -> DeliverySteps.safeFail(binding, "DEPENDENCY_UNAVAILABLE"));
            }
        }
    }
}
