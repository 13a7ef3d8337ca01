// Stand-in for the host's BaseDataCustomControllerEvent: a base-data controller is asked for its filters.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent extends EventObject {
    private final BasedataControllerSourceEnum sourceEnum;
    private final ListShowParameter listShowParameter;
    private final List<QFilter> qfilters = new ArrayList<>();

    public BaseDataCustomControllerEvent(Object source, BasedataControllerSourceEnum sourceEnum, ListShowParameter listShowParameter) {
        super(source);
        this.sourceEnum = sourceEnum;
        this.listShowParameter = listShowParameter;
    }

    public BasedataControllerSourceEnum getSourceEnum() { return sourceEnum; }

    public ListShowParameter getListShowParameter() { return listShowParameter; }

    public List<QFilter> getQfilters() { return qfilters; }

    public void addQFilter(QFilter filter) { qfilters.add(filter); }
}
