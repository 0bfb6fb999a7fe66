/*
 * Concrete AbstractResult with an Object payload; each constructor passes its arguments straight
 * to the matching superclass constructor.
 */
package kd.bd.gbs.core.imsc.common.iprm.model;

/**
 * 一般的业务操作结果
 */
public class BizOperationResult extends AbstractResult<Object> {

    public BizOperationResult(boolean success) {
        super(success);
    }

    public BizOperationResult(boolean success, Object data) {
        super(success, data);
    }

    public BizOperationResult(int errorCode, String errorDesc){
        super(errorCode, errorDesc);
    }

    @Override
    public String toString() {
        // Yields "OperationResult" followed by the superclass string.
        return String.format("%s%s", "OperationResult", super.toString());
    }
}
