// Stand-in for the host's AttachmentPanel: the attachments of the form's record in this panel, from the world's
// "attachments" section ([{"panel": KEY, "entityNum": FORMID, "billPkId": PK, "uid": UID, "name": NAME}]).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Host;
import standin.Values;

public class AttachmentPanel extends Control {
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getAttachmentData() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : Host.get().world().list("attachments")) {
            Map<String, Object> a = (Map<String, Object>) o;
            if (key.equals(a.get("panel")) && Values.eq(a.get("billPkId"), getModel().getDataEntity().getPkValue())) {
                list.add(a);
            }
        }
        return list;
    }

    public void remove(Map<String, Object> attachment) { log("attachment " + key + " remove: " + attachment.get("uid")); }
}
