// Stand-in for the host's AbstractListPlugin: the base of list plug-ins, with the list events (empty here; the
// runner fires them) besides the form events.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;

public class AbstractListPlugin extends AbstractFormPlugin {
    public ListSelectedRowCollection getSelectedRows() { return ((IListView) getView()).getSelectedRows(); }

    public ControlFilters getControlFilters() { return ((IListView) getView()).getControlFilters(); }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void billClosedCallBack(BillClosedCallBackEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
    }

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }

    public void afterExportFile(ExportFileEvent e) {
    }
}
