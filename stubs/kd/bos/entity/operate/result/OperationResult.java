// Stand-in for the host platform (kd.bos entity): the outcome of an operation, success and message.
package kd.bos.entity.operate.result;

import java.io.Serializable;

public class OperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
