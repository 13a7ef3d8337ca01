// The host's check, on saving a record, that no other record of its entity has its number; a script adds it to an
// entity's save with "opplugin ENTITY save standin.UniqueNumberValidator".
package standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UniqueNumberValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity d : getDataEntities()) {
            DynamicObject o = d.getDataEntity();
            if (QueryServiceHelper.exists(o.getDataEntityType().getName(), new QFilter[] {
                    new QFilter("number", "=", o.getString("number")), new QFilter("id", "!=", o.getPkValue())})) {
                addErrorMessage(d, "编码已存在。");
            }
        }
    }
}
