// Stand-in for the host's FormMetadataCache: an entity declared in the world has a list form, whose F7 list form is
// the world's "forms" entry "f7list" (default bos_listf7); other entities have none.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

public class FormMetadataCache {
    public static FormConfig getListFormConfig(String entity) {
        if (!Host.get().world().has(entity)) {
            return null;
        }
        JSONObject form = Host.get().world().section("forms").getJSONObject(entity);
        return new FormConfig(form == null || form.getString("f7list") == null ? "bos_listf7" : form.getString("f7list"));
    }
}
