// Stand-in for the Jenkins Pipeline Job plugin, not the real API: only what this plugin calls.
package org.jenkinsci.plugins.workflow.job;

import hudson.model.Job;
import hudson.model.Queue;
import hudson.model.TopLevelItem;
import hudson.model.Saveable;

import org.jenkinsci.plugins.workflow.cps.CpsFlowDefinition;
import org.springframework.security.core.Authentication;

/** A pipeline job: its definition, description and runs, newest last. */
public class WorkflowJob extends Job<WorkflowJob, WorkflowRun>
        implements TopLevelItem, Queue.Task, Saveable {
    private final String name;
    private volatile CpsFlowDefinition definition;
    private volatile String description;
    private volatile boolean disabled;
    private WorkflowRun lastBuild;

    public WorkflowJob(String name) {
        this.name = name;
    }

    public String getFullName() {
        return name;
    }

    public CpsFlowDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(CpsFlowDefinition definition) {
        this.definition = definition;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public synchronized WorkflowRun getLastBuild() {
        return lastBuild;
    }

    public synchronized WorkflowRun getBuildByNumber(int number) {
        for (WorkflowRun run = lastBuild; run != null; run = run.getPreviousBuild()) {
            if (run.getNumber() == number) return run;
        }
        return null;
    }

    /** Makes the next run from the item, with the item's id and actions. */
    @Override
    public synchronized Runnable createExecutable(Queue.Item item, Authentication authentication) {
        lastBuild = new WorkflowRun(this, lastBuild, item, authentication);
        return lastBuild::execute;
    }

    @Override
    public void save() {
    }
}
