/*
 * Static, process-wide registry of retry strategies keyed by service name, where a later register
 * call for the same name replaces the earlier strategy.
 */
package kd.bd.gbs.core.backgroundtask.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RetryFactory {

    private static final Map<String, AbstractRetryStrategy> REGISTRY = new ConcurrentHashMap<>();

    public static void register(String service, AbstractRetryStrategy strategy) {
        if (service == null || strategy == null) {
            throw new IllegalArgumentException("service or strategy is null");
        }
        REGISTRY.put(service, strategy);
    }

    /**
     * Runs every registered strategy's execute at the same time and returns once all have
     * finished. An exception from one strategy reaches the caller.
     */
    public static void runAll() {
        REGISTRY.values().parallelStream().forEach(AbstractRetryStrategy::execute);
    }
}
