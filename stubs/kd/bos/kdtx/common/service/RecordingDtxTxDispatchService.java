// Stand-in for the host platform (kd.bos distributed transactions): the transaction service, which here only
// records the reruns it is asked for (the transaction server itself is another machine).
package kd.bos.kdtx.common.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.kdtx.common.response.CompensateResponse;

public class RecordingDtxTxDispatchService implements DtxTxDispatchService {

    private static final List<Map<String, String>> RETRIED = new CopyOnWriteArrayList<>();

    @Override
    public CompensateResponse manuallyRetry(List<Map<String, String>> infos) {
        List<String> xids = new ArrayList<>(infos.size());
        for (Map<String, String> info : infos) {
            RETRIED.add(new HashMap<>(info));
            xids.add(info.get("xid"));
        }
        return new CompensateResponse(true, xids);
    }

    /**
     * Every rerun request so far, oldest first (for the host's part to read).
     */
    public static List<Map<String, String>> retried() {
        return new ArrayList<>(RETRIED);
    }

    public static void clear() {
        RETRIED.clear();
    }
}
