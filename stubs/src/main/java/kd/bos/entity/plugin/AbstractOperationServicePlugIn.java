// Stand-in for the host's AbstractOperationServicePlugIn: an operation plug-in, called at each step of the
// operation it is registered on.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    protected OperationResult operationResult;
    private OperateOption option = OperateOption.create();
    private String operationKey;

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public OperateOption getOption() { return option; }

    public void setOption(OperateOption option) { this.option = option; }

    public OperationResult getOperationResult() { return operationResult; }

    public void setOperationResult(OperationResult operationResult) { this.operationResult = operationResult; }

    public String getOperationKey() { return operationKey; }

    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
}
