// Stand-in for the host platform (kd.bos facade): the result of an entity lifecycle hook.
package kd.bos.facade;

import java.io.Serializable;

public class FacadeResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean success;

    public FacadeResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
