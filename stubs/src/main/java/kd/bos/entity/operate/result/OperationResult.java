// Stand-in for the host's OperationResult: whether an operation succeeded, on which pks, with which messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();
    private boolean showMessage = true;

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public List<Object> getSuccessPkIds() { return successPkIds; }

    public List<OperateErrorInfo> getAllErrorInfo() { return allErrorInfo; }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
        success = false;
    }

    public ValidateResultCollection getValidateResult() { return validateResult; }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(validateResult.getAllErrorInfo());
        all.addAll(allErrorInfo);
        return all;
    }
}
