/*
 * Creates and keeps in shape the single pipeline job "di-csv-ingest" that runs CSV deliveries. The
 * pipeline script is read once from a classpath resource during class initialisation. startup()
 * runs after jobs are loaded and, if a backend is configured, validates the configuration before
 * calling ensureJob(), which refuses a same-named item lacking the ownership marker and otherwise
 * resets definition, description, parameters and permissions in one BulkChange. current() hands
 * out the job only while usable() holds.
 */
package ch.so.agi.jenkins.delivery.queue;

import ch.so.agi.jenkins.delivery.config.DeliveryPluginConfiguration;

import hudson.BulkChange;
import hudson.init.InitMilestone;
import hudson.init.Initializer;
import hudson.model.Descriptor;
import hudson.model.Item;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.TopLevelItem;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.security.AuthorizationMatrixProperty;
import hudson.security.Permission;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.matrixauth.AuthorizationType;
import org.jenkinsci.plugins.matrixauth.PermissionEntry;
import org.jenkinsci.plugins.matrixauth.inheritance.NonInheritingStrategy;
import org.jenkinsci.plugins.workflow.cps.CpsFlowDefinition;
import org.jenkinsci.plugins.workflow.job.WorkflowJob;

public final class CsvJobProvisioner {
    public static final String JOB = "di-csv-ingest";
    public static final String EXECUTOR = "di-csv-executor";
    /**
     * A missing resource throws during static initialisation, so the whole class fails to load
     * rather than running an empty script.
     */
    private static final String SCRIPT = script();

    private CsvJobProvisioner() {}

    private static String script() {
        try (InputStream in = CsvJobProvisioner.class.getResourceAsStream("/delivery/Jenkinsfile")) {
            if (in == null) throw new IllegalStateException("Missing fixed delivery pipeline");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            throw new IllegalStateException("Missing fixed delivery pipeline");
        }
    }

    @Initializer(after = InitMilestone.JOB_LOADED)
    public static void startup() throws Exception {
        DeliveryPluginConfiguration config = DeliveryPluginConfiguration.get();
        if (config.configured()) {
            config.validate();      // an invalid explicit binding is surfaced, not papered over
            ensureJob();
        }
    }

    public static synchronized WorkflowJob ensureJob()
            throws IOException, Descriptor.FormException {
        // Runs as the system identity so lookup and creation do not depend on the caller's
        // permissions.
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            Jenkins jenkins = Jenkins.get();
            TopLevelItem item = jenkins.getItem(JOB);
            // Anything under this name that is not a pipeline job carrying a valid marker is left
            // alone and reported.
            if (item != null && (!(item instanceof WorkflowJob existing) || !owned(existing)))
                throw new IOException("Unowned di-csv-ingest name collision; job untouched");
            WorkflowJob csvJob = item == null ? jenkins.createProject(WorkflowJob.class, JOB)
                    : (WorkflowJob) item;
            try (BulkChange update = new BulkChange(csvJob)) {
                // The marker is added only on creation; an existing job already passed owned() and
                // so carries it.
                if (item == null) csvJob.addProperty(new DeliveryJobProperty());
                if (!fixedDefinition(csvJob))
                    csvJob.setDefinition(new CpsFlowDefinition(SCRIPT, true));
                csvJob.setDescription("Technische CSV-Ausf\u00fchrung. Start ausschliesslich "
                        + "\u00fcber einen zentral reservierten Lieferauftrag.");
                // Parameters are stripped because usable() rejects a job that has any.
                csvJob.removeProperty(ParametersDefinitionProperty.class);
                // Only the executor user gets read, build, workspace and cancel, and the
                // non-inheriting strategy keeps grants from higher levels off this job.
                Map<Permission, Set<PermissionEntry>> permissions = new HashMap<>();
                Set<PermissionEntry> executor = Set.of(new PermissionEntry(
                        AuthorizationType.USER, EXECUTOR));
                for (Permission permission : List.of(Item.READ, Item.BUILD,
                        Item.WORKSPACE, Item.CANCEL))
                    permissions.put(permission, executor);
                // Removing first leaves exactly one matrix property after the add.
                csvJob.removeProperty(AuthorizationMatrixProperty.class);
                csvJob.addProperty(new AuthorizationMatrixProperty(
                        permissions, new NonInheritingStrategy()));
                // Changes are saved once here; if an exception escapes earlier, closing the
                // BulkChange skips that save.
                update.commit();
            }
            return csvJob;
        }
    }

    public static boolean owned(WorkflowJob job) {
        DeliveryJobProperty marker = job.getProperty(DeliveryJobProperty.class);
        // Ownership needs the exact top-level name plus a marker whose valid() holds.
        return JOB.equals(job.getFullName()) && marker != null && marker.valid();
    }

    public static boolean fixedDefinition(WorkflowJob job) {
        // True only for a sandboxed CPS definition whose script equals the bundled text exactly.
        return job.getDefinition() instanceof CpsFlowDefinition definition
                && definition.isSandbox() && SCRIPT.equals(definition.getScript());
    }

    public static boolean usable(WorkflowJob job) {
        return owned(job) && fixedDefinition(job) && !job.isDisabled()
                && job.getProperty(ParametersDefinitionProperty.class) == null;
    }

    public static WorkflowJob current() {
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            TopLevelItem item = Jenkins.get().getItem(JOB);
            // Returns null when the job is missing, not a pipeline, or not usable, so callers skip
            // work.
            return item instanceof WorkflowJob job && usable(job) ? job : null;
        }
    }
}
