// Stand-in for the host platform (kd.bos government): takes telemetry points for sending on.
package kd.bos.government.featureopration;

public interface FeatureOperationDataCollector {

    void record(FeatureOperationData data);
}
