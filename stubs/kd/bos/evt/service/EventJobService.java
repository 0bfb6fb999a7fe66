// Stand-in for the host platform (kd.bos event center): the event center's job service, reached through
// DispatchServiceHelper. It only records the jobs it is asked to rerun (the event center runs elsewhere).
package kd.bos.evt.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventJobService {

    private static final List<Object> RETRIED_JOBS = new CopyOnWriteArrayList<>();

    /**
     * "retryJob"(jobId): queues the job record for another run and answers true.
     */
    public static Object invoke(String methodName, Object[] params) {
        if ("retryJob".equals(methodName)) {
            RETRIED_JOBS.add(params[0]);
            return Boolean.TRUE;
        }
        throw new UnsupportedOperationException("EventJobService." + methodName);
    }

    /**
     * Ids of the job records asked to rerun so far, oldest first.
     */
    public static List<Object> retriedJobs() {
        return new ArrayList<>(RETRIED_JOBS);
    }

    public static void clear() {
        RETRIED_JOBS.clear();
    }
}
