// Stand-in for the host's IFormView: an open form as the plug-ins see it. What it shows goes to the runner's log.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T> T getService(Class<T> type);

    <T> T getControl(String key);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> meta);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int delay);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, int delay);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showMessage(String msg, MessageTypes type, ConfirmCallBackListener listener);

    void showMessage(String msg, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showErrMessage(String msg, String detail);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void openUrl(String url);

    void activate();

    void sendFormAction(IFormView view);
}
