// Stand-in for the host's KDBizException: a business error the user reads.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code, args);
    }
}
