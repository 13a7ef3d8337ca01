// Stand-in for the host's DynamicObjectCollection: the rows of an entry (or any list of DynamicObjects).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType itemType;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, Collection<DynamicObject> rows) {
        this(itemType, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() { return itemType; }

    public Object getParent() { return parent; }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        super.add(index, row);
    }
}
