// Stand-in for the host's DataEntityBase: what every data entity offers.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase {
    public abstract IDataEntityType getDataEntityType();

    public abstract Object getPkValue();

    public abstract DataEntityState getDataEntityState();
}
