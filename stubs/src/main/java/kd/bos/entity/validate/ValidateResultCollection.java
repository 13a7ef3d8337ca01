// Stand-in for the host's ValidateResultCollection: the results of all validators of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public void addValidateError(ValidateResult result) { validateErrors.add(result); }

    public int getErrorCount() {
        return validateErrors.stream().mapToInt(r -> r.getAllErrorInfo().size()).sum();
    }

    public boolean isSuccess() { return getErrorCount() == 0; }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        List<ValidationErrorInfo> all = new ArrayList<>();
        validateErrors.forEach(r -> all.addAll(r.getAllErrorInfo()));
        return all;
    }
}
