// Stand-in for the host's BaseDataRefrenceHelper: a record is referenced when a stored record of any world entity
// holds it in a base-data field (header, entry or multi-base-data).
package kd.bos.servicehelper.basedata;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import standin.Refs;

public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(String entity, Object pk) { return Refs.referrer(entity, pk, List.of()) != null; }

    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entity, Object[] pks, List<String> ignoreRefEntityIds,
            Object option1, Object option2) {
        Map<Object, BaseDataCheckRefrenceResult> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            String key = Refs.referrer(entity, pk, ignoreRefEntityIds == null ? List.of() : ignoreRefEntityIds);
            if (key != null) {
                map.put(pk, new BaseDataCheckRefrenceResult(key));
            }
        }
        return map;
    }
}
