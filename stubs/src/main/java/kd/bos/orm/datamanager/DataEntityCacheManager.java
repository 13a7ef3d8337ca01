// Stand-in for the host's DataEntityCacheManager: the stand-in keeps no data cache, so an eviction is only recorded.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;
import standin.Host;
import standin.Values;

public class DataEntityCacheManager {
    private final IDataEntityType type;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type;
    }

    public void removeByPrimaryKey(Object... pks) { Host.get().log("cache remove: " + type.getName() + " " + Values.format(pks)); }
}
