// Stand-in for the host's ExtendedDataEntity: a data entity handed to a validator, with its index.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() { return dataEntity; }

    public int getDataEntityIndex() { return dataEntityIndex; }

    public int getRowIndex() { return rowIndex; }

    public Object getBillPkId() { return dataEntity.getPkValue(); }

    public Object getValue(String name) { return dataEntity.get(name); }
}
