/*
 * Customizes the cost center tree list: it vets the parent passed to new bills, opens the
 * quick-add and source-mapping forms from toolbar actions, builds the left tree, and rewrites
 * exported spreadsheets with source-entry columns. Tree refreshes load cost centers into
 * childNodes, keyed by parent id, then build the TreeNode hierarchy from that map and drop it. The
 * list data provider sets ISSHOW_SOURCEDATA from the loaded rows, and afterBindData reads it to
 * fill the source data column. Export relies on call order: afterQueryOfExport adds the expected
 * data row count to the page cache, afterExportFile uses it to find the header row, then clears
 * it. Two toolbar actions repair stored data: one rebuilds long numbers and full names, the other
 * copies source rows into the entry table.
 */
package kd.bos.orgview.costcenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @Description:成本中心样板树插件
 */
public class CostCenterTreeListPlugin extends StandardTreeListPlugin {

  /**
   * Used only to log export IO failures and data rows without a number cell.
   */
  private final Log logger = LogFactory.getLog(CostCenterTreeListPlugin.class);

  /**
   * Permission app id that getAppId returns when the form's app number is "sca".
   */
  private static final String APPID_SCA = "0DDNKGUZRMR8";

  /**
   * Permission app id that getAppId returns when the form's app number is "aca".
   */
  private static final String APPID_ACA = "0YH2ZWPSCB+4";

  /**
   * Set by the list data provider's getData when the loaded rows carry an "entryentity.id"
   * property. It stays FALSE until a non-empty page has loaded, and afterBindData only fills the
   * source data column when it is TRUE.
   */
  private Boolean ISSHOW_SOURCEDATA = Boolean.FALSE;
  /**
   * 同步分录数据
   */
  private static final String BTNENTRYDATA = "btnentrydata";
  /**
   * 更新长编码
   */
  private static final String LONG_NUMBER_UPDATE = "numberupdate";

  /**
   * Id of the tree's root node. getCurTreeData and hasChildNodes turn it into "0", the parent key
   * that initTreeData gives top-level cost centers.
   */
  private static final String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

  /**
   * 包含所有的树数据
   */
  private Map<String, List<Map<String, String>>> childNodes = null;

  /**
   * When a new bill is opened with a "tree_parent_id" parameter, the parameter is kept only if its
   * "value" is the id of an enabled cost center; otherwise it is removed, so the bill opens
   * without a preset parent.
   */
  @Override
  public void beforeShowBill(BeforeShowBillFormEvent e) {
    super.beforeShowBill(e);
    BillShowParameter paramter = e.getParameter();
    Map<String, Object> customParams = paramter.getCustomParams();
    if (!customParams.containsKey("tree_parent_id")) {
      return;
    }
    Object parentParam = customParams.get("tree_parent_id");
    // Only a map-shaped parameter is examined; any other shape leaves the parameters untouched.
    if (parentParam == null || !(parentParam instanceof Map)) {
      return;
    }
    Map<String, Object> parentParamMap = (Map<String, Object>)parentParam;
    Object value = parentParamMap.get("value");
    // 父节点为null时则直接返回
    if (value == null) {
      return;
    }
    // 仅允许启用的节点作为传参父节点，否则移除传参父节点
    QFilter enableFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
    // The value is parsed through toString, so "123" and 123 both give id 123; non-numeric text
    // throws NumberFormatException.
    QFilter idFilter = new QFilter("id", QCP.equals, Long.valueOf(value.toString()));
    QFilter[] filters = {enableFilter, idFilter};
    DynamicObject parentObj =
        BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", "enable", filters);
    // Null means no enabled cost center has that id, whether it is missing or disabled.
    if (parentObj == null) {
      customParams.remove("tree_parent_id");
    }
  }

  /**
   * The close button returns before super is called, so no base handling runs for it.
   */
  @Override
  public void beforeItemClick(BeforeItemClickEvent evt) {
    // 关闭按钮直接返回
    if ("tblclose".equalsIgnoreCase(evt.getItemKey().toLowerCase())) {
      return;
    }
    super.beforeItemClick(evt);
    switch (evt.getItemKey().toLowerCase()) {
      case "btnbatchcreatecostcenter":
        // The permission is checked against the app id for the app the form was opened in. Without
        // the "new" permission on bos_costcenter, nothing opens and no message is shown.
        String appId = getAppId();
        boolean hasNewPermission =
            PermissionServiceHelper.hasNewPermission(RequestContext.getOrCreate().getCurrUserId(),
                appId, "bos_costcenter");
        if (hasNewPermission) {
          showOrgUnitEdit();
        }
        break;
      default:
        break;
    }

  }

  /**
   * Only the "searchup" operation is handled; every other operation passes through after super.
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    FormOperate operate = (FormOperate)args.getSource();
    if ("searchup".equals(operate.getOperateKey())) {
      ListSelectedRowCollection selectedRows = args.getListSelectedData();
      if (CollectionUtils.isEmpty(selectedRows)) {
        return;
      }
      // Each selected row's primary key is a cost center id, matched against the mapping's
      // costcenter field.
      Object[] selectCostCenterIds = selectedRows.getPrimaryKeyValues();
      QFilter qFilter = new QFilter("costcenter", QCP.in, Arrays.asList(selectCostCenterIds));
      List<Object> costCenterMapIds =
          QueryServiceHelper.queryPrimaryKeys("bos_costcentersourcemap", qFilter.toArray(), null, -1);
      if (CollectionUtils.isEmpty(costCenterMapIds)) {
        getView().showTipNotification(ResManager.loadKDString("所选成本中心未关联有成本中心映射配置。",
            "CostCenterTreeListPlugin_1", "bd-assistant-formplugin", new Object[0]));
        return;
      }
      // The mapping list opens in a new tab with its filters hidden, and the matching mapping ids
      // travel as the "costCenterMapIds" custom parameter.
      ListShowParameter listShowParameter = new ListShowParameter();
      listShowParameter.setBillFormId("bos_costcentersourcemap");
      listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      listShowParameter.setShowFilter(false);
      listShowParameter.setShowQuickFilter(false);
      listShowParameter.setCustomParam("costCenterMapIds", costCenterMapIds);
      getView().showForm(listShowParameter);
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    // The two checks are independent; an item key matches at most one of them.
    if (BTNENTRYDATA.equals(evt.getItemKey())) {
      updateCostCenterEntryData();
    }
    if (LONG_NUMBER_UPDATE.equals(evt.getItemKey())) {
      updateCostCenterLongNumber();
    }
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    if (Boolean.TRUE.equals(ISSHOW_SOURCEDATA)) {
      setSourceData();
    }
  }

  /**
   * Every refresh reloads all tree data from cache and discards it afterwards, so each expand sees
   * current data at the cost of one full load.
   */
  @Override
  public void refreshNode(RefreshNodeEvent e) {
    // 必须先加载所有的树数据
    this.initTreeData();
    // getTreeChildren builds the whole subtree below the node in one pass, not just one level.
    List<TreeNode> treeNodes = getTreeChildren(e.getNodeId().toString());
    e.setChildNodes(treeNodes);
    childNodes = null;
  }

  @Override
  public void setFilter(SetFilterEvent e) {
    // Only the sort order is set; any filter on the event is left as it is.
    e.setOrderBy("number asc");
  }

  @Override
  public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    super.beforeCreateListDataProvider(args);
    // The provider returns the base rows unchanged; its only added effect is setting
    // ISSHOW_SOURCEDATA from the first row's entity type.
    args.setListDataProvider(new ListDataProvider() {
      @Override
      public DynamicObjectCollection getData(int startRow, int pageSize) {
        DynamicObjectCollection rows = super.getData(startRow, pageSize);
        if (rows.isEmpty()) {
          return rows;
        }
        ISSHOW_SOURCEDATA = rows.get(0).getDataEntityType().getProperties()
            .containsKey("entryentity.id") ? Boolean.TRUE : Boolean.FALSE;
        return rows;
      }
    });
  }

  /**
   * Opens the quick-add form modally. The callback id "bos_costcenter_quickadd" is the one
   * closedCallBack checks for.
   */
  private void showOrgUnitEdit() {
    BillShowParameter formShowParameter = new BillShowParameter();
    formShowParameter.setFormId("bos_costcenter_quickadd");
    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    formShowParameter.setCaption(ResManager.loadKDString("快速新增", "CostCenterTreeListPlugin_2",
        "bd-assistant-formplugin", new Object[0]));
    formShowParameter
        .setCloseCallBack(new CloseCallBack(this, "bos_costcenter_quickadd"));
    getView().showForm(formShowParameter);
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    // 指定回调标识，根据回调标识编写不同的业务逻辑
    if ("bos_costcenter_quickadd".equals(e.getActionId())) {
      Object returnData = e.getReturnData();

      if (returnData == null) {
        return;
      }

      // The return data is cast to a map; any other type would throw ClassCastException.
      Map<String, Object> returnDataMap = (Map<String, Object>)returnData;

      // Only the presence of "ischanged" counts; its value is not read.
      if (!returnDataMap.containsKey("ischanged")) {
        return;
      }

      // Focusing the root and making it the current node before refresh makes the reloaded tree
      // show newly added cost centers from the top.
      TreeNode rootNode = getTreeModel().getRoot();
      ITreeListView tv = getTreeListView();
      tv.getTreeView().focusNode(rootNode);
      tv.getTreeModel().setCurrentNodeId(rootNode.getId());
      tv.refresh();
    }

  }

  // region tree

  private List<TreeNode> getTreeChildren(String nodeId) {
    // Builds nodes from the child list stored under the node's id and recurses into non-leaf
    // children. Example: with childNodes {"0":[A], "A":[B]}, A stored with isleaf "false" and B
    // absent as a key, root gives A (not leaf) holding B (leaf).
    List<TreeNode> treeNodes = new ArrayList<>(16);
    List<Map<String, String>> curData = this.getCurTreeData(nodeId);
    // A node with no entry in childNodes yields an empty list, never null.
    if (curData == null || curData.size() == 0) {
      return treeNodes;
    }
    TreeNode treeNode = null;
    for (Map<String, String> entry : curData) {
      treeNode = new TreeNode();
      treeNode.setId(entry.get("id"));
      // initTreeData already stores "0" for parentless rows, so the fallback only applies to maps
      // missing the key.
      treeNode.setParentid(entry.get("parentid") != null ? entry.get("parentid") : "0");
      treeNode.setText(entry.get("name"));
      treeNode.setLongNumber(entry.get("longnumber"));
      // A missing isleaf counts as leaf. Boolean.parseBoolean treats any text other than "true",
      // ignoring case, as false.
      boolean isLeaf =
          entry.get("isleaf") == null ? true : Boolean.parseBoolean(entry.get("isleaf"));
      // A node whose stored isleaf is true, or that has no children in childNodes, is marked
      // leaf and gets no children. A node that has loaded children and a stored isleaf of false
      // is marked not-leaf and gets its subtree built here, recursively.
      if (isLeaf || !hasChildNodes(entry.get("id"))) {
        treeNode.setLeaf(true);
      } else {
        treeNode.setLeaf(false);
        treeNode.addChildren(this.getTreeChildren(entry.get("id")));
      }
      treeNodes.add(treeNode);
    }
    return treeNodes;
  }

  private List<Map<String, String>> getCurTreeData(String nodeId) {
    // Requires initTreeData to have run first, since childNodes is null otherwise. Returns null
    // when the node has no loaded children.
    String parentId = ROOTNODEID.equals(nodeId) ? "0" : nodeId;
    return childNodes.get(parentId);
  }

  private Boolean hasChildNodes(String nodeId) {
    // Returns TRUE when the node has at least one loaded child.
    String parentId = ROOTNODEID.equals(nodeId) ? "0" : nodeId;
    List<Map<String, String>> child = childNodes.get(parentId);
    if (child == null || child.size() == 0) {
      return Boolean.FALSE;
    }
    return Boolean.TRUE;
  }

  /**
   * 初始化树数据
   */
  private void initTreeData() {
    // Rebuilds childNodes from scratch as a map of parent id to that parent's child rows, each row
    // a map of string fields.
    childNodes = new HashMap<>(16);
    // Only enabled cost centers are loaded. buildParentNode can later add ancestors by id without
    // this filter.
    QFilter qfEnable = new QFilter("enable", QCP.equals, '1');
    ListShowParameter listShowParameter =
        (ListShowParameter)getView().getFormShowParameter();
    boolean isFilterLeftTree = false;
    // In lookup mode each left-tree filter is joined to the enable filter with and(), so the tree
    // shows only matching cost centers.
    if (listShowParameter.isLookUp()) {
      ITreeListView treeView = this.getTreeListView();
      ITreeModel treeModel = treeView.getTreeModel();
      List<QFilter> treeFilter = treeModel.getTreeFilter();
      if (treeFilter != null && treeFilter.size() > 0) {
        isFilterLeftTree = true;
        treeFilter.forEach(s -> {
          // 对左侧树过滤器进行自定义过滤
          qfEnable.and(s);
        });
      }
    }

    Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(
        "bos_costcenter", "id,number,name,parent,longnumber,isleaf",
        new QFilter[] {qfEnable}, "number asc");
    DynamicObject val = null;
    Map<String, String> map = null;
    List<Map<String, String>> curChild = null;
    Set<Long> parentIds = new HashSet<>(16);
    Set<Long> loadIds = new HashSet<>(16);
    for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
      val = entry.getValue();
      map = new HashMap<>(16);
      map.put("id", val.getString("id"));
      map.put("number", val.getString("number"));
      map.put("name", val.getString("name"));
      map.put("text", val.getString("name"));
      // Top-level cost centers get parent "0", the key that getCurTreeData uses for the root node.
      map.put("parentid",
          val.getDynamicObject("parent") != null ? val.getDynamicObject("parent").getString("id")
              : "0");
      map.put("longnumber", val.getString("longnumber"));
      map.put("isleaf", val.getString("isleaf"));
      // parentIds collects every parent referenced and loadIds every id loaded. Their difference,
      // taken below, is the set of parents that the filters excluded.
      if (val.getDynamicObject("parent") != null) {
        parentIds.add(val.getDynamicObject("parent").getLong("id"));
      }
      loadIds.add(val.getLong("id"));
      // Rows are appended to their parent's list in the order the cache map returns them.
      curChild = childNodes.get(map.get("parentid"));
      if (curChild == null) {
        curChild = new ArrayList<>();
      }
      curChild.add(map);
      childNodes.put(map.get("parentid"), curChild);
    }

    // 满足lookup且筛选左侧树，需要补查父节点
    if (listShowParameter.isLookUp() && isFilterLeftTree) {
      parentIds.removeAll(loadIds);
      buildParentNode(parentIds, 0);
    }
  }

  /**
   * 获取父节点信息
   *
   * @param parentIds parentIds
   */
  private void buildParentNode(Set<Long> parentIds, int count) {
    // Recursion ends on an empty set or once count exceeds 50, so at most 51 levels of ancestors
    // are fetched.
    if (parentIds == null || parentIds.size() == 0
        || count > 50) {
      return;
    }

    // Ancestors are loaded by id only, so a disabled or filtered-out parent still appears as the
    // link in the tree.
    QFilter idFilter = new QFilter("id", QCP.in, parentIds);
    Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(
        "bos_costcenter", "id,number,name,parent,longnumber,isleaf", idFilter.toArray(), "number asc");
    // Reused to gather the parents of this level's nodes for the next call.
    parentIds = new HashSet<>(16);
    Set<Long> loadIds = new HashSet<>(16);
    for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
      DynamicObject val = entry.getValue();
      Map<String, String> map = new HashMap<>(16);
      map.put("id", val.getString("id"));
      map.put("number", val.getString("number"));
      map.put("name", val.getString("name"));
      map.put("text", val.getString("name"));
      map.put("parentid",
          val.getDynamicObject("parent") != null ? val.getDynamicObject("parent").getString("id")
              : "0");
      if (val.getDynamicObject("parent") != null) {
        parentIds.add(val.getDynamicObject("parent").getLong("id"));
      }
      loadIds.add(val.getLong("id"));
      map.put("longnumber", val.getString("longnumber"));
      map.put("isleaf", val.getString("isleaf"));
      // Groups rows under their parent id the same way initTreeData does.
      childNodes.computeIfAbsent(map.get("parentid"), s -> new ArrayList<>()).add(map);
    }
    count++;
    // Only ancestors not loaded yet, at this level or before it, move on to the next call.
    childNodes.values().forEach(nodes -> nodes.forEach(node -> loadIds.add(Long.valueOf(node.get("id")))));
    parentIds.removeAll(loadIds);
    buildParentNode(parentIds, count);
  }

  // endregion
  // region modeling for export

  @Override
  public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    // Counts the spreadsheet rows this batch will produce: one per entry row, or one for a record
    // with none. Example: two records with 3 and 0 entries give 4. cacheCount adds this to any
    // count already cached, so repeated calls accumulate.
    super.afterQueryOfExport(e);
    DynamicObject[] queryValues = e.getQueryValues();
    int count = 0;
    if (queryValues != null && queryValues.length > 0) {
      try {
        for (DynamicObject dynamicObject : queryValues) {
          DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
          if (entryEntity != null && entryEntity.size() > 0) {
            count += entryEntity.size();
          } else {
            count += 1;
          }
        }
      } catch (Exception ex) {
        // If reading the entries fails, the count falls back to one row per record.
        count = queryValues.length;
      }
    }
    cacheCount(count);
  }

  private void cacheCount(int count) {
    // A missing or empty cached value starts the total at 0. Example: cached "10" plus 4 stores
    // "14". A non-numeric cached value would make parseInt throw.
    String currCount = this.getPageCache().get("count");
    if (StringUtils.isEmpty(currCount)) {
      currCount = "0";
    }
    int total = Integer.parseInt(currCount) + count;
    this.getPageCache().put("count", String.valueOf(total));
  }

  /**
   * Reopens the exported workbook, finds the header row, maps header columns to the source fields,
   * and writes each cost center's source entries into its rows. The file is then overwritten in
   * place.
   */
  @Override
  public void afterExportFile(ExportFileEvent e) {
    super.afterExportFile(e);
    File file = e.getFile();
    if (file != null) {
      // Captions are the localized texts the header cells are compared against when a header has
      // no "#" part.
      String id = "ID";
      String number = ResManager.loadKDString("编码", "CostCenterTreeListPlugin_3", "bd-assistant-formplugin");
      String orgDuty = ResManager.loadKDString("类型", "CostCenterTreeListPlugin_4", "bd-assistant-formplugin");
      String sourceTypeObj = ResManager.loadKDString("来源类型", "CostCenterTreeListPlugin_5", "bd-assistant-formplugin");
      String dataNum = ResManager.loadKDString("来源数据.编码", "CostCenterTreeListPlugin_6", "bd-assistant-formplugin");
      String dataName = ResManager.loadKDString("来源数据.名称", "CostCenterTreeListPlugin_7", "bd-assistant-formplugin");
      String srcTypeNum = ResManager.loadKDString("来源类型.编码", "CostCenterTreeListPlugin_8", "bd-assistant-formplugin");
      String srcTypeName = ResManager.loadKDString("来源类型.名称", "CostCenterTreeListPlugin_9", "bd-assistant-formplugin");

      // The whole workbook is read into memory before the same file is opened for writing below.
      try (FileInputStream fis = new FileInputStream(file)) {
        Workbook wb = new XSSFWorkbook(fis);
        Sheet sheet = wb.getSheetAt(0);
        // 属性Number 与 所在单元格的index的映射关系
        Map<String, Integer> propNumMap = new HashMap<>();
        // 当前Sheet表中标题栏所在的行号
        int headIndex = this.getHeadIndex(sheet);
        // <number, List<DynamicObject>>，无来源数据时为null
        Map<String, List<DynamicObject>> costCenterSrcMap = new HashMap<>();
        // 来源数据ID的集合
        Set<Object> dataIdSet = new HashSet<>();
        Set<String> srcTypeNumSet = new HashSet<>();
        // getBatchSrcMap fills the three collections by side effect. The org duty and source data
        // lookups below depend on them, so its call must come first.
        this.getBatchSrcMap(sheet, headIndex, costCenterSrcMap, dataIdSet, srcTypeNumSet);
        Map<String, String> orgDutyMap = this.getBatchOrgDuty(costCenterSrcMap);
        Map<String, DynamicObject> srcTypeMap = this.getSrcTypeMap(dataIdSet, srcTypeNumSet);

        // 主单据编码所在行
        int currNumIndex = 0;
        // 当前行主单据编码对应的多条成本中心来源数据
        List<DynamicObject> currListData = null;
        // Iteration stops at the first missing row, unlike getBatchSrcMap, which runs to
        // getLastRowNum.
        for (int i = 0; sheet.getRow(i) != null; i++) {
          Row row = sheet.getRow(i);
          // 标题栏行
          if (i == headIndex) {
            for (int colNum = 0; colNum < row.getLastCellNum(); colNum++) {
              Cell cell = row.getCell(colNum);
              if (cell == null) {
                continue;
              }
              String colName = cell.getStringCellValue();
              String[] colNameArr = colName.split("#");
              // A header without "#" is matched on its text after the last "*", so "x*y" compares
              // "y" with the captions.
              if (colNameArr.length == 1) {
                String[] colPropNameArr = colNameArr[0].split("\\*");
                String propNum = colPropNameArr[colPropNameArr.length - 1];
                if (id.equals(propNum)) {
                  propNumMap.put("entryid", cell.getColumnIndex());
                } else if (number.equals(propNum)) {
                  propNumMap.put("number", cell.getColumnIndex());
                } else if (orgDuty.equals(propNum)) {
                  propNumMap.put("orgduty", cell.getColumnIndex());
                } else if (sourceTypeObj.equals(propNum)) {
                  propNumMap.put("sourcetypeobj", cell.getColumnIndex());
                } else if (dataNum.equals(propNum)) {
                  propNumMap.put("dataNum", cell.getColumnIndex());
                } else if (dataName.equals(propNum)) {
                  propNumMap.put("dataName", cell.getColumnIndex());
                } else if (srcTypeNum.equals(propNum)) {
                  propNumMap.put("srcTypeNum", cell.getColumnIndex());
                } else if (srcTypeName.equals(propNum)) {
                  propNumMap.put("srcTypeName", cell.getColumnIndex());
                }
              } else {
                // A header containing "#" is matched on the trimmed property key after the first
                // "#", using fillPropNumMap.
                String propNum = colNameArr[1].trim();
                fillPropNumMap(propNumMap, cell, propNum);
              }
            }
          }

          // 跳过表头行填充数据
          if (i <= headIndex) {
            continue;
          }
          // 空行时根据propNumMap取数据会报错
          if (row == null) {
            continue;
          }
          // A row with a number cell starts a cost center; following rows without one are its
          // further entries, matched by offset from that row. Example: number row 5 with 3 sources
          // gives rows 5, 6, 7 sources 0, 1, 2; row 8 needs index 3 and gets nothing.
          Cell numberCell =
              propNumMap.get("number") != null ? row.getCell(propNumMap.get("number")) : null;
          DynamicObject costCenterSource = null;
          if (numberCell != null) {
            List<DynamicObject> costCenterSourceList =
                costCenterSrcMap.get(numberCell.getStringCellValue());
            currNumIndex = i;
            currListData = costCenterSourceList;
            if (costCenterSourceList != null && !costCenterSourceList.isEmpty()) {
              costCenterSource = costCenterSourceList.get(0);
            }
            // Org duty is written only on the row that carries the number.
            this.setCellEntryValue(row, propNumMap.get("orgduty"),
                orgDutyMap.get(numberCell.getStringCellValue()));
          } else {
            // The size check keeps the offset within the current cost center's source list.
            if (currListData != null && !currListData.isEmpty()
                && currListData.size() > i - currNumIndex) {
              costCenterSource = currListData.get(i - currNumIndex);
            }
          }

          if (costCenterSource != null) {
            // srcTypeMap is keyed by the data record id as text, so the source's "data" value is
            // read as a string to match.
            DynamicObject data = srcTypeMap.get(costCenterSource.getString("data"));
            if (data != null) {
              this.setCellEntryValue(row, propNumMap.get("dataNum"), data.getString("dataNum"));
              this.setCellEntryValue(row, propNumMap.get("dataName"), data.getString("dataName"));
            }

            this.setCellEntryValue(row, propNumMap.get("entryid"), costCenterSource.getString("entryid"));
            this.setCellEntryValue(row, propNumMap.get("sourcetypeobj"), costCenterSource.getString("sourcetypeobj"));
            this.setCellEntryValue(row, propNumMap.get("srcTypeNum"), costCenterSource.getString("srcTypeNum"));
            this.setCellEntryValue(row, propNumMap.get("srcTypeName"), costCenterSource.getString("srcTypeName"));
          }
        }
        // If reading or writing fails, only the message is logged and the file keeps whatever
        // state it reached.
        FileOutputStream out = new FileOutputStream(file);
        wb.write(out);
        wb.close();
        out.close();
      } catch (IOException ex) {
        logger.error(ex.getMessage());
      }
    }
    // The count belongs to this export only; the next export from the page counts its own rows.
    this.getPageCache().remove("count");
  }

  /**
   * Looks up every exported cost center number in one query and maps number to org duty name.
   * Numbers with a null source list are included, because getBatchSrcMap keeps them as keys.
   */
  private Map<String, String> getBatchOrgDuty(Map<String, List<DynamicObject>> costCenterSrcMap) {
    Map<String, String> orgDutyMap = new HashMap<>(16);
    if (costCenterSrcMap == null || costCenterSrcMap.isEmpty()) {
      return orgDutyMap;
    }

    Set<String> costCenterNumSet = costCenterSrcMap.keySet();
    DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter",
        "number, orgduty.name AS orgduty", new QFilter[] {new QFilter("number", QCP.in, costCenterNumSet)});
    costCenters.forEach(e -> orgDutyMap.put(e.getString("number"), e.getString("orgduty")));
    return orgDutyMap;
  }

  private void fillPropNumMap(Map<String, Integer> propNumMap, Cell cell, String propNum) {
    // Maps property keys from headers of the form "caption#key" to the same internal keys used for
    // caption matching. Unknown keys are ignored.
    switch (propNum) {
      case "number":
        propNumMap.put("number", cell.getColumnIndex());
        break;
      case "orgduty":
        propNumMap.put("orgduty", cell.getColumnIndex());
        break;
      case "entryid":
        propNumMap.put("entryid", cell.getColumnIndex());
        break;
      case "sourcetypeobj":
        propNumMap.put("sourcetypeobj", cell.getColumnIndex());
        break;
      case "data.number":
        propNumMap.put("dataNum", cell.getColumnIndex());
        break;
      case "data.name":
        propNumMap.put("dataName", cell.getColumnIndex());
        break;
      case "sourcetype.number":
        propNumMap.put("srcTypeNum", cell.getColumnIndex());
        break;
      case "sourcetype.name":
        propNumMap.put("srcTypeName", cell.getColumnIndex());
        break;
      default:
        break;
    }
  }

  /**
   * Runs one query per source entity name, each filtered by the data ids of every entity type, and
   * merges the results keyed by id text. If two entities share an id, the one queried later wins.
   */
  private Map<String, DynamicObject> getSrcTypeMap(Set<Object> dataIdSet,
      Set<String> srcTypeNumSet) {
    Map<String, DynamicObject> srcTypeMap = new HashMap<>();
    for (String srcTypeNum : srcTypeNumSet) {
      DynamicObjectCollection datas = QueryServiceHelper.query(srcTypeNum,
          "id,number AS dataNum, name AS dataName", new QFilter[] {new QFilter("id", QCP.in, dataIdSet)});
      datas.forEach(e -> srcTypeMap.put(e.getString("id"), e));
    }

    return srcTypeMap;
  }

  /**
   * Finds the number column in the header row and collects the numbers from every later row. It
   * then loads all source rows for those cost centers in one query and groups them by cost center
   * number.
   */
  private void getBatchSrcMap(Sheet sheet, int headIndex,
      Map<String, List<DynamicObject>> costCenterSrcMap, Set<Object> dataIdSet, Set<String> srcTypeNumSet) {
    String propNumber = ResManager.loadKDString("编码", "CostCenterTreeListPlugin_3", "bd-assistant-formplugin");
    List<String> numberList = new ArrayList<>();
    // Stays 0 when no header cell matches, so the first column is read as the number.
    int numberIndex = 0;
    for (int i = 0; i <= sheet.getLastRowNum(); i++) {
      // 循环行Row
      Row row = sheet.getRow(i);

      if (i == headIndex) {// 循环列Cell
        for (int colNum = 0; colNum < row.getLastCellNum(); colNum++) {
          Cell cell = row.getCell(colNum);
          if (cell == null) {
            continue;
          }
          String colName = cell.getStringCellValue();
          String[] colNameArr = colName.split("#");
          if (colNameArr.length == 1) {
            // 编码*集合类型#编码.编码=**
            String[] colPropNameArr = colNameArr[0].split("\\*");
            // 编码*集合类型#编码.编码
            String propNum = colPropNameArr[colPropNameArr.length - 1];
            if (propNumber.equals(propNum)) {
              numberIndex = cell.getColumnIndex();
              // The first matching header column wins; later duplicates are ignored.
              break;
            }
          } else {
            // 名称#name
            String propNum = colNameArr[1].trim();
            if ("number".equals(propNum)) {
              numberIndex = cell.getColumnIndex();
              break;
            }
          }
        }
      }

      // 填充数据
      if (i > headIndex) {
        Cell numberCell = row.getCell(numberIndex);
        if (numberCell != null) {
          numberList.add(numberCell.getStringCellValue());
        } else {
          logger.info(String.format(
              "numberCell = null，i=%s，headIndex=%s，numberIndex=%s", i, headIndex, numberIndex));
        }
      }
    }

    QFilter[] filters = {new QFilter("costcenter.number", QCP.in, numberList)};
    // sourcetypeobj and srcTypeName both come from sourcetype.name and so hold the same text.
    String selectFields =
        "id AS entryid,costcenter.number AS costCenterNum,sourcetype.name AS sourcetypeobj,data AS data,"
            + "sourcetype.number AS srcTypeNum,sourcetype.name AS srcTypeName";
    DynamicObjectCollection costCenterSources =
        QueryServiceHelper.query("bos_costcentersource", selectFields, filters);
    for (DynamicObject costCenterSource : costCenterSources) {
      costCenterSrcMap
          .computeIfAbsent(costCenterSource.getString("costCenterNum"), s -> new ArrayList<>())
          .add(costCenterSource);
      dataIdSet.add(costCenterSource.get("data"));
      // Blank type numbers are skipped, so getSrcTypeMap queries only named entities.
      if (!StringUtils.isEmpty(costCenterSource.getString("srcTypeNum"))) {
        srcTypeNumSet.add(costCenterSource.getString("srcTypeNum"));
      }
    }

    // Numbers without sources are stored with a null list, which afterExportFile treats as having
    // no entries to fill.
    for (String number : numberList) {
      if (costCenterSrcMap.containsKey(number)) {
        continue;
      }
      costCenterSrcMap.put(number, null);
    }
  }

  /**
   * 获取表头index
   *
   * @param sheet sheet
   * @return 表头index
   */
  private int getHeadIndex(Sheet sheet) {
    // 无缓存，说明表头index为0
    if (this.getPageCache().get("count") == null) {
      return 0;
    }
    // The header row is the last row index minus the cached data row count. Example: lastRowNum 12
    // and count 10 put the header at row 2 and data in rows 3 to 12. This holds only when
    // afterQueryOfExport counted exactly the rows written.
    int count = Integer.parseInt(this.getPageCache().get("count"));
    int lastRowNum = sheet.getLastRowNum();
    return lastRowNum - count;
  }

  /**
   * 给分录实体赋值
   *
   * @param row row
   * @param cellIndex cellIndex
   * @param propValue propValue
   */
  private void setCellEntryValue(Row row, Integer cellIndex, String propValue) {
    // A null index means the header lacked that column, so the value is silently dropped.
    if (cellIndex == null) {
      return;
    }
    Cell currCell = row.getCell(cellIndex);
    if (currCell == null) {
      currCell = row.createCell(cellIndex);
    }
    currCell.setCellValue(propValue);
  }

  /**
   * Chooses the permission app id from the form's app number, compared in lower case. Unknown apps
   * get the same id as "basedata".
   */
  private String getAppId() {
    String appId = null;
    String appNumber = getView().getFormShowParameter().getAppId().toLowerCase();
    switch (appNumber) {
      case "basedata":
        appId = "83bfebc8000037ac";
        break;
      case "sca":
        appId = APPID_SCA;
        break;
      case "aca":
        appId = APPID_ACA;
        break;
      default:
        appId = "83bfebc8000037ac";
        break;
    }
    return appId;
  }

  /**
   * Resolves the source data name of each entry row on the current page and writes it into the
   * "sourcedata" cell of that row. Entries are joined to their source type's business object, then
   * to the matching record's name in that object.
   */
  private void setSourceData() {
    BillList billList = getControl("billlistap");
    ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
    if (rows.isEmpty()) {
      return;
    }
    // At most 100 source types are read; entries whose type falls outside them get no name.
    DataSet sourceTypeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getSourceType",
        "bos_costcentersourcetype", "id,bizobject", null, null, 100);
    // The second filter drops rows with entry id 0, which have no entry to resolve.
    QFilter[] filters = new QFilter[] {
        new QFilter("entryentity.id", QCP.in, rows.getEntryPrimaryKeyValues()),
        new QFilter("entryentity.id", QCP.large_than, 0L)};
    DataSet entryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".sourceDataSet",
        "bos_costcenter",
        "entryentity.id entryid,entryentity.sourcetype sourcetypeid,entryentity.data dataid", filters,
        null);
    // copy() leaves sourceTypeDataSet itself for the per-type pass in getSourceTypeDataSet.
    entryDataSet =
        entryDataSet.leftJoin(sourceTypeDataSet.copy()).on("sourcetypeid", "id")
            .select(new String[] {"entryid", "sourcetypeid", "dataid"}, new String[] {"bizobject"})
            .finish();
    entryDataSet = this.getSourceTypeDataSet(entryDataSet, sourceTypeDataSet);
    // Null means no entry belongs to any of the loaded source types, so no cell is changed.
    if (entryDataSet == null) {
      return;
    }
    Map<Long, String> result = new HashMap<>(16);
    Iterator<kd.bos.algo.Row> it = entryDataSet.iterator();
    while (it.hasNext()) {
      kd.bos.algo.Row row = it.next();
      result.put(row.getLong("entryid"), row.getString("name"));
    }
    for (ListSelectedRow row : rows) {
      String value = result.get(row.getEntryPrimaryKeyValue());
      // Rows whose name is missing or empty keep their current cell value.
      if (StringUtils.isEmpty(value)) {
        continue;
      }
      billList.setCellFieldValue("sourcedata", row.getRowKey(), value);
    }
  }

  /**
   * 更新成本中心的长编码
   */
  private void updateCostCenterLongNumber() {
    // 查出所有的顶层节点数据
    QFilter qFilter = new QFilter("parent", QCP.equals, 0L);
    // Top-level cost centers have parent 0. Their long number is their own number and their full
    // name their own name, which seeds the recursion.
    DataSet updateDataSet = QueryServiceHelper.queryDataSet("queryCostCenter", "bos_costcenter",
        "id,parent,number,name", qFilter.toArray(), null);

    Map<Long, String> longNumberMap = new HashMap<>(256);
    Map<Long, String> fullNameMap = new HashMap<>(256);
    Set<Long> rootParentIds = new HashSet<>(16);
    for (kd.bos.algo.Row row : updateDataSet) {
      Long id = row.getLong("id");
      String number = row.getString("number");
      String name = row.getString("name");
      longNumberMap.put(id, number);
      fullNameMap.put(id, name);
      rootParentIds.add(id);
    }
    // 递归查询下级数据并拼接
    String longNumberDLM = CostCenterTreeUtils.getLongNumberDML();
    // queryChildData extends both maps level by level. Example: root number "01" and child number
    // "02" give the child "01", the delimiter, then "02".
    queryChildData(rootParentIds, longNumberMap, fullNameMap, longNumberDLM);
    // Only cost centers reachable from a top-level node get new values; all of them are saved in
    // one update call.
    if (longNumberMap.size() > 0) {
      QFilter idQFilter = new QFilter("id", QCP.in, longNumberMap.keySet());
      DynamicObject[] costCenterBills = BusinessDataServiceHelper.load("bos_costcenter",
          "id,longnumber,fullname", idQFilter.toArray());
      for (DynamicObject costCenter : costCenterBills) {
        long costCenterId = costCenter.getLong("id");
        costCenter.set("longnumber", longNumberMap.get(costCenterId));
        costCenter.set("fullname", fullNameMap.get(costCenterId));
      }
      SaveServiceHelper.update(costCenterBills);
    }
    this.getView().showSuccessNotification(ResManager.loadKDString("长编码更新成功。",
        "CostCenterTreeListPlugin_10", "bd-assistant-formplugin", new Object[0]));
    this.getView().invokeOperation("refresh");
  }

  /**
   * 递归查询成本中心的下级数据
   *
   * @param parentIds 父id
   * @param longNumberMap <id, longnumber>
   * @param fullNameMap <id, fullname>
   */
  private void queryChildData(Set<Long> parentIds, Map<Long, String> longNumberMap,
      Map<Long, String> fullNameMap, String longNumberDLM) {
    // Each call queries the children of the previous level in one query and derives their values
    // from their parents' entries in the maps. It stops when a level returns no rows.
    QFilter parentFilter = new QFilter("parent", QCP.in, parentIds);
    DataSet levelDataSet =
        QueryServiceHelper.queryDataSet("queryCostCenter", "bos_costcenter", "id,parent,number,name",
            parentFilter.toArray(), null);
    if (levelDataSet == null || levelDataSet.isEmpty()) {
      return;
    }
    Set<Long> currentParentIds = new HashSet<>(16);
    // Long number and full name share one pattern: the parent value, the delimiter, then the
    // node's own value.
    String longNumberFormat = "%s" + longNumberDLM + "%s";
    for (kd.bos.algo.Row row : levelDataSet) {
      long parentId = row.getLong("parent");
      Long id = row.getLong("id");
      String number = row.getString("number");
      String name = row.getString("name");
      String parentNumber = longNumberMap.get(parentId);
      String parentName = fullNameMap.get(parentId);
      String longNumber = String.format(longNumberFormat, parentNumber, number);
      String fullName = String.format(longNumberFormat, parentName, name);
      longNumberMap.put(id, longNumber);
      fullNameMap.put(id, fullName);
      currentParentIds.add(id);
    }

    queryChildData(currentParentIds, longNumberMap, fullNameMap, longNumberDLM);
  }

  /**
   * 同步分录数据
   */
  private void updateCostCenterEntryData() {
    // Copies rows from T_BAS_COSTCENTERSOURCE into T_BAS_COSTCENTERENTRY, but only for cost
    // centers that have no rows in the entry table yet. It keeps the cost center id, sequence,
    // data id and source type.
    DBRoute route = DBRoute.of("sys");
    String strSql =
        "SELECT FCOSTCENTERID,FSOURCETYPEID,FDATAID,FSEQ FROM T_BAS_COSTCENTERSOURCE WHERE FCOSTCENTERID "
            + "NOT IN (SELECT FID FROM T_BAS_COSTCENTERENTRY);";
    DataSet updateDataSet = DB.queryDataSet(this.getClass().getName() + ".updateCostCenterEntryData",
        route, strSql);
    // The row count is taken on a copy so the original dataset can still be iterated below. It
    // also sizes the block of new entry ids.
    int count = updateDataSet.copy().count("FCOSTCENTERID", false);
    Iterator<kd.bos.algo.Row> it = updateDataSet.iterator();
    // One generated id per source row, consumed in iteration order through index.
    long[] ids = DB.genLongIds("T_BAS_COSTCENTERENTRY", count);
    String insertSql =
        "INSERT INTO T_BAS_COSTCENTERENTRY(FID,FENTRYID,FSEQ,FDATAID,FSOURCETYPEID) VALUES(?,?,?,?,?);";
    List<Object[]> params = new ArrayList<>(16);
    int index = 0;
    while (it.hasNext()) {
      kd.bos.algo.Row row = it.next();
      SqlParameter[] param = {new SqlParameter(":FID", Types.BIGINT, row.getLong("FCOSTCENTERID")),
          new SqlParameter(":FENTRYID", Types.BIGINT, ids[index]),
          new SqlParameter(":FSEQ", Types.INTEGER, row.getInteger("FSEQ")),
          new SqlParameter(":FDATAID", Types.BIGINT, row.getLong("FDATAID")),
          new SqlParameter(":FSOURCETYPEID", Types.BIGINT, row.getLong("FSOURCETYPEID"))};
      params.add(param);
      index++;
    }

    // With nothing to copy, a message is shown and nothing is written.
    if (params.isEmpty()) {
      this.getView().showMessage(ResManager.loadKDString("无需同步分录数据。",
          "CostCenterTreeListPlugin_11", "bd-assistant-formplugin", new Object[0]));
      return;
    }
    // All inserts go to the database in a single batch.
    DB.executeBatch(route, insertSql, params);
    this.getView().showSuccessNotification(ResManager.loadKDString("同步分录数据操作成功。",
        "CostCenterTreeListPlugin_12", "bd-assistant-formplugin", new Object[0]));
    this.getView().invokeOperation("refresh");

  }

  /**
   * For each source type's business object, loads the names of the records referenced by entries
   * of that type. The first non-null result is kept and the rest are unioned onto it. Returns null
   * when no type has entries; otherwise returns entries left-joined to the names on data id and
   * business object.
   */
  private DataSet getSourceTypeDataSet(DataSet entryDataSet, DataSet sourceTypeDataSet) {
    Iterator<kd.bos.algo.Row> it = sourceTypeDataSet.iterator();
    List<DataSet> dataSets = new ArrayList<>(3);
    DataSet data = null;
    while (it.hasNext()) {
      String entityName = it.next().getString("bizobject");
      DataSet bizObjectDataSet = this.getBizObjectDataSet(entryDataSet, entityName);
      if (bizObjectDataSet == null) {
        continue;
      }

      if (data == null) {
        data = bizObjectDataSet;
      } else {
        dataSets.add(bizObjectDataSet);
      }
    }

    if (data == null) {
      return null;
    }
    // union is called only when at least two types produced results.
    data = dataSets.isEmpty() ? data : data.union(dataSets.toArray(new DataSet[0]));
    entryDataSet = entryDataSet
        .leftJoin(data).on("dataid", "id").on("bizobject", "bizobject")
        .select(new String[] {"entryid", "sourcetypeid", "dataid", "bizobject"},
            new String[] {"name"})
        .finish();
    return entryDataSet;
  }

  private DataSet getBizObjectDataSet(DataSet entryDataSet, String entityName) {
    // Selects the entries whose business object is this entity, then collects their distinct data
    // ids.
    DataSet data = entryDataSet.copy().filter(String.format("bizobject = '%s'", entityName));
    Set<Long> ids = new HashSet<>();
    Iterator<kd.bos.algo.Row> it = data.iterator();
    while (it.hasNext()) {
      ids.add(it.next().getLong("dataid"));
    }
    // Null marks a type with no entries, so getSourceTypeDataSet skips it.
    if (ids.isEmpty()) {
      return null;
    }
    QFilter[] filters = new QFilter[] {new QFilter("id", QCP.in, ids)};
    // The constant bizobject column lets the later join match on both data id and entity, so ids
    // repeated across entities stay apart.
    return QueryServiceHelper.queryDataSet(
        this.getClass().getName() + ".getDataSetNameById." + entityName, entityName,
        String.format("id,name,'%s' bizobject", entityName), filters, null);
  }

  // endregion
}
