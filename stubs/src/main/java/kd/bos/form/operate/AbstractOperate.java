// Stand-in for the host's AbstractOperate: an operation of a form (its key, entity and option).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private String operateKey;
    private String entityId;
    private String type;
    private OperateOption option = OperateOption.create();
    private IFormView view;

    public String getOperateKey() { return operateKey; }

    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }

    public String getEntityId() { return entityId; }

    public void setEntityId(String entityId) { this.entityId = entityId; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public OperateOption getOption() { return option; }

    public void setOption(OperateOption option) { this.option = option; }

    public IFormView getView() { return view; }

    public void setView(IFormView view) { this.view = view; }
}
