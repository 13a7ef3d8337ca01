// Stand-in for the host's QueryServiceHelper: flat rows from the stand-in's store, named by the selected fields or
// their aliases.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.MemDataSet;
import standin.Query;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Query.rows(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Query.rows(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Query.rows(entityName, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.rows(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        return Host.get().store().find(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.objects(entityName, filters, null).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : Query.objects(entityName, filters, orderBy)) {
            if (top > 0 && pks.size() >= top) {
                break;
            }
            pks.add(o.getPkValue());
        }
        return pks;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return new MemDataSet(Query.rows(entityName, selectFields, filters, orderBy, -1));
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return new MemDataSet(Query.rows(entityName, selectFields, filters, orderBy, top));
    }
}
