// Stand-in for the host platform (kd.bos license service): holds no licence, so the product info is
// empty unless the host's part (a test) hands one in.
package kd.bos.servicehelper.license;

import java.util.HashMap;
import java.util.Map;

public class LicenseServiceHelper {

    private static volatile Map<String, String> productInfo = new HashMap<>();

    /** The installation's product info (productNo, softwareCode, prodInstCode, sceneType ...); a copy. */
    public static Map<String, String> getProductInfo() {
        return new HashMap<>(productInfo);
    }

    /** Host's part: hands in the product info; null clears it. */
    public static void setProductInfo(Map<String, String> info) {
        productInfo = info == null ? new HashMap<>() : new HashMap<>(info);
    }
}
