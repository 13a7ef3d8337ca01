// Stand-in for the host's PackageDataEvent: one cell of a list row about to be shown; a plug-in may set its text.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private final int rowIndex;
    private Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData, int rowIndex, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.rowIndex = rowIndex;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() { return rowData; }

    public int getRowIndex() { return rowIndex; }

    public Object getFormatValue() { return formatValue; }

    public void setFormatValue(Object formatValue) { this.formatValue = formatValue; }
}
