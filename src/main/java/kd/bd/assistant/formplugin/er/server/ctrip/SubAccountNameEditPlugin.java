/*
 * Handles the OK button of the sub-account rename dialog. It reads the entered subaccountname,
 * returns it to the parent page under the key "editValue" and then closes the dialog.
 */
package kd.bd.assistant.formplugin.er.server.ctrip;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 携程差旅用户子账户子账户名称修改窗口
 */

public class SubAccountNameEditPlugin  extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        //用addClickListeners方法添加界面按钮标识
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        IDataModel model = this.getModel();

        if(StringUtils.equals(key,"btnok")){
            // The parent's closedCallBack reads only the "editValue" entry of this map.
            Map<String, Object> returnParam = new HashMap(16);
            Object subaccountname = model.getValue("subaccountname");
            // A blank field is sent as an empty string, not null, so the parent's null check lets
            // it through and the name is cleared.
            if(subaccountname==null){
                returnParam.put("editValue", "");
            }else {
                returnParam.put("editValue", subaccountname.toString());
            }

            //回传数据
            this.getView().returnDataToParent(returnParam);
            this.getView().close();
        }

    }
}
