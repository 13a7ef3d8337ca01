// Stand-in for the host's list view: a list (or tree list) of an entity with its plug-ins. It fires the list's
// events, loads its rows through the filters the plug-ins build, and writes the filter and rows to the log.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.BooleanColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Events;
import standin.Host;
import standin.Operations;
import standin.Values;

/**
 * Drives a list, or a tree list, of one entity through its plug-ins by firing their events in a
 * fixed order: preOpenForm, initialize and registerListener, then the tree events when it is a
 * tree list. Binding applies the common filter defaults and, for a tree, loads the root's children
 * and the current node's filter before rows load. Each load merges the show-parameter, control,
 * node and grid filters, passes them through setFilter and the controller filters, queries rows
 * through a possibly plug-in-supplied data provider, and fires packageData for each cell while
 * logging the filter and rows. Node clicks rebuild the node filter and reload, while operations
 * either open a record form or run on the selected rows loaded by pk.
 */
public class ListView extends FormView implements IListView {
    private final boolean tree;
    private final JSONObject config;
    private final TreeListModel treeModel;
    private final TreeListView treeListView = new TreeListView();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final ControlFilters controlFilters = new ControlFilters();
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private List<QFilter> nodeFilters = new ArrayList<>();
    private final java.util.Set<String> refreshing = new java.util.HashSet<>();
    private DynamicObjectCollection rows;
    private final List<QFilter> loadedFilters = new ArrayList<>();

    public ListView(ListShowParameter param, FormView parentView, boolean tree) {
        super(param, param.getBillFormId(), param.getFormId(), parentView);
        this.tree = tree;
        JSONObject forms = Host.get().world().section("forms");
        JSONObject c = forms.getJSONObject(param.getBillFormId());
        this.config = c == null ? new JSONObject() : c;
        JSONObject t = config.getJSONObject("tree");
        TreeNode root = new TreeNode("", t == null || t.getString("root") == null ? "0" : t.getString("root"),
                t == null || t.getString("rootText") == null ? "全部" : t.getString("rootText"));
        root.setIsOpened(true);
        this.treeModel = new TreeListModel(this, root);
        treeModel.setTreeFilter(new ArrayList<>(param.getTreeFilterParameter().getQFilters()));
        JSONObject filters = config.getJSONObject("filters");
        if (filters != null) {
            for (String field : filters.keySet()) {
                commonFilterColumns.add(new CommonFilterColumn(field, new ArrayList<>(Values.asList(filters.get(field)))));
            }
        }
    }

    public ListShowParameter getListShowParameter() { return (ListShowParameter) param; }

    public String getBillFormId() { return getListShowParameter().getBillFormId(); }

    public boolean isTree() { return tree; }

    /** The world's "forms" entry of this list's entity (columns, filters, tree). */
    public JSONObject config() { return config; }

    @Override
    public void open() {
        getPageCache().put("createOrg", String.valueOf(getListShowParameter().getUseOrgId() != 0
                ? getListShowParameter().getUseOrgId() : kd.bos.context.RequestContext.get().getOrgId()));
        fire("preOpenForm", new kd.bos.form.events.PreOpenFormEventArgs(param));
        if (tree) {
            for (Object p : plugins) {
                Events.call(p, "setTreeListView", treeListView);
            }
        }
        fire("initialize", null);
        fire("registerListener", new EventObject(this));
        if (tree) {
            fire("createTreeListView", new CreateTreeListViewEvent(this));
            fire("initializeTree", new EventObject(this));
            fire("initTreeToolbar", new EventObject(this));
        }
        newData();
    }

    @Override
    protected void bind() {
        fire("filterContainerInit", new FilterContainerInitArgs(this, commonFilterColumns));
        for (FilterColumn c : commonFilterColumns) {
            if (c.getDefaultValues() != null && !c.getDefaultValues().isEmpty()) {
                controlFilters.setFilter(c.getFieldName(), new ArrayList<>(c.getDefaultValues()));
            }
        }
        fire("beforeBindData", new EventObject(this));
        if (tree) {
            refreshNode(treeModel.getRoot().getId());
            buildNodeFilter(treeModel.getCurrentNodeId());
        }
        load();
        // the list grid binds its rows, then the list form itself is bound: afterBindData fires for both
        fire("afterBindData", new EventObject(getControl("billlistap")));
        fire("afterBindData", new EventObject(this));
    }

    // ---- rows

    /** The list's columns as the world declares them ("key" or "key:type", the latter not queried). */
    public List<String> columns() {
        JSONArray declared = config.getJSONArray("columns");
        List<String> cols = new ArrayList<>();
        if (declared != null) {
            declared.forEach(c -> cols.add(c.toString()));
        } else {
            for (String f : new String[] {"id", "number", "name"}) {
                if (Host.get().world().type(getBillFormId()).getProperty(f) != null) {
                    cols.add(f);
                }
            }
        }
        return cols;
    }

    /** The list's field columns, as a field list. */
    public String fields() { return columns().stream().filter(c -> !c.contains(":")).collect(Collectors.joining(",")); }

    /** Loads the list: setFilter, the data provider, packageData; prints the filter and the rows. */
    public void load() {
        ListFilterParameter given = getListShowParameter().getListFilterParameter(); // null: no filter
        List<QFilter> filters = given == null ? new ArrayList<>() : new ArrayList<>(given.getQFilters());
        if (given != null && given.getFilter() != null) {
            filters.add(given.getFilter());
        }
        controlFilters.getFilters().forEach((field, values) -> {
            if (values != null && !values.isEmpty() && !values.stream().allMatch(v -> v == null || "".equals(v))) {
                filters.add(new QFilter(field, "in", values));
            }
        });
        filters.addAll(nodeFilters);
        BillList list = getControl("billlistap");
        if (list.getFilter() != null) {
            filters.add(list.getFilter());
        }
        SetFilterEvent e = new SetFilterEvent(this, null, filters);
        fire("setFilter", e);
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        if (e.getMainOrgQFilter() != null) {
            all.add(e.getMainOrgQFilter());
        }
        all.addAll(Host.get().controllerFilters(getBillFormId(), list,
                getListShowParameter().isLookUp() ? kd.bos.form.field.events.BasedataControllerSourceEnum.F7
                        : kd.bos.form.field.events.BasedataControllerSourceEnum.LIST, getListShowParameter()));
        all.removeIf(java.util.Objects::isNull);
        loadedFilters.clear();
        loadedFilters.addAll(all);
        log("filter: " + (all.isEmpty() ? "none" : all.stream().map(QFilter::toString).collect(Collectors.joining(" and "))));
        BeforeCreateListDataProviderArgs a = new BeforeCreateListDataProviderArgs(this);
        fire("beforeCreateListDataProvider", a);
        ListDataProvider provider = a.getListDataProvider() != null ? a.getListDataProvider() : new ListDataProvider();
        List<String> cols = columns();
        String fields = fields();
        if (!List.of(fields.split(",")).contains("id")) {
            fields = fields.isEmpty() ? "id" : "id," + fields; // list rows always carry their pk
        }
        provider.setQuery(getBillFormId(), fields, all, e.getOrderBy() != null ? e.getOrderBy() : list.getOrderBy());
        rows = provider.getData(0, Integer.MAX_VALUE);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            StringBuilder line = new StringBuilder("row:");
            for (String col : cols) {
                String path = col.contains(":") ? col.substring(0, col.indexOf(':')) : col;
                String key = path.substring(path.lastIndexOf(' ') + 1);
                Object v = row.containsProperty(key) ? row.get(key) : null;
                PackageDataEvent pe = new PackageDataEvent(columnDesc(col), row, i, v);
                fire("packageData", pe);
                line.append(line.length() > 4 ? ", " : " ").append(key).append('=').append(Values.format(pe.getFormatValue()));
            }
            log(line.toString());
        }
    }

    private ColumnDesc columnDesc(String col) {
        if (col.endsWith(":boolean")) {
            return new BooleanColumnDesc(col.substring(0, col.indexOf(':')));
        }
        IDataEntityProperty p = Host.get().world().type(getBillFormId()).findProperty(col);
        return p instanceof BooleanProp ? new BooleanColumnDesc(col) : new ColumnDesc(col);
    }

    /** The rows the list shows: pk, the entry pk where the rows are entry rows ("ENTRY.id" column), row key. */
    public ListSelectedRowCollection allRows() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        String entryId = columns().stream().filter(c -> c.endsWith(".id")
                && Host.get().world().type(getBillFormId()).getAllEntities().containsKey(c.substring(0, c.length() - 3))).findFirst().orElse(null);
        for (int i = 0; rows != null && i < rows.size(); i++) {
            DynamicObject r = rows.get(i);
            ListSelectedRow row = new ListSelectedRow(r.containsProperty("id") ? r.get("id") : null);
            row.setEntryPrimaryKeyValue(entryId == null ? null : r.get(entryId));
            row.setRowKey(i);
            all.add(row);
        }
        return all;
    }

    /** The user selects rows by pk. */
    public void select(List<Object> pks) {
        selected.clear();
        for (Object pk : pks) {
            ListSelectedRow r = new ListSelectedRow(Values.pk(pk));
            DynamicObject o = Host.get().store().find(getBillFormId(), pk);
            if (o != null && o.containsProperty("number")) {
                r.setNumber(o.getString("number"));
            }
            if (o != null && o.containsProperty("name")) {
                r.setName(o.getString("name"));
            }
            if (o != null && o.containsProperty("createorg")) {
                r.setMainOrgId(o.getLong("createorg_id"));
            }
            selected.add(r);
        }
    }

    public ListSelectedRowCollection getSelectedRows() { return selected; }


    /** The filters the list last loaded its rows with. */
    public List<QFilter> getLoadedFilters() { return loadedFilters; }

    public ListSelectedRow getCurrentSelectedRowInfo() { return selected.isEmpty() ? null : selected.get(selected.size() - 1); }

    public ControlFilters getControlFilters() { return controlFilters; }

    public List<FilterColumn> getCommonFilterColumns() { return commonFilterColumns; }

    public void clearSelection() { selected.clear(); }

    public void refresh() { load(); }

    public void setNeedRefreshTree(boolean need) {
    }

    @Override
    public void updateView(String key) {
        super.updateView(key);
        if ("billlistap".equals(key)) {
            load();
        }
    }

    @Override
    public boolean receivesItemClicks(Object plugin) { return true; }

    // ---- tree

    public ITreeListView getTreeListView() { return tree ? treeListView : null; }

    /** Loads a node's children through refreshNode and prints them (a refresh asked while the node loads is that load). */
    public void refreshNode(Object nodeId) {
        if (!refreshing.add(String.valueOf(nodeId))) {
            return;
        }
        RefreshNodeEvent e = new RefreshNodeEvent(treeModel, nodeId);
        try {
            fire("refreshNode", e);
        } finally {
            refreshing.remove(String.valueOf(nodeId));
        }
        TreeNode node = treeModel.getRoot().getTreeNode(String.valueOf(nodeId));
        if (node != null) {
            node.setChildren(e.getChildNodes());
        }
        log("children " + nodeId + ": " + (e.getChildNodes() == null ? "none"
                : e.getChildNodes().stream().map(n -> n.getId() + " " + n.getText()).collect(Collectors.joining(", "))));
    }

    /** The user clicks a tree node: treeNodeClick, the list filter of the node, the list reloads. */
    public void clickNode(String nodeId) {
        TreeNode node = treeModel.getRoot().getTreeNode(nodeId);
        treeModel.setCurrentNodeId(nodeId);
        fire("treeNodeClick", new TreeNodeEvent(treeListView.getTreeView(), node == null ? null : node.getParentid(), nodeId));
        buildNodeFilter(nodeId);
        load();
    }

    /** The user expands a tree node. */
    public void expandNode(String nodeId) {
        TreeNode node = treeModel.getRoot().getTreeNode(nodeId);
        fire("expendTreeNode", new TreeNodeEvent(treeListView.getTreeView(), node == null ? null : node.getParentid(), nodeId));
        refreshNode(nodeId);
    }

    private void buildNodeFilter(Object nodeId) {
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(treeListView, nodeId);
        fire("buildTreeListFilter", e);
        nodeFilters = new ArrayList<>(e.getQFilters());
        JSONObject t = config.getJSONObject("tree");
        String field = t == null ? null : t.getString("field");
        if (!e.isCancel() && field != null && !String.valueOf(nodeId).equals(treeModel.getRoot().getId())) {
            nodeFilters.add(new QFilter(field, "=", Values.pk(nodeId)));
        }
    }

    // ---- operations

    @Override
    protected ListSelectedRowCollection selectedRows() { return selected; }

    @Override
    protected OperationResult perform(String type, String key, OperateOption option) {
        OperationResult r = new OperationResult();
        switch (type) {
            case "new":
                r.setSuccess(showBill(OperationStatus.ADDNEW, null));
                return r;
            case "refresh":
                load();
                fire("afterBindData", new EventObject(getControl("billlistap")));
                return r;
            case "close":
                close();
                return r;
            default:
                if (key.equals("modify") || key.equals("view")) {
                    r.setSuccess(!selected.isEmpty() && showBill(key.equals("view") ? OperationStatus.VIEW : OperationStatus.EDIT,
                            selected.get(0).getPrimaryKeyValue()));
                    return r;
                }
                DynamicObject[] data = selected.stream().map(s -> BusinessDataServiceHelper.loadSingle(s.getPrimaryKeyValue(), getBillFormId()))
                        .filter(java.util.Objects::nonNull).toArray(DynamicObject[]::new);
                return Operations.execute(key, getBillFormId(), data, option);
        }
    }

    /**
     * Opens a record's form from the list: beforeShowBill (which may cancel it), then the form is shown. A new record
     * from a tree list of its own records gets the current node as custom parameter tree_parent_id {"value": node}.
     */
    public boolean showBill(OperationStatus status, Object pk) {
        BillShowParameter p = new BaseShowParameter();
        p.setFormId(getBillFormId());
        p.setStatus(status);
        p.setPkId(pk);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Object node = treeModel.getCurrentNodeId();
        JSONObject t = config.getJSONObject("tree");
        boolean ownTree = t == null || t.getString("entity") == null || t.getString("entity").equals(getBillFormId());
        if (tree && ownTree && status == OperationStatus.ADDNEW && node != null && !String.valueOf(node).equals(treeModel.getRoot().getId())) {
            p.setCustomParam("tree_parent_id", new java.util.LinkedHashMap<>(java.util.Map.of("value", node)));
        }
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        fire("beforeShowBill", e);
        if (e.isCancel()) {
            log("cancel: show " + getBillFormId());
            return false;
        }
        showForm(p);
        Host.get().billShownFromList(p);
        return true;
    }

    /** The tree of a tree list. */
    private final class TreeListView implements ITreeListView {
        public ITreeModel getTreeModel() { return treeModel; }

        public TreeView getTreeView() { return getControl("treeview"); }

        public void refresh() {
            refreshNode(treeModel.getRoot().getId());
            buildNodeFilter(treeModel.getCurrentNodeId());
            load();
        }

        public void refreshTreeView() { refreshNode(treeModel.getRoot().getId()); }

        public void refreshTreeNode(String nodeId) { refreshNode(nodeId); }

        public void refreshTreeNode(String nodeId, boolean expand) { refreshNode(nodeId); }

        public void focusRootNode() { treeModel.setCurrentNodeId(treeModel.getRoot().getId()); }
    }
}
