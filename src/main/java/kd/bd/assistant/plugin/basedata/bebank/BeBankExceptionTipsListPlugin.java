/*
 * Hides the "tipscontainer" panel when either "flexpanelap2" or "closetip" is clicked, after click
 * listeners for both are registered.
 */
package kd.bd.assistant.plugin.basedata.bebank;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.list.plugin.AbstractListPlugin;

/**
*@description: 银行错误监控提示类
*
*/
public class BeBankExceptionTipsListPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addClickListeners("flexpanelap2", "closetip");
    }
    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Keys other than the two registered controls fall through without any action.
        switch (key){
            case "flexpanelap2":
            case "closetip":
                closeTips("tipscontainer");
                break;
        }
    }

    /**
    * 隐藏提示面板
    */
    public void closeTips(String panelName){
        // Passing FALSE hides the named panel in the current view.
        getView().setVisible(Boolean.FALSE, panelName);
    }
}
