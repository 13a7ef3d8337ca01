// Stand-in for the host's BizDataEventArgs: a plug-in may hand in the data entity a new form starts with.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {
    private Object dataEntity;

    public BizDataEventArgs(Object source) {
        super(source);
    }

    public Object getDataEntity() { return dataEntity; }

    public void setDataEntity(Object dataEntity) { this.dataEntity = dataEntity; }
}
