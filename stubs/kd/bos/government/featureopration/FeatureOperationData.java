// Stand-in for the host platform (kd.bos government): one telemetry point, a feature code and its data.
package kd.bos.government.featureopration;

public class FeatureOperationData {

    private final String featureCode;

    private final String data;

    public FeatureOperationData(String featureCode, String data) {
        this.featureCode = featureCode;
        this.data = data;
    }

    public String getFeatureCode() {
        return featureCode;
    }

    public String getData() {
        return data;
    }
}
