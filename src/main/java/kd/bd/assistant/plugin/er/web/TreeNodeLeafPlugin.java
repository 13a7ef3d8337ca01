/*
 * After a successful submit, save or saveandnew, marks the saved record's parent as a non-leaf if
 * it is still flagged as a leaf. This keeps the parent's flag in line with it now having a child.
 */
package kd.bd.assistant.plugin.er.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TreeNodeLeafPlugin extends AbstractFormPlugin {
    private  static final String IS_LEAF = "isleaf";

    private static final String PARENT = "parent";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Operation keys are compared ignoring case.
        if( StringUtils.equalsIgnoreCase(operateKey, "submit") ||
            StringUtils.equalsIgnoreCase(operateKey, "save") ||
            StringUtils.equalsIgnoreCase("saveandnew", operateKey)){
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // Nothing changes when the operation failed validation.
            if (operationResult.getValidateResult().isSuccess()) {
                // 父节点原为叶子节点时改为非叶子节点
                DynamicObject parentTreeNode  = (DynamicObject) this.getModel().getValue(PARENT);
                // The check uses the parent as held in the model, so a parent already marked
                // non-leaf causes no write.
                if (parentTreeNode!=null && parentTreeNode.getBoolean(IS_LEAF)) {
                    // 重新加载父节点
                    String entityName = this.getView().getEntityId();
                    // The parent is reloaded from the form's own entity with only the isleaf
                    // field, and that copy is saved rather than the one referenced by the model.
                    parentTreeNode = BusinessDataServiceHelper.loadSingle( parentTreeNode.getPkValue(), entityName, IS_LEAF );
                    // Setting 0 stores false in the boolean flag.
                    parentTreeNode.set(IS_LEAF, 0);
                    SaveServiceHelper.save(new DynamicObject[] { parentTreeNode });
                }
            }
        }
    }

}
