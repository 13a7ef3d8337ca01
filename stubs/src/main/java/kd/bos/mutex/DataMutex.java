// Stand-in for the host's DataMutex: the network locks of records; a record is locked (being edited elsewhere)
// when the world's "locks" section lists it (see standin.Facts).
package kd.bos.mutex;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.Facts;

public class DataMutex implements AutoCloseable {
    public static DataMutex create() { return new DataMutex(); }

    /** The lock held on the record, or null when it is free. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        if (!Facts.locked(entityKey, dataObjId)) {
            return null;
        }
        Map<String, String> info = new LinkedHashMap<>();
        info.put("dataObjId", dataObjId);
        info.put("groupId", groupId);
        info.put("entityKey", entityKey);
        return info;
    }

    @Override
    public void close() throws IOException {
    }
}
