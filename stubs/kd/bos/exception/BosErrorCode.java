// Stand-in for the host platform: the platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode expressionParseFailed = new ErrorCode("bos.expressionParseFailed", "%s");
}
