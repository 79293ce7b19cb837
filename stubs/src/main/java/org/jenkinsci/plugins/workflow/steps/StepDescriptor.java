// Stand-in for the Jenkins Pipeline Step API plugin, not the real API: only what this plugin calls.
package org.jenkinsci.plugins.workflow.steps;

import hudson.ExtensionPoint;
import hudson.model.Descriptor;

import java.util.Set;

/** Describes a step: the pipeline function that calls it and the context it needs. */
public abstract class StepDescriptor extends Descriptor<Step> implements ExtensionPoint {
    public abstract Set<? extends Class<?>> getRequiredContext();

    public abstract String getFunctionName();
}
