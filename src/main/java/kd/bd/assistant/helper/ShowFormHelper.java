package kd.bd.assistant.helper;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Shows forms from the project's plug-ins.
 */
public class ShowFormHelper {
    /** Shows one base-data record in its form, read only. */
    public static void viewBaseForm(IFormView view, String formId, ShowType showType, Object pk) {
        // The caller picks how it opens; the status is always view.
        BaseShowParameter showPara = new BaseShowParameter();
        showPara.setFormId(formId);
        showPara.setPkId(pk);
        showPara.setStatus(OperationStatus.VIEW);
        showPara.getOpenStyle().setShowType(showType);
        view.showForm(showPara);
    }
}
