/*
 * Builds a two-mode navigation tree for financial institution records in bd_finorginfo, with the
 * mode chosen by the "treetype" tab: by type (institution type, then bank categories or an
 * institution hierarchy) or by place (country, then province or city). The node kinds are
 * TreeNodeTypeModel constants. loadTreeNodeList supplies a node's children, getNodeIsLeaf decides
 * whether it can expand, and getBillListFilter turns a node into a filter for the list. Child
 * nodes come from grouped queries over bd_finorginfo, so only values that some record references
 * appear. The page cache holds each country's number, written when countries load and read when
 * one expands, and the last clicked or expanded node id, which beforeShowBill uses for new bills.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bd.assistant.plugin.helper.CountryHelper;
import kd.bd.assistant.plugin.model.TreeNodeModel;
import kd.bd.assistant.plugin.model.TreeNodeRefModel;
import kd.bd.assistant.plugin.model.TreeNodeTypeModel;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Overrides tree and list hooks of FinOrgTypeTreeListPlugin; each branch compares node types by
 * equals against the constants below.
 */
public class FinOrgInfoTreeListPlugin extends FinOrgTypeTreeListPlugin {

    /**
     * 缓存国家编码的key的前缀
     */
    public final static String KEY_COUNTRYNUM = "KEY_COUNTRYNUM";

    /**
     * Page-cache key for the id of the most recently clicked or expanded node, written by
     * treeNodeClick and expendTreeNode and read by beforeShowBill.
     */
    public final static String KEY_CURRNODEID = "KEY_CURRNODEID";

    /**
     * Suffixes appended to a reference field to select its number or name, e.g. "country" +
     * POINT_NAME gives "country.name".
     */
    public final static String POINT_NUMBER = ".number";
    public final static String POINT_NAME = ".name";

    // 根节点下一级为金融机构类型
    protected static final TreeNodeTypeModel NODE_FINTYPE = new TreeNodeTypeModel(
            "fintype",
            TreeNodeTypeModel.ROOT,
            TreeNodeTypeModel.LeafMode.NON_LEAF
    );
    // 银行类别
    protected static final TreeNodeTypeModel NODE_BANKCATE = new TreeNodeTypeModel(
            "bankcate",
            TreeNodeTypeModel.ROOT,
            TreeNodeTypeModel.LeafMode.LEAF
    );
    /**
     * Country level of the by-place tab; loadBankCountryData creates these nodes directly under
     * the root, and loadBankAdminDivisionData expands them.
     */
    protected static final TreeNodeTypeModel NODE_COUNTRY = new TreeNodeTypeModel(
            "country",
            NODE_BANKCATE,
            TreeNodeTypeModel.LeafMode.NON_LEAF
    );
    /**
     * Only created under a country whose cached number CountryHelper.isChina accepts.
     */
    protected static final TreeNodeTypeModel NODE_PROVINCE = new TreeNodeTypeModel(
            "province",
            NODE_COUNTRY,
            TreeNodeTypeModel.LeafMode.NON_LEAF
    );
    /**
     * Leaf level, reached from a province or, for other countries, straight from the country.
     */
    protected static final TreeNodeTypeModel NODE_CITY = new TreeNodeTypeModel(
            "city",
            NODE_PROVINCE,
            TreeNodeTypeModel.LeafMode.LEAF
    );
    // 金融机构节点，是否叶子节点按需判断
    protected static final TreeNodeTypeModel NODE_FINORG = new TreeNodeTypeModel(
            "finorg",
            NODE_FINTYPE,
            TreeNodeTypeModel.LeafMode.REQUEST
    );


    /**
     * Switching tabs forces a full refresh because loadTreeNodeList reads the current tab to
     * decide what the root's children are.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("treetype");
        tab.addTabSelectListener(new TabSelectListener() {
            @Override
            public void tabSelected(TabSelectEvent tabSelectEvent) {
                forceRefreshTree(true);
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ListShowParameter sp = (ListShowParameter) this.getView().getFormShowParameter();
        Object resin = sp.getCustomParam("resin");
        // The "resinlink" control shows only when the list was opened with a "resin" custom
        // parameter, the same parameter FinOrgResInListPlugin uses to enter import mode.
        this.getView().setVisible(resin != null, "resinlink");
    }

    @Override
    protected List<TreeNodeTypeModel> getTreeNodeTypeList() {
        // The three branch methods recognise exactly these six instances, plus
        // TreeNodeTypeModel.ROOT, which is not listed here.
        return Arrays.asList(
                NODE_FINTYPE,
                NODE_BANKCATE,
                NODE_COUNTRY,
                NODE_PROVINCE,
                NODE_CITY,
                NODE_FINORG
        );
    }

    /**
     * Returns null when no branch matches, which includes the root node.
     */
    @Override
    protected QFilter getBillListFilter(TreeNodeModel currNode) {
        QFilter filter = null;
        TreeNodeTypeModel nodeType = currNode.getNodeType();
        Object refId = currNode.getRefEntityPkValue();
        Object currCateId = currNode.getParentRefEntityPkValue(NODE_BANKCATE);
        if (NODE_FINTYPE.equals(nodeType)) {
            filter = getFinTypeIdFilter(refId);
        } else if (NODE_BANKCATE.equals(nodeType)) {
            // A bank category node gets a filter on both its type ancestor and its category,
            // because the same category can be listed under more than one type; with no type
            // ancestor the filter stays null.
            QFilter finTypeFilter = getFinTypeFilter(currNode);
            if (Objects.nonNull(finTypeFilter)) {
                filter = finTypeFilter.and(getBankCateFilter(currCateId));
            }
        } else if (NODE_COUNTRY.equals(nodeType)) {
            filter = getCountryFilter(refId);
        } else if (NODE_PROVINCE.equals(nodeType)) {
            filter = getProvinceFilter(refId);
        } else if (NODE_CITY.equals(nodeType)) {
            filter = getCityFilter(refId);
        } else if (NODE_FINORG.equals(nodeType)) {
            // The clicked institution is loaded only to read its longnumber, so the list shows it
            // and all its descendants, limited to the current type.
            DynamicObject finOrg = BusinessDataServiceHelper.loadSingle(
                    refId,
                    "bd_finorginfo"
            );
            QFilter finTypeFilter = getFinTypeFilter(currNode);
            if (Objects.nonNull(finTypeFilter)) {
                filter = finTypeFilter.and(getFinOrgFilter(
                        finOrg.getString("longnumber")));
            }
        }
        return filter;
    }

    @Override
    protected List<TreeNodeRefModel> loadTreeNodeList(TreeNodeModel currNode) {
        List<TreeNodeRefModel> modelList = null;
        TreeNodeTypeModel nodeType = currNode.getNodeType();
        Tab treeTypeTab = this.getControl("treetype");
        String treeType = treeTypeTab.getCurrentTab();
        // Root children depend on the tab: "bytype" gives institution types, and any other tab
        // gives countries.
        if (TreeNodeTypeModel.ROOT.equals(nodeType)) {
            if ("bytype".equals(treeType)) {
                modelList = loadFinTypeNodeList();
            } else {
                modelList = loadBankCountryData();
            }
        } else if (NODE_FINTYPE.equals(nodeType)) {

            // The type record is loaded to read its "type" field: the value "0" expands into bank
            // categories, and any other value expands into the level-1 institutions of that type.
            Object finTypeId = currNode.getParentRefEntityPkValue(NODE_FINTYPE);
            DynamicObject finOrgType = BusinessDataServiceHelper.loadSingle(
                    finTypeId,
                    "bd_finorgtype"
            );
            String finOrgTypeStr = finOrgType.getString("type");
            if (StringUtils.equals("0", finOrgTypeStr)) {
                modelList = loadBankCateNodeList(currNode);
            } else {
                modelList = loadFirstLevelFinOrgList(currNode);
            }

        } else if (NODE_BANKCATE.equals(nodeType)) {
            // Bank category nodes are leaves, so they have no children to load.
            modelList = null;
        } else if (NODE_COUNTRY.equals(nodeType) || NODE_PROVINCE.equals(nodeType)) {
            modelList = loadBankAdminDivisionData(currNode);
        } else if (NODE_FINORG.equals(nodeType)) {
            modelList = loadFinOrgList(currNode);
        }
        // Null for bank category nodes and for any type without a branch.
        return modelList;
    }

    @Override
    protected boolean getNodeIsLeaf(TreeNodeRefModel nodeRefModel) {
        TreeNodeTypeModel nodeType = nodeRefModel.getNodeType();
        // Institution nodes use LeafMode.REQUEST, so leafness comes from each record's is_leaf
        // flag, at the cost of one load per node; other kinds use the base rule.
        if (NODE_FINORG.equals(nodeType)) {
            Object finOrgId = nodeRefModel.getRefEntityPkValue();
            DynamicObject finOrg = BusinessDataServiceHelper.loadSingle(
                    finOrgId,
                    "bd_finorginfo"
            );
            return finOrg.getBoolean("is_leaf");
        }
        return super.getNodeIsLeaf(nodeRefModel);
    }

    /**
     * @description 树形结构-节点点击事件
     * @param e 树节点事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        Object nodeId = e.getNodeId();
        // Remembered so beforeShowBill can restore this node as current when a bill form opens.
        this.getPageCache().put(KEY_CURRNODEID, nodeId.toString());
    }

    @Override
    public void expendTreeNode(TreeNodeEvent e) {
        super.expendTreeNode(e);
        Object nodeId = e.getNodeId();
        this.getPageCache().put(KEY_CURRNODEID, nodeId.toString());
    }

    /**
     * @description 显示单据前事件，新增时传入当前金融机构类型
     * @param e 显示单据前事件参数
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        String currNodeId = this.getPageCache().get(KEY_CURRNODEID);
        if (currNodeId != null) {
            // The cached id is pushed back into the tree model first so that getCurrentNodeModel
            // resolves to the last clicked or expanded node.
            this.getTreeModel().setCurrentNodeId(currNodeId);
            TreeNodeModel model = getCurrentNodeModel();
            Object finTypeId = model.getParentRefEntityPkValue(NODE_FINTYPE);
            OperationStatus status = e.getParameter().getStatus();
            // Only new bills receive the node's institution type as the "finTypeId" parameter.
            if (OperationStatus.ADDNEW.equals(status)) {
                BillShowParameter sp = e.getParameter();
                sp.setCustomParam("finTypeId", finTypeId);
            }
        }
    }

    /**
     * Lets a caller see each grouped row as its node is built; only loadBankCountryData passes
     * one, to cache country numbers.
     */
    @FunctionalInterface
    private interface DatasetIteratorCallback {
        void handleRowData(Row row);
    }

    /**
     * Selects idField plus the optional name and number fields from bd_finorginfo, ordered by
     * idField, and groups on those same fields so each distinct referenced value yields one node.
     * Example: for country it selects "country,country.name,country.number", and fifty
     * institutions in one country collapse into a single country node. Both datasets are closed by
     * the try-with-resources.
     */
    private List<TreeNodeRefModel> loadFinTreeNodeList(
            String idField,
            String nameField,
            String numberField,
            TreeNodeTypeModel nodeType,
            QFilter[] qFilters,
            DatasetIteratorCallback callback) {
        List<TreeNodeRefModel> modelList = new ArrayList<>();
        StringBuilder selectFieldStr = new StringBuilder(idField);
        List<String> groupByList = new ArrayList<>(Collections.singletonList(idField));
        if (nameField != null) {
            selectFieldStr.append(',').append(nameField);
            groupByList.add(nameField);
        }
        if (numberField != null) {
            selectFieldStr.append(',').append(numberField);
            groupByList.add(numberField);
        }

        try (DataSet query = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "bd_finorginfo",
                selectFieldStr.toString(),
                qFilters,
                idField);
                DataSet result = query.groupBy(groupByList.toArray(new String[0])).finish()) {
            for (Row row : result) {
                TreeNodeRefModel refModel = new TreeNodeRefModel();
                // With no name field, the id itself is shown as the node text.
                refModel.setNodeName(row.getString(nameField == null ? idField : nameField));
                refModel.setNodeType(nodeType);
                // Primary keys are stored as strings, which is why the filter helpers below
                // convert String ids with Long.valueOf.
                refModel.setRefEntityPkValue(row.getString(idField));
                modelList.add(refModel);
                if (callback != null) {
                    callback.handleRowData(row);
                }
            }
        }
        return modelList;
    }

    private List<TreeNodeRefModel> loadBankCateNodeList(TreeNodeModel model) {
        return loadFinTreeNodeList(
                "bank_cate",
                "bank_cate" + POINT_NAME,
                "bank_cate" + POINT_NUMBER,
                NODE_BANKCATE,
                new QFilter[]{getFinTypeFilter(model)},
                null
        );
    }

    private List<TreeNodeRefModel> loadFinTypeNodeList() {
        // An optional "finType" custom parameter restricts the root to one type; when it is absent
        // no type condition is built.
        Object finTypeId = getView().getFormShowParameter().getCustomParam("finType");
        QFilter finTypeFilter = null;
        if (finTypeId != null) {
            finTypeFilter = getFinTypeIdFilter(finTypeId);
        }
        return loadFinTreeNodeList(
                "finorgtype",
                "finorgtype" + POINT_NAME,
                "finorgtype" + POINT_NUMBER,
                NODE_FINTYPE,
                new QFilter[]{finTypeFilter},
                null
        );
    }

    private List<TreeNodeRefModel> loadBankCountryData() {
        return loadFinTreeNodeList(
                "country",
                "country" + POINT_NAME,
                "country" + POINT_NUMBER,
                NODE_COUNTRY,
                new QFilter[]{},
                row ->{
                    // Caches each country's number under KEY_COUNTRYNUM plus the country id,
                    // because the node itself keeps only id and name and loadBankAdminDivisionData
                    // needs the number.
                    String countryNumber = row.getString("country" + POINT_NUMBER);
                    getPageCache().put(KEY_COUNTRYNUM + row.getString("country"), countryNumber);
                }
        );
    }

    private List<TreeNodeRefModel> loadBankAdminDivisionData(TreeNodeModel model) {
        TreeNodeTypeModel nodeType = model.getNodeType();
        Object refId = model.getRefEntityPkValue();
        List<TreeNodeRefModel> nodeList;
        if (NODE_COUNTRY.equals(nodeType)) {
            // Reads the number cached by loadBankCountryData, so a country can only be classified
            // after the root level has been loaded in this page.
            String countryNumber = getPageCache().get(KEY_COUNTRYNUM + model.getRefEntityPkValue());
            final boolean isChinaMainland = CountryHelper.isChina(countryNumber);
            // 如果是中国则加载省，其他国家加载市级数据
            if (isChinaMainland) {
                nodeList = loadFinTreeNodeList(
                        "province",
                        "province" + POINT_NAME,
                        "province" + POINT_NUMBER,
                        NODE_PROVINCE,
                        new QFilter[]{getCountryFilter(refId)},
                        null
                );
            } else {
                nodeList = loadFinTreeNodeList(
                        "city",
                        "city" + POINT_NAME,
                        "city" + POINT_NUMBER,
                        NODE_CITY,
                        new QFilter[]{getCountryFilter(refId)},
                        null
                );
            }
        } else if (NODE_PROVINCE.equals(nodeType)) {
            nodeList = loadFinTreeNodeList(
                    "city",
                    "city" + POINT_NAME,
                    "city" + POINT_NUMBER,
                    NODE_CITY,
                    new QFilter[]{getProvinceFilter(refId)},
                    null
            );
        } else {
            // Any other node type gets an empty list.
            nodeList = new ArrayList<>();
        }
        return nodeList;
    }

    private List<TreeNodeRefModel> loadFinOrgList(TreeNodeModel model) {
        Object refId = model.getRefEntityPkValue();
        // The id can arrive as a String, as loadFinTreeNodeList stores it, or as a Long; both are
        // turned into a Long for the parent match.
        Long longRefId = refId instanceof String ? Long.valueOf((String)refId) : (Long)refId;
        // Only direct children, i.e. records whose parent is this institution, become child nodes.
        QFilter directChildFilter = new QFilter("parent", "=", longRefId);
        return loadFinTreeNodeList(
                "id",
                "name",
                "number",
                NODE_FINORG,
                new QFilter[]{directChildFilter},
                null
            );
    }

    private List<TreeNodeRefModel> loadFirstLevelFinOrgList(TreeNodeModel model) {
        // Top-level institutions are those at level 1 that belong to the node's type.
        QFilter levelOneFilter = new QFilter("level", "=", 1);
        return loadFinTreeNodeList(
                "id",
                "name",
                "number",
                NODE_FINORG,
                new QFilter[]{getFinTypeFilter(model), levelOneFilter},
                null
            );
    }


    /**
     * Each helper below accepts a String or Long id; a String that is not numeric makes
     * Long.valueOf throw NumberFormatException.
     */
    private QFilter getFinTypeIdFilter(Object finTypeId) {
        return new QFilter("finorgtype", "=",
                finTypeId instanceof String ? Long.valueOf((String) finTypeId) : (Long) finTypeId);
    }

    private QFilter getBankCateFilter(Object cateId) {
        return new QFilter("bank_cate", "=",
                cateId instanceof String ? Long.valueOf((String) cateId) : (Long) cateId);
    }

    private QFilter getCountryFilter(Object countryId) {
        return new QFilter("country", "=",
                countryId instanceof String ? Long.valueOf((String) countryId) : (Long) countryId);
    }

    private QFilter getProvinceFilter(Object provinceId) {
        return new QFilter("province", "=",
                provinceId instanceof String ? Long.valueOf((String) provinceId) : (Long) provinceId);
    }

    private QFilter getCityFilter(Object cityId) {
        return new QFilter("city", "=",
                cityId instanceof String ? Long.valueOf((String) cityId) : (Long) cityId);
    }

    private QFilter getFinTypeFilter(TreeNodeModel model) {
        // The root has no type ancestor, so there is nothing to filter on.
        if (model.isRoot()) {
            return null;
        }
        QFilter finTypeFilter = null;
        // Taken from the nearest institution-type node above or at this node.
        Object finTypeId = model.getParentRefEntityPkValue(NODE_FINTYPE);
        if (finTypeId != null) {
            finTypeFilter = getFinTypeIdFilter(finTypeId);
        }
        return finTypeFilter;
    }

    private QFilter getFinOrgFilter(Object parentLongNumber) {
        // Example: parent "01!02" matches "01!02" and "01!02!05", but not "01!020": below the node
        // the pattern takes the long-number separator "!" after the prefix.
        return new QFilter("longnumber", "=", parentLongNumber).or(new QFilter("longnumber", "like", parentLongNumber + "!%"));
    }
}
