/*
 * Rejects any tolerance rule record whose "entry" rows are missing or empty. It also reports each
 * entry row whose "subentry" range collection is empty. Every problem is attached to its record as
 * an error message, so one record can collect several messages and every record in the batch is
 * checked.
 */
package kd.bd.assistant.plugin.arap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description:容差规则校验器
 * @Title:ToleranceRulesValidator
 */
public class ToleranceRulesValidator extends AbstractValidator {

    /**
     * 执行校验
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject tolerance = data.getDataEntity();
            DynamicObjectCollection entrys = tolerance.getDynamicObjectCollection("entry");
            // A null collection and an empty one are treated alike. Once this error is recorded,
            // no row-level checks run for the record.
            if (entrys == null || entrys.size() == 0) {
                addErrorMessage(data, ResManager.loadKDString("容差规则不能为空。", "ToleranceRulesValidator_0", "bd-assistant-formplugin", new Object[0]));
            } else {
                for (DynamicObject entry : entrys) {
                    DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentry");
                    if (subEntrys == null || subEntrys.size() == 0) {
                        // The row's "seq" value fills the %s placeholder. A record with rows 1 and
                        // 3 lacking ranges gets two separate messages.
                        addErrorMessage(data, ResManager.loadKDString("容差规则第%s行的容差范围不允许为空。", "ToleranceRulesValidator_1",
                                "bd-assistant-formplugin", new Object[]{entry.getString("seq")}));
                    }
                }
            }
        }
    }

}
