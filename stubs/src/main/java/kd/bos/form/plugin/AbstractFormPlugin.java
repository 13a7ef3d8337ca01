// Stand-in for the host's AbstractFormPlugin: the base of form plug-ins, with the form and model events (empty
// here; the runner fires them) and the helpers plug-ins call.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener, IConfirmCallBack {
    private IFormView view;

    public void setView(IFormView view) { this.view = view; }

    public IFormView getView() { return view; }

    public IDataModel getModel() { return view.getModel(); }

    public IPageCache getPageCache() { return view.getPageCache(); }

    public <T> T getControl(String key) { return view.getControl(key); }

    public String getPluginName() { return getClass().getName(); }

    public void addClickListeners(String... keys) {
        for (String k : keys) {
            Control c = getControl(k);
            c.addClickListener(this);
        }
    }

    public void addItemClickListeners(String... keys) {
        for (String k : keys) {
            Control c = getControl(k);
            c.addItemClickListener(this);
        }
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void initialize() {
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    public void registerListener(EventObject e) {
    }

    public void createNewData(BizDataEventArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void afterCopyData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void beforeClick(BeforeClickEvent e) {
    }

    public void click(EventObject e) {
    }

    public void beforeItemClick(BeforeItemClickEvent e) {
    }

    public void itemClick(ItemClickEvent e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void clientCallBack(ClientCallBackEvent e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
    }

    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
    }
}
