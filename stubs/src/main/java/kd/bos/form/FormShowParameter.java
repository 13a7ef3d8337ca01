// Stand-in for the host's FormShowParameter: what a form is opened with (form id, status, custom params, callback).
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import standin.Host;

public class FormShowParameter implements Serializable {
    private String formId;
    private String pageId = Host.newPageId();
    private String parentPageId;
    private String parentFormId;
    private String appId;
    private String caption;
    private boolean showTitle = true;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId((String) map.get("formId"));
        p.customParams.putAll(map);
        return p;
    }

    public String getFormId() { return formId; }

    public void setFormId(String formId) { this.formId = formId; }

    public String getPageId() { return pageId; }

    public String getParentPageId() { return parentPageId; }

    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }

    public String getParentFormId() { return parentFormId; }

    public void setParentFormId(String parentFormId) { this.parentFormId = parentFormId; }

    public String getAppId() { return appId; }

    public void setAppId(String appId) { this.appId = appId; }

    public String getCaption() { return caption; }

    public void setCaption(String caption) { this.caption = caption; }

    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }

    public OperationStatus getStatus() { return status; }

    public void setStatus(OperationStatus status) { this.status = status; }

    public OpenStyle getOpenStyle() { return openStyle; }

    public CloseCallBack getCloseCallBack() { return closeCallBack; }

    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }

    public Map<String, Object> getCustomParams() { return customParams; }

    public void setCustomParams(Map<String, Object> params) { customParams.putAll(params); }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) { return (T) customParams.get(key); }

    public void setCustomParam(String key, Object value) { customParams.put(key, value); }
}
