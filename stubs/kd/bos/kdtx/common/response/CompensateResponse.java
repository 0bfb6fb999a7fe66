// Stand-in for the host platform (kd.bos distributed transactions): the answer to a manual retry request.
package kd.bos.kdtx.common.response;

import java.io.Serializable;
import java.util.List;

public class CompensateResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean success;
    /**
     * The transactions the service took over for a rerun.
     */
    private final List<String> xids;

    public CompensateResponse(boolean success, List<String> xids) {
        this.success = success;
        this.xids = xids;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<String> getXids() {
        return xids;
    }
}
