// Stand-in for the host's DeleteServiceHelper: removes records from the stand-in's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Query;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : Query.objects(entityName, filters, null)) {
            n += Host.get().store().delete(entityName, o.getPkValue()) ? 1 : 0;
        }
        return n;
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            Host.get().store().delete(type.getName(), pk);
        }
    }
}
