// Stand-in for the host's EntityMetadataCache: entity types come from the world file the runner loaded.
package kd.bos.entity;

import standin.Host;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Host.get().world().type(entityName);
    }
}
