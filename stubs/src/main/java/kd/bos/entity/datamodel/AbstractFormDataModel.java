// Stand-in for the host's AbstractFormDataModel: the data model of an open form. setValue outside
// beginInit/endInit fires propertyChanged and marks the data changed when the value changes (a multi-language text as
// its locale rows); added and deleted rows fire their events.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.context.RequestContext;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;
import standin.Values;

public abstract class AbstractFormDataModel implements IBillModel {
    private final MainEntityType type;
    private DynamicObject data;
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final BiConsumer<String, Object> events;

    protected AbstractFormDataModel(MainEntityType type, BiConsumer<String, Object> events) {
        this.type = type;
        this.events = events;
        this.data = new DynamicObject(type);
    }

    public MainEntityType getDataEntityType() { return type; }

    public IDataEntityProperty getProperty(String name) { return type.findProperty(name); }

    public DynamicObject getDataEntity() { return data; }

    /**
     * The includeEntry flag is ignored in this stub, so both overloads return the same object. In
     * the platform, passing true is what makes the returned entity carry all of its entry rows.
     */
    public DynamicObject getDataEntity(boolean includeEntry) { return data; }

    public Object getPKValue() { return data.getPkValue(); }

    private EntryType entryType(String entryKey) {
        EntityType t = type.getAllEntities().get(entryKey);
        if (!(t instanceof EntryType)) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no entry " + entryKey);
        }
        return (EntryType) t;
    }

    private EntryProp entryProp(String entryKey) {
        return (EntryProp) ((EntityType) entryType(entryKey).getParent()).getProperty(entryKey);
    }

    private String ownerEntry(IDataEntityProperty p) {
        IDataEntityType owner = p.getParent();
        return owner instanceof EntryType ? owner.getName() : null;
    }

    private DynamicObject owner(IDataEntityProperty p, int row, int parentRow) {
        String entry = ownerEntry(p);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = entryRows(entry, parentRow);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    private DynamicObjectCollection entryRows(String entryKey, int parentRow) {
        IDataEntityType parent = entryType(entryKey).getParent();
        if (!(parent instanceof EntryType)) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRowObject = getEntryRowEntity(parent.getName(), parentRow < 0 ? getEntryCurrentRowIndex(parent.getName()) : parentRow);
        return parentRowObject == null ? new DynamicObjectCollection(entryType(entryKey), null)
                : parentRowObject.getDynamicObjectCollection(entryKey);
    }

    public Object getValue(String name) { return getValue(name, -1, -1); }

    public Object getValue(String name, int row) { return getValue(name, row, -1); }

    public Object getValue(String name, int row, int parentRow) {
        IDataEntityProperty p = type.findProperty(name);
        if (p == null) {
            return data.get(name);
        }
        DynamicObject o = owner(p, row, parentRow);
        return o == null ? null : o.get(p);
    }

    public void setValue(String name, Object value) { setValue(name, value, -1, -1); }

    public void setValue(String name, Object value, int row) { setValue(name, value, row, -1); }

    public void setValue(String name, Object value, int row, int parentRow) {
        IDataEntityProperty p = type.findProperty(name);
        if (p == null) {
            data.set(name, value);
            return;
        }
        DynamicObject o = owner(p, row, parentRow);
        if (o == null) {
            return;
        }
        Object old = o.get(p);
        o.set(p, value);
        Object now = o.get(p);
        if (Values.same(old, now)) {
            return;
        }
        if (initDepth == 0) {
            dataChanged = true;
            int r = ownerEntry(p) == null ? 0 : row < 0 ? getEntryCurrentRowIndex(ownerEntry(p)) : row;
            events.accept("propertyChanged", new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(o, r, changed(p, old), changed(p, now))}));
        }
    }

    /** A multi-language text changes as its locale rows: localeid and the text under the field's name. */
    private static Object changed(IDataEntityProperty p, Object v) {
        if (v == null || !(p instanceof TextProp) || !((TextProp) p).isLocalized()) {
            return v;
        }
        DynamicObjectType t = new DynamicObjectType(p.getName());
        t.registerProperty("localeid", String.class, null, false);
        t.registerProperty(p.getName(), String.class, null, false);
        LocaleDynamicObjectCollection rows = new LocaleDynamicObjectCollection(t, null);
        DynamicObject row = rows.addNew();
        row.set("localeid", RequestContext.get().getLang().toString());
        row.set(p.getName(), v.toString());
        return rows;
    }

    public void setItemValueByID(String name, Object pk) { setValue(name, pk); }

    public void setItemValueByID(String name, Object pk, int row) { setValue(name, pk, row); }

    public void setItemValueByNumber(String name, String number) { setItemValueByNumber(name, number, -1); }

    public void setItemValueByNumber(String name, String number, int row) {
        kd.bos.entity.property.BasedataProp p = (kd.bos.entity.property.BasedataProp) type.findProperty(name);
        DynamicObject found = QueryServiceHelper.queryOne(p.getBaseEntityId(), "id", new QFilter[] {new QFilter("number", "=", number)});
        setValue(name, found == null ? null : found.get("id"), row);
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) { return entryRows(entryKey, -1); }

    public int getEntryRowCount(String entryKey) { return getEntryEntity(entryKey).size(); }

    public DynamicObject getEntryRowEntity(String entryKey, int row) { return getEntryRowEntity(entryKey, row, -1); }

    public DynamicObject getEntryRowEntity(String entryKey, int row, int parentRow) {
        DynamicObjectCollection rows = entryRows(entryKey, parentRow);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        int r = currentRows.getOrDefault(entryKey, 0);
        return size == 0 ? -1 : Math.min(r, size - 1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) { currentRows.put(entryKey, row); }

    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, new DynamicObject(entryType(entryKey)));
    }

    public int createNewEntryRow(String entryKey, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(row);
        int index = rows.size() - 1;
        rowsAdded(entryKey, new int[] {index});
        return index;
    }

    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = Math.max(0, Math.min(row, rows.size()));
        rows.add(index, new DynamicObject(entryType(entryKey)));
        rowsAdded(entryKey, new int[] {index});
        return index;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.add(new DynamicObject(entryType(entryKey)));
            indexes[i] = rows.size() - 1;
        }
        rowsAdded(entryKey, indexes);
        return indexes;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[setter.getCount()];
        for (int i = 0; i < setter.getCount(); i++) {
            DynamicObject row = new DynamicObject(entryType(entryKey));
            setter.getRow(i).forEach(row::set);
            rows.add(row);
            indexes[i] = rows.size() - 1;
        }
        rowsAdded(entryKey, indexes);
        return indexes;
    }

    private void rowsAdded(String entryKey, int[] indexes) {
        dataChanged = true;
        numberRows(getEntryEntity(entryKey));
        if (indexes.length == 0) {
            return;
        }
        currentRows.put(entryKey, indexes[indexes.length - 1]);
        if (initDepth == 0) {
            DynamicObjectCollection rows = getEntryEntity(entryKey);
            RowDataEntity[] added = Arrays.stream(indexes).mapToObj(i -> new RowDataEntity(i, rows.get(i))).toArray(RowDataEntity[]::new);
            events.accept("afterAddRow", new AfterAddRowEventArgs(entryProp(entryKey), added));
        }
    }

    /** Rows are numbered (seq from 1) as they stand, when made and after a delete. */
    private static void numberRows(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    public void deleteEntryRow(String entryKey, int row) { deleteEntryRows(entryKey, new int[] {row}); }

    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        List<Integer> removed = new ArrayList<>();
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
                removed.add(sorted[i]);
            }
        }
        dataChanged = true;
        numberRows(rows);
        if (initDepth == 0 && !removed.isEmpty()) {
            events.accept("afterDeleteRow", new AfterDeleteRowEventArgs(entryProp(entryKey)));
        }
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    public void beginInit() { initDepth++; }

    public void endInit() { initDepth = Math.max(0, initDepth - 1); }

    public boolean isDataLoaded() { return data.getDataEntityState().getFromDatabase(); }

    public boolean getDataChanged() { return dataChanged; }

    public void setDataChanged(boolean changed) { this.dataChanged = changed; }

    /**
     * This is an empty body in this stub, so nothing is kept between requests. In the platform,
     * this call writes the model's current data into the form's page cache.
     */
    public void updateCache() {
    }

    /**
     * This is also an empty body in this stub, so the given rows are not cached. In the platform,
     * this call writes that entry's rows into the page cache.
     */
    public void updateEntryCache(DynamicObjectCollection entry) {
    }

    public Object createNewData() {
        return createNewData(Host.get().world().newObject(type));
    }

    public Object createNewData(Object dataEntity) {
        data = (DynamicObject) dataEntity;
        currentRows.clear();
        dataChanged = false;
        return data;
    }

    public void load(Object pk) {
        DynamicObject loaded = Host.get().store().find(type.getName(), pk);
        if (loaded == null) {
            throw new IllegalArgumentException("no " + type.getName() + " record with id " + pk);
        }
        data = loaded;
        currentRows.clear();
        dataChanged = false;
    }
}
