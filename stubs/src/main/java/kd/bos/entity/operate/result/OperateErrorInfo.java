// Stand-in for the host's OperateErrorInfo: an error met while an operation ran.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private String errorCode;
    private ErrorLevel level = ErrorLevel.Error;
    private Object pkValue;
    private String message;
    private String title;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
    }

    public String getErrorCode() { return errorCode; }

    public Object getPkValue() { return pkValue; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }
}
