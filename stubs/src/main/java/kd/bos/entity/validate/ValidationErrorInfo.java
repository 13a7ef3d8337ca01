// Stand-in for the host's ValidationErrorInfo: a message a validator raised on one data entity.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    private int dataEntityIndex;
    private int rowIndex;

    public ValidationErrorInfo() {
    }

    public ValidationErrorInfo(String errorCode, Object pkValue, int dataEntityIndex, int rowIndex,
            String validationRuleId, String title, String message, ErrorLevel level) {
        super(errorCode, level, pkValue);
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        setTitle(title);
        setMessage(message);
    }

    public int getDataEntityIndex() { return dataEntityIndex; }

    public int getRowIndex() { return rowIndex; }
}
