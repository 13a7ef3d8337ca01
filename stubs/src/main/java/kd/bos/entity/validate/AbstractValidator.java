// Stand-in for the host's AbstractValidator: checks the data entities of an operation and records messages.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private OperateOption option = OperateOption.create();
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() { return dataEntities; }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) { this.dataEntities = dataEntities; }

    public String getOperateKey() { return operateKey; }

    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }

    public OperateOption getOption() { return option; }

    public void setOption(OperateOption option) { this.option = option; }

    public ValidateResult getValidateResult() { return validateResult; }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateResult.addErrorInfo(new ValidationErrorInfo("", dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(),
                dataEntity.getRowIndex(), "", getClass().getSimpleName(), message, level));
    }
}
