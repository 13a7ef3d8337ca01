// Stand-in for the host's ValidateResult: the messages one validator raised.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {
    private final List<ValidationErrorInfo> allErrorInfo = new ArrayList<>();

    public List<ValidationErrorInfo> getAllErrorInfo() { return allErrorInfo; }

    public void addErrorInfo(ValidationErrorInfo info) { allErrorInfo.add(info); }

    public boolean isSuccess() { return allErrorInfo.isEmpty(); }
}
