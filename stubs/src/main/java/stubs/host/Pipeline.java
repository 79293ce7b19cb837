// Stand-in host (not Jenkins): runs a pipeline script with Groovy, plainly.
package stubs.host;

import groovy.lang.Closure;
import groovy.lang.GroovyShell;
import groovy.lang.MissingMethodException;
import groovy.lang.Script;

import hudson.AbortException;
import hudson.ExtensionList;
import hudson.FilePath;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.File;
import java.lang.reflect.Constructor;

import jenkins.model.Jenkins;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.jenkinsci.plugins.workflow.steps.Step;
import org.jenkinsci.plugins.workflow.steps.StepContext;
import org.jenkinsci.plugins.workflow.steps.StepDescriptor;
import org.kohsuke.stapler.DataBoundConstructor;

/**
 * Runs a pipeline script: node('built-in') gives the job's workspace under JENKINS_HOME on the
 * controller (there are no agents), and a call named like a StepDescriptor's function name runs
 * that step to its end.
 */
public final class Pipeline {
    private Pipeline() {
    }

    public static void run(WorkflowRun run, String script, TaskListener listener) throws Exception {
        CompilerConfiguration config = new CompilerConfiguration();
        config.setScriptBaseClass(PipelineScript.class.getName());
        // The script is compiled with a plain GroovyShell rather than with the CPS transformation
        // Jenkins applies, so it runs straight through on the calling thread and cannot pause or
        // survive a restart.
        PipelineScript pipeline = (PipelineScript) new GroovyShell(Pipeline.class.getClassLoader(),
                config).parse(script, "Jenkinsfile");
        pipeline.run = run;
        pipeline.listener = listener;
        pipeline.run();
    }

    public abstract static class PipelineScript extends Script {
        private WorkflowRun run;
        private TaskListener listener;
        private FilePath workspace;

        public Object node(String label, Closure<?> body) throws Exception {
            if (!"built-in".equals(label)) throw new AbortException("No node has the label '" + label + "'");
            File folder = new File(Jenkins.get().getRootDir(), "workspace/" + run.getParent().getFullName());
            workspace = new FilePath(folder);
            workspace.mkdirs();
            try {
                return body.call();
            } finally {
                workspace = null;
            }
        }

        public Object methodMissing(String name, Object args) {
            for (StepDescriptor descriptor : ExtensionList.lookup(StepDescriptor.class)) {
                if (descriptor.getFunctionName().equals(name)) {
                    try {
                        return step(descriptor, (Object[]) args);
                    } catch (Exception failure) {
                        throw Pipeline.<RuntimeException>rethrow(failure);
                    }
                }
            }
            throw new MissingMethodException(name, getClass(), (Object[]) args);
        }

        private Object step(StepDescriptor descriptor, Object[] args) throws Exception {
            // Only steps called with no arguments run here, through a no-argument constructor,
            // whereas Jenkins binds step arguments to @DataBoundConstructor parameters and
            // @DataBoundSetter properties.
            if (args.length != 0) throw new AbortException(descriptor.getFunctionName() + " takes no arguments");
            Step step = null;
            for (Constructor<?> constructor : descriptor.clazz().getConstructors()) {
                if (constructor.isAnnotationPresent(DataBoundConstructor.class)) {
                    step = (Step) constructor.newInstance();
                }
            }
            if (step == null) throw new AbortException(descriptor.getFunctionName() + " cannot be created");
            StepContext context = new StepContext() {
                @Override
                public <T> T get(Class<T> key) {
                    // Only Run, FilePath and TaskListener come from this context; any other key,
                    // such as Launcher or EnvVars, which Jenkins supplies, gives null here.
                    Object value = key == Run.class ? run : key == FilePath.class ? workspace
                            : key == TaskListener.class ? listener : null;
                    return key.cast(value);
                }
            };
            for (Class<?> required : descriptor.getRequiredContext()) {
                if (context.get(required) == null) {
                    throw new AbortException(descriptor.getFunctionName() + " needs a " + required.getSimpleName()
                            + ": run it inside node");
                }
            }
            if (Thread.interrupted()) throw new InterruptedException();
            listener.getLogger().println("[Pipeline] " + descriptor.getFunctionName());
            return step.start(context).start();
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(Throwable failure) throws E {
        throw (E) failure;
    }
}
