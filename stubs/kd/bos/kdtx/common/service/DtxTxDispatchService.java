// Stand-in for the host platform (kd.bos distributed transactions): the transaction service's dispatch interface.
package kd.bos.kdtx.common.service;

import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.response.CompensateResponse;

public interface DtxTxDispatchService {

    /**
     * Reruns transactions; each info holds "xid", "seq" and "sync".
     */
    CompensateResponse manuallyRetry(List<Map<String, String>> infos);
}
