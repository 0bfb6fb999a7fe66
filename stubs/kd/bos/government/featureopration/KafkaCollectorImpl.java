// Stand-in for the host platform (kd.bos government): the telemetry collector; sends nothing, records each
// point it is given so the host's part can read them (getRecorded) and empty them (clear).
package kd.bos.government.featureopration;

import java.util.ArrayList;
import java.util.List;

public class KafkaCollectorImpl implements FeatureOperationDataCollector {

    private static final List<FeatureOperationData> RECORDED = new ArrayList<>();

    @Override
    public void record(FeatureOperationData data) {
        synchronized (RECORDED) {
            RECORDED.add(data);
        }
    }

    public static List<FeatureOperationData> getRecorded() {
        synchronized (RECORDED) {
            return new ArrayList<>(RECORDED);
        }
    }

    public static void clear() {
        synchronized (RECORDED) {
            RECORDED.clear();
        }
    }
}
