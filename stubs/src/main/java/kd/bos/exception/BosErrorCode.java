// Stand-in for the host's BosErrorCode: the platform error codes the project raises.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode beanNotOfRequiredType = new ErrorCode("bos.beanNotOfRequiredType", "%s");
}
