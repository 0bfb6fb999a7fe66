/*
 * Gives operation results a shared shape: a success flag, an int error code, an error description
 * and a typed payload. These are set through the constructors, or later through the setters as
 * AbstractGcpBridgeManager.parseHttpResp does. The error-code constructor leaves data null, and
 * the two success constructors leave errorCode at 0 and errorDesc null.
 */
package kd.bd.gbs.core.imsc.common.iprm.model;

/**
 * 操作结果基类：成功标识、错误码、错误描述和返回数据
 */
public abstract class AbstractResult<T> {

    private boolean success;

    /**
     * 0 until a failure sets one.
     */
    private int errorCode;

    private String errorDesc;

    private T data;

    protected AbstractResult(boolean success) {
        this.success = success;
    }

    protected AbstractResult(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    /**
     * A result built from an error code is always unsuccessful.
     */
    protected AbstractResult(int errorCode, String errorDesc) {
        this.success = false;
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // The payload is printed through its own toString, and a null payload prints as "null".
        return String.format("{success=%s, errorCode=%s, errorDesc=%s, data=%s}", success, errorCode, errorDesc, data);
    }
}
