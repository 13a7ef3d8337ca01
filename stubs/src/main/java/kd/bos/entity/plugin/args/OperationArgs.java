// The data entities at one step of an operation (the common part of the stand-in's operation step args).
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class OperationArgs {
    private final String operationKey;
    private DynamicObject[] dataEntities;
    private boolean cancel;
    private String cancelMessage;

    protected OperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() { return operationKey; }

    public DynamicObject[] getDataEntities() { return dataEntities; }

    public void setDataEntities(DynamicObject[] dataEntities) { this.dataEntities = dataEntities; }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }

    public String getCancelMessage() { return cancelMessage; }

    public void setCancelMessage(String cancelMessage) { this.cancelMessage = cancelMessage; }
}
