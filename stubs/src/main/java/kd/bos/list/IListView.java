// Stand-in for the host's IListView: an open list as the plug-ins see it.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRow getCurrentSelectedRowInfo();

    ControlFilters getControlFilters();

    ITreeListView getTreeListView();

    void refresh();

    void clearSelection();
}
