// Stand-in for the host's EntityMetadataCache: entity types come from the world file the runner loaded; a table's
// id is the entity's "$tableid".
package kd.bos.entity;

import standin.Host;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Host.get().world().type(entityName);
    }

    /**
     * The tableKey argument is ignored in this stub, so every key gets the entity's own
     * "$tableid". The host's EntityMetadataCache gives the table of the entry that key names.
     */
    public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(String entityName, String tableKey) {
        return new kd.bos.entity.botp.runtime.TableDefine(Host.get().world().section("entities").getJSONObject(entityName).getLong("$tableid"));
    }
}
