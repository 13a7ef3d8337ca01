// Stand-in for the host's BillList: the grid of a list; refreshing it reloads the list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private String orderBy;
    private QFilter filter;
    private final EntryState entryState = new EntryState();

    private ListView list() { return (ListView) view; }

    public String getBillFormId() { return list().getBillFormId(); }

    public void refresh() { list().refresh(); }

    public void refreshData() { list().refresh(); }

    public String getOrderBy() { return orderBy; }

    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }

    public QFilter getFilter() { return filter; }

    public void setFilter(QFilter filter) { this.filter = filter; }

    public ListSelectedRowCollection getSelectedRows() { return list().getSelectedRows(); }

    public ListSelectedRow getCurrentSelectedRowInfo() { return list().getCurrentSelectedRowInfo(); }

    public ListSelectedRowCollection getCurrentListAllRowCollection() { return list().allRows(); }

    public void clearSelection() { list().clearSelection(); }

    /** The list's model: its filter parameter holds the filters the rows were loaded with. */
    public ListModel getListModel() {
        ListFilterParameter p = new ListFilterParameter();
        p.setQFilters(list().getLoadedFilters());
        return new ListModel(p);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) { listen(HyperLinkClickListener.class, listener); }

    public void setCellFieldValue(String field, int row, Object value) {
        // Only logs here; the host writes the value into the grid cell.
        log("cell " + field + " [row " + row + "] = " + standin.Values.format(value));
    }

    public EntryState getEntryState() { return entryState; }

    /** The paging and focus state of the grid (no row has the focus in a list the runner shows). */
    public static class EntryState {
        /**
         * The index is dropped here; the host's grid turns to that page.
         */
        public void setCurrentPageIndex(int index) {
        }

        public int getFocusRow() { return -1; }
    }
}
