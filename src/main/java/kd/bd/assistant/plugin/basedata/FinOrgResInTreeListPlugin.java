/*
 * Builds a three-level country, province and city tree from the distinct location values found on
 * bank records (entity "bd_bebank"), and filters the bill list by the node the user selects.
 * loadTreeNodeList loads children by node type: the root loads countries, and a country or
 * province loads its administrative divisions. While countries load, each country's number is
 * written to the page cache, and expanding a country later reads that number. So country nodes
 * must come from the root load in the same page before they are expanded. getBillListFilter turns
 * the selected node's stored id into an equality filter on the matching field.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bd.assistant.plugin.helper.CountryHelper;
import kd.bd.assistant.plugin.model.TreeNodeModel;
import kd.bd.assistant.plugin.model.TreeNodeRefModel;
import kd.bd.assistant.plugin.model.TreeNodeTypeModel;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 * 财务组织树结构列表插件(组织资源划分-联行行号)
 * </p>
 */
public class FinOrgResInTreeListPlugin extends AbstractFinTreeListPlugin {

    /**
     * Prefix for page cache keys that hold a country's number; the full key is the prefix plus the
     * country id, e.g. "KEY_COUNTRYNUM" + "100" gives "KEY_COUNTRYNUM100".
     */
    public static final String KEY_COUNTRYNUM = "KEY_COUNTRYNUM";

    public static final String POINT_NAME = ".name";

    public static final String POINT_NUMBER = ".number";

    protected static final TreeNodeTypeModel NODE_COUNTRY = new TreeNodeTypeModel("country", TreeNodeTypeModel.ROOT,
            TreeNodeTypeModel.LeafMode.NON_LEAF);

    protected static final TreeNodeTypeModel NODE_PROVINCE = new TreeNodeTypeModel("province", NODE_COUNTRY,
            TreeNodeTypeModel.LeafMode.NON_LEAF);

    /**
     * City is the only leaf type, but loadBankAdminDivisionData can also place city nodes directly
     * under a country, skipping the province level.
     */
    protected static final TreeNodeTypeModel NODE_CITY = new TreeNodeTypeModel("city", NODE_PROVINCE,
            TreeNodeTypeModel.LeafMode.LEAF);

    @Override
    protected List<TreeNodeTypeModel> getTreeNodeTypeList() {
        return Arrays.asList(NODE_COUNTRY, NODE_PROVINCE, NODE_CITY);
    }

    @Override
    protected List<TreeNodeRefModel> loadTreeNodeList(TreeNodeModel currNode) {
        // Stays null for city nodes and any other type, because leaves have no children to load.
        List<TreeNodeRefModel> modelList = null;
        TreeNodeTypeModel nodeType = currNode.getNodeType();
        // 如果点击的是根节点
        if (TreeNodeTypeModel.ROOT.equals(nodeType)) {
            modelList = loadBankCountryData();
        } else if (NODE_COUNTRY.equals(nodeType) || NODE_PROVINCE.equals(nodeType)) {
            modelList = loadBankAdminDivisionData(currNode);
        }
        return modelList;
    }

    @Override
    protected QFilter getBillListFilter(TreeNodeModel currNode) {
        QFilter filter = null;
        TreeNodeTypeModel nodeType = currNode.getNodeType();

        // This is the id string stored by loadFinTreeNodeList through setRefEntityPkValue; for the
        // root or an unknown type no filter is built and null is returned.
        Object refId = currNode.getRefEntityPkValue();
        if (NODE_COUNTRY.equals(nodeType)) {
            filter = getCountryFilter(refId);
        } else if (NODE_PROVINCE.equals(nodeType)) {
            filter = getProvinceFilter(refId);
        } else if (NODE_CITY.equals(nodeType)) {
            filter = getCityFilter(refId);
        }
        return filter;
    }

    /**
     * Builds one tree node per distinct value. The same fields are selected and grouped, so many
     * bank rows for one country, e.g. "country,country.name,country.number", collapse into a
     * single row. nameField and numberField may be null, which drops them from both the selection
     * and the grouping.
     */
    private List<TreeNodeRefModel> loadFinTreeNodeList(String idField, String nameField, String numberField,
            TreeNodeTypeModel nodeType, QFilter[] qFilters, DatasetIteratorCallback callback) {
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

        // The query is ordered by idField, and try-with-resources closes both the raw and the
        // grouped DataSet even if the loop throws.
        try (DataSet query = QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "bd_bebank", selectFieldStr.toString(), qFilters, idField);
                DataSet result = query.groupBy(groupByList.toArray(new String[0])).finish()) {
            for (Row row : result) {
                TreeNodeRefModel refModel = new TreeNodeRefModel();
                // With no name field, the id itself becomes the display text.
                refModel.setNodeName(row.getString(nameField == null ? idField : nameField));
                refModel.setNodeType(nodeType);
                // The id is read as a string, so later filters compare the field against that
                // string value.
                refModel.setRefEntityPkValue(row.getString(idField));
                modelList.add(refModel);

                // The callback runs once per grouped row, after its node is added, giving callers
                // access to extra columns such as the country number.
                if (callback != null) {
                    callback.handleRowData(row);
                }
            }
        }
        return modelList;
    }

    /**
     * 加载国家数据
     *
     */
    private List<TreeNodeRefModel> loadBankCountryData() {
        return loadFinTreeNodeList("country", "country.name", "country.number", NODE_COUNTRY, new QFilter[0],
                row -> {
                    // Reads the number from the grouped row, so it is cached only for countries
                    // that appear on at least one bank record.
                    String countryNumber = row.getString("country.number");
                    // cache key: KEY_COUNTRYNUM + countryid
                    getPageCache().put(KEY_COUNTRYNUM + row.getString("country"), countryNumber);
                });
    }

    /**
     * 加载行政区划数据
     *
     * @param model 树节点
     * @return 行政区划列表
     */
    private List<TreeNodeRefModel> loadBankAdminDivisionData(TreeNodeModel model) {
        TreeNodeTypeModel nodeType = model.getNodeType();
        List<TreeNodeRefModel> nodeList;
        Object refId = model.getRefEntityPkValue();
        if (NODE_COUNTRY.equals(nodeType)) {
            // 判断节点国家是否为中国
            String countryNumber = getPageCache().get(KEY_COUNTRYNUM + model.getRefEntityPkValue());
            // The cached number decides the next level: provinces are listed when
            // CountryHelper.isChina accepts it; otherwise cities are listed directly under the
            // country.
            boolean isChinaMainland = CountryHelper.isChina(countryNumber);
            if (isChinaMainland) {
                nodeList = loadFinTreeNodeList("province", "province.name", "province.number", NODE_PROVINCE,
                        new QFilter[]{getCountryFilter(refId)}, null);
            } else {
                nodeList = loadFinTreeNodeList("city", "city.name", "city.number", NODE_CITY,
                        new QFilter[]{getCountryFilter(refId)}, null);
            }
        } else if (NODE_PROVINCE.equals(nodeType)) {
            // A province node lists only the cities whose bank records carry that province id.
            nodeList = loadFinTreeNodeList("city", "city.name", "city.number", NODE_CITY,
                    new QFilter[]{getProvinceFilter(refId)}, null);
        } else {
            // Any other node type gets an empty list rather than null.
            nodeList = new ArrayList<>();
        }
        return nodeList;
    }

    private QFilter getCountryFilter(Object countryId) {
        return new QFilter("country", "=", countryId);
    }

    private QFilter getProvinceFilter(Object provinceId) {
        return new QFilter("province", "=", provinceId);
    }

    private QFilter getCityFilter(Object cityId) {
        return new QFilter("city", "=", cityId);
    }

    /**
     * 数据集循环接口
     */
    @FunctionalInterface
    private interface DatasetIteratorCallback {
        /**
         * 处理dataset行数据
         *
         * @param row dataset的一行数据
         */
        void handleRowData(Row row);
    }

}
