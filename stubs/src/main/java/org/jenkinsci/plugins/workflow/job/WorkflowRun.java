// Stand-in for the Jenkins Pipeline Job plugin, not the real API: only what this plugin calls.
package org.jenkinsci.plugins.workflow.job;

import hudson.model.Queue;
import hudson.model.Result;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.model.listeners.RunListener;
import hudson.security.ACL;
import hudson.security.ACLContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.workflow.cps.CpsFlowExecution;
import org.springframework.security.core.Authentication;

import stubs.host.Pipeline;

/**
 * One run of a pipeline job: runs the job's script as the item's authentication, logs to
 * JENKINS_HOME/jobs/NAME/builds/N.log, and tells every RunListener when it has ended.
 */
public class WorkflowRun extends Run<WorkflowJob, WorkflowRun> {
    private final WorkflowRun previous;
    private final CpsFlowExecution execution;

    WorkflowRun(WorkflowJob job, WorkflowRun previous, Queue.Item item, Authentication auth) {
        super(job, previous == null ? 1 : previous.getNumber() + 1, item.getId(), item.getAllActions());
        this.previous = previous;
        this.execution = new CpsFlowExecution(auth);
    }

    public WorkflowRun getPreviousBuild() {
        return previous;
    }

    public CpsFlowExecution getExecution() {
        return execution;
    }

    public File getLogFile() {
        // This stub writes the log to builds/N.log, whereas Jenkins keeps a run's log inside its
        // own build folder as builds/N/log.
        return new File(Jenkins.get().getRootDir(),
                "jobs/" + parent.getFullName() + "/builds/" + getNumber() + ".log");
    }

    void execute() {
        File log = getLogFile();
        log.getParentFile().mkdirs();
        try (PrintStream out = new PrintStream(new FileOutputStream(log), true, StandardCharsets.UTF_8)) {
            TaskListener listener = () -> out;
            execution.setThread(Thread.currentThread());
            try (ACLContext ignored = ACL.as2(execution.getAuthentication2())) {
                // The script runs to its end on this thread before the result is set, unlike
                // Pipeline, whose CPS interpreter can pause a run and resume it later.
                Pipeline.run(this, parent.getDefinition().getScript(), listener);
                result = Result.SUCCESS;
            } catch (Throwable failure) {
                result = execution.getInterruption() != null ? execution.getInterruption() : Result.FAILURE;
                out.println(failure instanceof hudson.AbortException ? failure.getMessage() : failure.toString());
            } finally {
                execution.setThread(null);
                Thread.interrupted();
            }
            out.println("Finished: " + result);
            building = false;
            RunListener.fireCompleted(this, listener);
        } catch (IOException failure) {
            result = Result.FAILURE;
            building = false;
        }
    }
}
