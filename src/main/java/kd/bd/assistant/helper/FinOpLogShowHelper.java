package kd.bd.assistant.helper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * Opens the operation log of a business object (the form of FinOrgOpLogFormPlugin): the log rows of the entity,
 * limited to one record by its number when one is given.
 */
public class FinOpLogShowHelper {
    public static final String FORM_OPLOG = "bd_finoplog";

    /**
     * Opens modally. Without a number, the log of the whole entity is shown. The caller shows the
     * returned parameter.
     */
    public static FormShowParameter create(String entityNumber, Object number) {
        FormShowParameter showPara = new FormShowParameter();
        showPara.setFormId(FORM_OPLOG);
        showPara.getOpenStyle().setShowType(ShowType.Modal);
        showPara.setCustomParam("biz_obj", entityNumber);
        if (number != null) {
            showPara.setCustomParam("number", number);
        }
        return showPara;
    }
}
