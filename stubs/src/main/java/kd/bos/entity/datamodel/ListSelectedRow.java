// Stand-in for the host's ListSelectedRow: one selected row of a list (its pk, and entry pk where rows are entries).
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    private Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private String number;
    private String name;
    private long mainOrgId;
    private int rowKey;
    private Boolean selected;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, Boolean selected) {
        this.primaryKeyValue = primaryKeyValue;
        this.selected = selected;
    }

    public Object getPrimaryKeyValue() { return primaryKeyValue; }

    public Object getEntryPrimaryKeyValue() { return entryPrimaryKeyValue; }

    public void setEntryPrimaryKeyValue(Object v) { this.entryPrimaryKeyValue = v; }

    public String getNumber() { return number; }

    public void setNumber(String number) { this.number = number; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public long getMainOrgId() { return mainOrgId; }

    public void setMainOrgId(long mainOrgId) { this.mainOrgId = mainOrgId; }

    public int getRowKey() { return rowKey; }

    public void setRowKey(int rowKey) { this.rowKey = rowKey; }

    @Override
    public String toString() { return String.valueOf(primaryKeyValue); }
}
