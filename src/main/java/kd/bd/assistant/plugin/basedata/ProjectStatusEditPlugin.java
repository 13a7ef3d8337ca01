/*
 * After a successful "save" operation, shows a success notification on the view that opened this
 * project-status form; every other operation key is ignored.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;

/**
 * 项目状态编辑态插件
 */
public class ProjectStatusEditPlugin extends AbstractBasePlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save":
                // The notification is raised on the parent view, which is expected to stay open
                // after this edit form has saved, and the second argument is passed through to
                // showSuccessNotification.
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "ProjectStatusEditPlugin_0", "bd-assistant-formplugin", new Object[0]), 2000);
                break;
        }
    }
}
