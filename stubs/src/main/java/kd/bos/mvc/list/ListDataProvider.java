// Stand-in for the host's ListDataProvider: gives a list its rows (by default a query of the list's entity with its
// filters); plug-ins subclass it to change the rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Query;

public class ListDataProvider {
    private String entityId;
    private String fields = "id";
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    /** Sets what the list asks for (the list view calls it before getData). */
    public void setQuery(String entityId, String fields, List<QFilter> filters, String orderBy) {
        this.entityId = entityId;
        this.fields = fields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = Query.rows(entityId, fields, filters.toArray(new QFilter[0]), orderBy, -1);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = start; i < all.size() && page.size() < limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
