// Stand-in for the host's ORM: new objects, counts and queries over the stand-in's store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Query;

public class ORM {
    public static ORM create() { return new ORM(); }

    public DynamicObject newDynamicObject(String entityName) { return BusinessDataServiceHelper.newDynamicObject(entityName); }

    public int count(String algoKey, String entityName, QFilter[] filters) { return Query.objects(entityName, filters, null).size(); }

    public long[] genLongIds(String entityName, int count) { return DB.genLongIds(entityName, count); }

    public DynamicObjectCollection query(String entityName, String fields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, fields, filters);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, fields, filters, orderBy);
    }
}
