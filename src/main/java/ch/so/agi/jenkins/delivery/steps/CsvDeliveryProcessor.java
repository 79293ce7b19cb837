package ch.so.agi.jenkins.delivery.steps;

import ch.so.agi.jenkins.delivery.client.DeliveryProblem;

import hudson.ExtensionList;
import hudson.ExtensionPoint;
import hudson.FilePath;
import hudson.model.TaskListener;

import tools.jackson.databind.JsonNode;

/** Extension point for the CSV delivery workflow; exactly one implementation must be registered. */
public interface CsvDeliveryProcessor extends ExtensionPoint {
    JsonNode process(FilePath directory, JsonNode plan, Callbacks callbacks,
            TaskListener listener) throws Exception;

    interface Callbacks {
        void heartbeat();
        /** Records the named checkpoint with its evidence. */
        void checkpoint(String name, JsonNode evidence);
    }

    /**
     * True only when exactly one processor is registered; none or several both count as not ready.
     */
    static boolean ready() {
        return ExtensionList.lookup(CsvDeliveryProcessor.class).size() == 1;
    }

    static CsvDeliveryProcessor require() {
        var processors = ExtensionList.lookup(CsvDeliveryProcessor.class);
        // A 503 response, signalling that no single processor is registered yet.
        if (processors.size() != 1) throw new DeliveryProblem(503, "PROCESSOR_NOT_READY");
        return processors.get(0);
    }
}
