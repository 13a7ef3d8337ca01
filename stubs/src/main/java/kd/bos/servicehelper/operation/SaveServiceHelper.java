// Stand-in for the host's SaveServiceHelper: writes records into the stand-in's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import standin.Host;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            Host.get().store().save(o);
        }
        return dataEntities;
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        for (Object o : dataEntities) {
            Host.get().store().save((DynamicObject) o);
        }
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        Host.get().store().save(dataEntity);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityName, dataEntities, option);
    }
}
