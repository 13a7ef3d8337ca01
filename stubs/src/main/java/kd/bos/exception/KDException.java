// Stand-in for the host's KDException: a platform error with an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(String message) {
        this(new ErrorCode("", message));
    }

    public KDException(ErrorCode code, Object... args) {
        super(args == null || args.length == 0 || code.getMessage() == null ? code.getMessage() : String.format(code.getMessage(), args));
        this.errorCode = code;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        this(code, args);
        initCause(cause);
    }

    public ErrorCode getErrorCode() { return errorCode; }
}
