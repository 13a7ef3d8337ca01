// Stand-in for the host's ListShowParameter: a list (or F7 list) of an entity, with its filters.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private Object[] selectedRows;
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private ListFilterParameter treeFilterParameter = new ListFilterParameter();
    private boolean multiSelect;
    private boolean lookUp;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private long useOrgId;
    private List<Long> useOrgIds = new ArrayList<>();

    public String getBillFormId() { return billFormId; }

    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }

    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }

    public void setListFilterParameter(ListFilterParameter p) { this.listFilterParameter = p; }

    public ListFilterParameter getTreeFilterParameter() { return treeFilterParameter; }

    public void setTreeFilterParameter(ListFilterParameter p) { this.treeFilterParameter = p; }

    public Object[] getSelectedRows() { return selectedRows; }

    public void setSelectedRows(Object[] selectedRows) { this.selectedRows = selectedRows; }

    public boolean isMultiSelect() { return multiSelect; }

    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }

    public boolean isLookUp() { return lookUp; }

    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }

    /**
     * Both filter flags are stored, but nothing in this stub reads them; in the platform they
     * decide whether the list shows its filter and quick-filter panels.
     */
    public void setShowFilter(boolean showFilter) { this.showFilter = showFilter; }

    public void setShowQuickFilter(boolean showQuickFilter) { this.showQuickFilter = showQuickFilter; }

    public long getUseOrgId() { return useOrgId; }

    public void setUseOrgId(long useOrgId) { this.useOrgId = useOrgId; }

    public List<Long> getUseOrgIds() { return useOrgIds; }
}
