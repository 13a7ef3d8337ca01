// Stand-in for the host's IDataModel: the data of an open form (header values, entries, current rows).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String name);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String name);

    Object getValue(String name, int row);

    Object getValue(String name, int row, int parentRow);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    void setValue(String name, Object value, int row, int parentRow);

    void setItemValueByID(String name, Object pk);

    void setItemValueByID(String name, Object pk, int row);

    void setItemValueByNumber(String name, String number);

    void setItemValueByNumber(String name, String number, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    DynamicObject getEntryRowEntity(String entryKey, int row, int parentRow);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject row);

    int insertEntryRow(String entryKey, int row);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    boolean isDataLoaded();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection entry);

    Object createNewData();

    Object createNewData(Object dataEntity);

    void load(Object pk);
}
