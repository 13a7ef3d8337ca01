// Stand-in for the host's form view: an open form with its plug-ins, model and controls. It fires the form's
// events at the plug-ins and writes what the user would see to the runner's log.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import standin.Controls;
import standin.Events;
import standin.FormModel;
import standin.Host;
import standin.Operations;
import standin.Values;

public class FormView implements IFormView {
    protected final FormShowParameter param;
    protected final String entityId;
    protected final FormView parentView;
    protected final List<Object> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new HashMap<>();
    protected AbstractFormDataModel model;
    protected Object returnData;
    protected boolean closed;
    private OperateOption lastOption;
    private boolean byUser;

    public FormView(FormShowParameter param, String entityId, FormView parentView) {
        this(param, entityId, entityId, parentView);
    }

    /** A view whose operations run on entityId and whose model holds modelEntityId (a list's own form fields). */
    public FormView(FormShowParameter param, String entityId, String modelEntityId, FormView parentView) {
        this.param = param;
        this.entityId = entityId;
        this.parentView = parentView;
        MainEntityType type = Host.get().world().has(modelEntityId) ? Host.get().world().type(modelEntityId) : emptyType(modelEntityId);
        this.model = new FormModel(type, this::fire);
    }

    private static MainEntityType emptyType(String name) {
        MainEntityType t = new MainEntityType(name);
        kd.bos.entity.property.LongProp id = new kd.bos.entity.property.LongProp();
        id.setName("id");
        t.addProperty(id);
        return t;
    }

    public void addPlugin(Object plugin) {
        if (plugin instanceof IFormPlugin) {
            ((IFormPlugin) plugin).setView(this);
        }
        plugins.add(plugin);
    }

    public List<Object> getPlugIns() { return plugins; }

    public void fire(String event, Object arg) { Events.fire(plugins, event, arg); }

    protected void log(String line) { Host.get().log(this, line); }

    /** Opens the form: the events a form fires from its plug-ins' start to its data being shown. */
    public void open() {
        fire("preOpenForm", new kd.bos.form.events.PreOpenFormEventArgs(param));
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(param);
        fire("loadCustomControlMetas", metas);
        if (!metas.getItems().isEmpty()) {
            log("controlMetas: " + Values.format(metas.getItems()));
        }
        fire("initialize", null);
        fire("registerListener", new EventObject(this));
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (pk == null || param.getStatus() == OperationStatus.ADDNEW) {
            newData();
        } else {
            model.load(pk);
            fire("afterLoadData", new EventObject(model));
            bind();
        }
    }

    protected void newData() {
        BizDataEventArgs e = new BizDataEventArgs(model);
        fire("createNewData", e);
        model.createNewData(e.getDataEntity() != null ? e.getDataEntity() : Host.get().world().newObject(model.getDataEntityType()));
        Object treeParent = param.getCustomParam("tree_parent_id");
        if (treeParent instanceof Map) {
            // a new record opened from a tree list under a node starts with that node in the given field
            model.beginInit();
            model.setValue(String.valueOf(((Map<?, ?>) treeParent).get("key")), ((Map<?, ?>) treeParent).get("value"));
            model.endInit();
        }
        fire("afterCreateNewData", new EventObject(model));
        bind();
    }

    protected void bind() {
        fire("beforeBindData", new EventObject(this));
        fire("afterBindData", new EventObject(this));
    }

    // ---- IFormView

    public FormShowParameter getFormShowParameter() { return param; }

    public String getPageId() { return param.getPageId(); }

    public String getEntityId() { return entityId; }

    public String getFormId() { return param.getFormId(); }

    public IDataModel getModel() { return model; }

    public IPageCache getPageCache() { return new PageCache(getPageId()); }

    public IFormView getParentView() { return parentView; }

    public IFormView getView(String pageId) { return Host.get().view(pageId); }

    public IFormView getViewNoPlugin(String pageId) { return Host.get().view(pageId); }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        if (type == FormViewPluginProxy.class) {
            return (T) new FormViewPluginProxy(plugins);
        }
        if (type.isInstance(model)) {
            return (T) model;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key.toLowerCase(java.util.Locale.ROOT), k -> Controls.create(this, k));
    }

    public void setEnable(Boolean enable, String... keys) { log("enable " + enable + ": " + String.join(",", keys)); }

    public void setEnable(Boolean enable, int row, String... keys) {
        log("enable " + enable + ": " + String.join(",", keys) + " [row " + row + "]");
    }

    public void setVisible(Boolean visible, String... keys) { log("visible " + visible + ": " + String.join(",", keys)); }

    public void updateView() { log("updateView"); }

    public void updateView(String key) { log("updateView: " + key); }

    public void updateView(String key, int row) { log("updateView: " + key + " [row " + row + "]"); }

    public void updateControlMetadata(String key, Map<String, Object> meta) { log("updateControlMetadata: " + key + " " + Values.format(meta)); }

    public OperationResult invokeOperation(String operateKey) { return invokeOperation(operateKey, OperateOption.create()); }

    public OperationResult invokeOperation(String operateKey, OperateOption option) { return doOperation(operateKey, option); }

    public void showTipNotification(String msg) { log("tip: " + msg); }

    /**
     * The delay is ignored in this stub; the platform keeps the tip on screen for that delay.
     */
    public void showTipNotification(String msg, int delay) { log("tip: " + msg); }

    public void showErrorNotification(String msg) { log("error: " + msg); }

    public void showSuccessNotification(String msg) { log("success: " + msg); }

    /**
     * As with tips, the delay is ignored in this stub; the platform uses it to decide how long the
     * success notice stays on screen.
     */
    public void showSuccessNotification(String msg, int delay) { log("success: " + msg); }

    public void showMessage(String msg) { log("message: " + msg); }

    public void showMessage(String msg, String detail, MessageTypes type) { log("message: " + msg + detail(detail)); }

    public void showMessage(String msg, MessageTypes type, ConfirmCallBackListener listener) {
        showMessage(msg, null, type, MessageBoxOptions.OK, listener);
    }

    public void showMessage(String msg, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener) {
        log("message: " + msg + detail(detail) + callback(listener));
        Host.get().awaitConfirm(this, listener);
    }

    public void showErrMessage(String msg, String detail) { log("error message: " + msg + detail(detail)); }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener, null);
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, type, listener, null);
    }

    /**
     * The options, confirm type and button captions are never used in this stub, whereas the
     * platform builds the dialog's buttons and their captions from them.
     */
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions) {
        log("confirm: " + msg + detail(detail) + callback(listener));
        Host.get().awaitConfirm(this, listener);
    }

    private static String detail(String detail) { return detail == null || detail.isEmpty() ? "" : " | " + detail; }

    private static String callback(ConfirmCallBackListener l) { return l == null ? "" : " [callback " + l.getCallBackId() + "]"; }

    public void showForm(FormShowParameter p) {
        p.setParentPageId(getPageId());
        p.setParentFormId(param.getFormId());
        StringBuilder s = new StringBuilder("showForm: " + p.getFormId());
        if (p instanceof ListShowParameter) {
            s.append(" bill=").append(((ListShowParameter) p).getBillFormId());
            kd.bos.list.ListFilterParameter lf = ((ListShowParameter) p).getListFilterParameter();
            if (lf != null && !lf.getQFilters().isEmpty()) {
                s.append(" filter=").append(lf.getQFilters());
            }
            if (lf != null && lf.getFilter() != null) {
                s.append(" filter=").append(lf.getFilter());
            }
            if (((ListShowParameter) p).getSelectedRows() != null) {
                s.append(" selected=").append(Values.format(java.util.List.of(((ListShowParameter) p).getSelectedRows())));
            }
        }
        s.append(" status=").append(p.getStatus());
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
            s.append(" pk=").append(((BillShowParameter) p).getPkId());
        }
        if (p.getCaption() != null) {
            s.append(" caption=").append(p.getCaption());
        }
        s.append(" show=").append(p.getOpenStyle().getShowType());
        if (p.getOpenStyle().getTargetKey() != null) {
            s.append(" target=").append(p.getOpenStyle().getTargetKey());
        }
        if (!p.getCustomParams().isEmpty()) {
            s.append(" params=").append(Values.format(p.getCustomParams()));
        }
        if (p.getCloseCallBack() != null) {
            s.append(" callback=").append(p.getCloseCallBack().getActionId());
        }
        log(s.toString());
        Host.get().shown(this, p);
    }

    public void returnDataToParent(Object data) {
        returnData = data;
        log("returnData: " + Values.format(data));
    }

    /** The user closes the form: the platform checks for unsaved changes unless a plug-in turned that off. */
    public void closeByUser() {
        byUser = true;
        close();
    }

    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire("beforeClosed", e);
        if (e.isCancel()) {
            log("cancel: close");
            return;
        }
        if (byUser && e.isCheckDataChange() && model.getDataChanged()) {
            log("unsaved changes on close");
        }
        log("close");
        closed = true;
        Host.get().closed(this);
        CloseCallBack cb = param.getCloseCallBack();
        if (parentView != null && cb != null) {
            parentView.closedCallBack(cb, returnData);
        }
        if (parentView != null && Host.get().isBillShownFromList(param)) {
            parentView.fire("billClosedCallBack", new kd.bos.list.events.BillClosedCallBackEvent(this, returnData));
        }
    }

    /** A form this one showed with the callback closed and returned data. */
    public void closedCallBack(CloseCallBack cb, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), data);
        Object target = cb.getPlugin();
        if (target != null && plugins.contains(target)) {
            Events.call(target, "closedCallBack", e);
        } else {
            for (Object p : plugins) {
                if (target == null || p.getClass().getName().equals(target) || p.getClass() == target.getClass()) {
                    Events.call(p, "closedCallBack", e);
                }
            }
        }
    }

    /** The option of the last operation done on this form (the runner prints its variables). */
    public OperateOption lastOption() { return lastOption; }

    /** Whether a plug-in hears toolbar item clicks: it added itself as item click listener of a control. */
    public boolean receivesItemClicks(Object plugin) {
        return controls.values().stream().anyMatch(c -> c.listenersOf(kd.bos.form.control.events.ItemClickListener.class).contains(plugin));
    }

    public void openUrl(String url) { log("openUrl: " + url); }

    public void activate() { log("activate: " + getFormId()); }

    /**
     * Does nothing in this stub; the platform sends the given view's pending client actions to the
     * browser.
     */
    public void sendFormAction(IFormView view) {
    }

    // ---- operations

    protected ListSelectedRowCollection selectedRows() { return new ListSelectedRowCollection(); }

    protected FormOperate operate(String type) {
        switch (type) {
            case "save":
                return new Save();
            case "donothing":
                return new Donothing();
            case "new":
                return new New();
            case "refresh":
                return new Refresh();
            case "close":
                return new FormOperate();
            default:
                return new DefaultEntityOperate();
        }
    }

    /** An operation of the form: beforeDoOperation (which may cancel it), the operation, afterDoOperation. */
    public OperationResult doOperation(String key, OperateOption option) {
        String type = Operations.type(entityId, key);
        FormOperate op = operate(type);
        op.setOperateKey(key);
        op.setEntityId(entityId);
        op.setType(type);
        op.setOption(option == null ? OperateOption.create() : option);
        lastOption = op.getOption();
        op.setView(this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows());
        fire("beforeDoOperation", before);
        if (before.isCancel()) {
            log("cancel: " + key);
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            return r;
        }
        OperationResult r = perform(type, key, op.getOption());
        log("op " + key + ": " + (r.isSuccess() ? "success" : "failed: " + Operations.describe(r)));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, r);
        fire("afterDoOperation", after);
        if (r.isSuccess() && key.endsWith("andnew") && !closed) {
            param.setStatus(OperationStatus.ADDNEW);
            newData();
        }
        return r;
    }

    protected OperationResult perform(String type, String key, OperateOption option) {
        OperationResult r = new OperationResult();
        if (type.startsWith("newentry ")) {
            String entry = type.substring("newentry ".length());
            kd.bos.dataentity.metadata.IDataEntityType owner = model.getDataEntityType().getAllEntities().get(entry).getParent();
            if (!(owner instanceof kd.bos.entity.EntryType) || model.getEntryCurrentRowIndex(owner.getName()) >= 0) {
                model.createNewEntryRow(entry);
            }
            return r;
        }
        if (type.startsWith("deleteentry ")) {
            String entry = type.substring("deleteentry ".length());
            model.deleteEntryRow(entry, model.getEntryCurrentRowIndex(entry));
            return r;
        }
        switch (type) {
            case "new":
                param.setStatus(OperationStatus.ADDNEW);
                newData();
                return r;
            case "refresh":
                Object pk = model.getDataEntity().getPkValue();
                if (pk != null && Host.get().store().find(entityId, pk) != null) {
                    model.load(pk);
                    fire("afterLoadData", new EventObject(model));
                    bind();
                }
                return r;
            case "close":
                close();
                return r;
            case "copy":
                DynamicObject copy = Host.get().world().newObject(model.getDataEntityType());
                model.getDataEntity().values().forEach((k, v) -> {
                    if (!k.equals("id") && !(v instanceof java.util.Collection)) {
                        copy.values().put(k, v);
                    } else if (model.getDataEntityType().getProperty(k) instanceof kd.bos.entity.property.EntryProp) {
                        for (DynamicObject row : (java.util.Collection<DynamicObject>) v) {
                            DynamicObject rowCopy = copy.getDynamicObjectCollection(k).addNew();
                            row.values().forEach((rk, rv) -> {
                                if (!rk.equals("id")) {
                                    rowCopy.values().put(rk, rv);
                                }
                            });
                        }
                    }
                });
                param.setStatus(OperationStatus.ADDNEW);
                model.createNewData(copy);
                fire("afterCopyData", new EventObject(model));
                bind();
                return r;
            default:
                r = Operations.execute(key, entityId, new DynamicObject[] {model.getDataEntity(true)}, option);
                if (r.isSuccess() && !type.equals("donothing") && !type.equals("delete")) {
                    param.setStatus(OperationStatus.EDIT);
                    if (param instanceof BillShowParameter) {
                        ((BillShowParameter) param).setPkId(model.getDataEntity().getPkValue());
                    }
                    model.setDataChanged(false);
                }
                return r;
        }
    }
}
