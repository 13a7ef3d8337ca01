// Stand-in for the host's ProductSettingServiceHelper: the black-listed features of each app come from the world's
// "blackfeatures" section ({"APP": ["FEATURE", ...]}).
package kd.bos.servicehelper.productsetting;

import com.alibaba.fastjson.JSONArray;

import standin.Host;

public class ProductSettingServiceHelper {
    public static boolean hasBlackFeature(String app, String feature) {
        JSONArray features = Host.get().world().section("blackfeatures").getJSONArray(app);
        return features != null && features.contains(feature);
    }
}
