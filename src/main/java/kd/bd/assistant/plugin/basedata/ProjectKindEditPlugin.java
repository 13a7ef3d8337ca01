/*
 * Carries a project category's parent over a "new" operation by way of the page cache.
 * beforeDoOperation reads the current record's parent and stores its id under a single cache key,
 * but only for the "new" key. afterDoOperation takes that id back out, removes the key and writes
 * the id into the parent field, so a child category added from an existing one starts with that
 * parent. Both methods must run for the same operation, in that order, for the value to pass
 * across.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * 项目分类编辑态，添加子分类是自动赋值父分类
 */
public class ProjectKindEditPlugin extends AbstractBasePlugIn {
    public static final String FIELD_ID = "id";
    public static final String FIELD_PARENT = "parent";
    public static final String FIELD_NUMBER = "number";
    public static final String FIELD_NAME = "name";
    private static final String OPERATE_NEW = "new";
    private static final String OPERATE_SAVE = "save";
    private static final String OPERATE_UNAUDIT = "unaudit";
    /**
     * This page-cache key is the only state the two operation hooks share.
     */
    private static final String KEY_PROPARENTID = "projectkind_parentid";

    /**
     * 新增时，在项目分类树下增加子节点。将父级ID封装到pageCache中
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        e.getListSelectedData();
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        if (!OPERATE_NEW.equals(operateKey)) {
            return;
        }
        // When there is no parent, nothing is cached, and afterDoOperation then finds no value and
        // leaves the parent field alone.
        DynamicObject parentDO = (DynamicObject) getModel().getValue(FIELD_PARENT);
        if (parentDO != null) {
            getPageCache().put(KEY_PROPARENTID, parentDO.getString(FIELD_ID));
        }
    }

    /**
     * 新增时，在项目分类树下增加子节点。将父级ID赋值到父级
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (!OPERATE_NEW.equals(operateKey)) {
            return;
        }
        String parentID = getPageCache().get(KEY_PROPARENTID);
        // The key is removed before the value is checked, so a later "new" without a parent cannot
        // pick up an old id.
        getPageCache().remove(KEY_PROPARENTID);
        if (parentID == null || "".equals(parentID)) {
            return;
        }
        // The parent field is set from the id string alone, and updateView is needed so the field
        // on screen shows the new value.
        getModel().setValue(FIELD_PARENT, parentID);
        getView().updateView(FIELD_PARENT);
    }
}
