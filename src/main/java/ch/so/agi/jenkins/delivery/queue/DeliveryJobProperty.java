/*
 * Marks the CSV job as created by CsvJobProvisioner, whose owned() checks it through valid(). The
 * descriptor's isApplicable returns false for every job type, so the property is not offered for
 * jobs in configuration forms.
 */
package ch.so.agi.jenkins.delivery.queue;

import hudson.Extension;
import hudson.model.Job;
import hudson.model.JobProperty;
import hudson.model.JobPropertyDescriptor;

import org.jenkinsci.plugins.workflow.job.WorkflowJob;

public final class DeliveryJobProperty extends JobProperty<WorkflowJob> {
    private final int schemaVersion = 1;

    boolean valid() { return schemaVersion == 1; }

    @Extension
    public static final class DescriptorImpl extends JobPropertyDescriptor {
        @Override public String getDisplayName() { return "Dateninfrastruktur CSV job"; }
        @Override public boolean isApplicable(Class<? extends Job> type) { return false; }
    }
}
