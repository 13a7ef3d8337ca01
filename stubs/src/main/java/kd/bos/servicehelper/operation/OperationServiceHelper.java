// Stand-in for the host's OperationServiceHelper: runs an entity operation with its operation plug-ins and
// validators on the stand-in's store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Operations;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute(operationKey, entityNumber, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        DynamicObject[] data = Arrays.stream(pks).map(pk -> BusinessDataServiceHelper.loadSingle(pk, entityNumber))
                .filter(java.util.Objects::nonNull).toArray(DynamicObject[]::new);
        return Operations.execute(operationKey, entityNumber, data, option);
    }
}
