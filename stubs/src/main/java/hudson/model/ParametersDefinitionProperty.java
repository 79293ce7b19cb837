// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package hudson.model;

/** Marks a job as taking parameters. */
public class ParametersDefinitionProperty extends JobProperty<Job<?, ?>> {
}
