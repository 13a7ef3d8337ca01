// Stand-in for the host's AttachmentServiceHelper: attachments are the world's "attachments" section.
package kd.bos.servicehelper;

import java.util.Map;

import standin.Host;
import standin.Values;

public class AttachmentServiceHelper {
    /** Deletes the attachment of a record from the attachment store. */
    public static void remove(String formId, Object pkId, Object uid) {
        Host.get().world().list("attachments").removeIf(o -> formId.equals(((Map<?, ?>) o).get("entityNum"))
                && Values.eq(((Map<?, ?>) o).get("billPkId"), pkId) && String.valueOf(uid).equals(String.valueOf(((Map<?, ?>) o).get("uid"))));
    }
}
