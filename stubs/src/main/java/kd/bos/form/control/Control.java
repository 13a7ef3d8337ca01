// Stand-in for the host's Control: a control of an open form, found by key; listeners are kept by type so the
// runner can fire the user's actions at them.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final Map<Class<?>, List<Object>> listeners = new LinkedHashMap<>();

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    public IFormView getView() { return view; }

    public void setView(IFormView view) { this.view = view; }

    public IDataModel getModel() { return view.getModel(); }

    public void addClickListener(ClickListener listener) { listen(ClickListener.class, listener); }

    public void addItemClickListener(ItemClickListener listener) { listen(ItemClickListener.class, listener); }

    protected void listen(Class<?> type, Object listener) {
        List<Object> list = listeners.computeIfAbsent(type, k -> new ArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /** The listeners of a type added to this control (the runner fires user actions at them). */
    @SuppressWarnings("unchecked")
    public <T> List<T> listenersOf(Class<T> type) {
        return (List<T>) new ArrayList<>(listeners.getOrDefault(type, new ArrayList<>()));
    }

    protected void log(String line) { standin.Host.get().log(view, line); }
}
