/*
 * Builds the expense-item tree shown beside a list, limited to one org. The org id comes from the
 * common filter: filterContainerInit caches the useorg.id default once, and
 * filterContainerSearchClick overwrites it on each search. Both store it under "orgid" in the page
 * cache and then refresh the tree from its root. refreshNode reads that cached id, falling back to
 * the useOrgId show parameter, and for the root calls loadAppNodes, which merges first-level items
 * from getParentData with deeper items from getChildData into one linked tree. Each loader takes
 * control-strategy-5 items for every org and, when an org is set, items that org created plus
 * strategy 1 or 2 items of other orgs that the usage register assigns to it.
 */
package kd.bd.assistant.plugin.er.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ExpenseItemFilterTreeView
  extends AbstractTreeListPlugin
{
  /**
   * Same key as the literal passed to setVisible in initTreeToolbar.
   */
  private static final String KEY_TREEBUTTONPANEL = "flexpanel_treebtn";
  
  public void initTreeToolbar(EventObject e)
  {
    super.initTreeToolbar(e);
    // The tree's button panel is hidden only after the base class has built the toolbar.
    getView().setVisible(Boolean.valueOf(false), new String[] { "flexpanel_treebtn" });
  }
  
  /**
   * Runs on every search: the newly chosen org replaces any cached one, including one cached by
   * filterContainerInit.
   */
  public void filterContainerSearchClick(FilterContainerSearchClickArgs args)
  {
    super.filterContainerSearchClick(args);
    Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
    if (currentCommonFilter != null)
    {
      List<Object> list = currentCommonFilter.get("Value");
      // Only the first selected value of the common filter is used as the org id; with the org
      // cleared (no value) none is cached, and the tree holds the items of every org.
      String filterOrgId = list == null || list.isEmpty() ? null : (String)list.get(0);
      // The cache entry is what refreshNode reads, so it must be written before the refresh calls
      // below.
      getPageCache().put("orgid", filterOrgId);
      IListView view = (IListView)getView();
      ITreeListView treeListView = view.getTreeListView();
      
      // Focusing the root first makes getCurrentNodeId below return the root, so the refresh
      // rebuilds the whole tree rather than the node the user last had open.
      treeListView.focusRootNode();
      TreeListModel treeModel = (TreeListModel)view.getTreeListView().getTreeModel();
      
      List<QFilter> filter = treeModel.getTreeFilter();
      treeModel.setTreeFilter(filter);
      
      // The model node is refreshed before the view node, so the view redraws from the reloaded
      // model.
      treeModel.refreshNode(treeModel.getCurrentNodeId());
      
      view.getTreeListView().refreshTreeNode(treeModel.getCurrentNodeId().toString(), false);
    }
  }
  
  /**
   * Picks the starting org from the filter's default values, so the first tree load is already
   * limited to that org.
   */
  public void filterContainerInit(FilterContainerInitArgs args)
  {
    super.filterContainerInit(args);
    List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
    if ((commonFilterColumns == null) || (commonFilterColumns.isEmpty())) {
      return;
    }
    // Once an org is cached, a later init leaves it and the tree alone, so a search choice is not
    // reset to the default.
    if (getPageCache().get("orgid") == null)
    {
      String filterOrgId = null;
      for (FilterColumn commonFilterColumn : commonFilterColumns)
      {
        String fieldName = commonFilterColumn.getFieldName();
        // If several columns matched, the last one's default would win. If none matches, nothing
        // is cached, but the tree is still refreshed below.
        if ("useorg.id".equalsIgnoreCase(fieldName))
        {
          List<Object> defaultValues = commonFilterColumn.getDefaultValues();
          filterOrgId = (String)defaultValues.get(0);
          getPageCache().put("orgid", filterOrgId);
        }
      }
      IListView view = (IListView)getView();
      ITreeListView treeListView = view.getTreeListView();
      treeListView.focusRootNode();
      TreeListModel treeModel = (TreeListModel)view.getTreeListView().getTreeModel();
      List<QFilter> filter = treeModel.getTreeFilter();
      treeModel.setTreeFilter(filter);
      treeModel.refreshNode(treeModel.getCurrentNodeId());
      view.getTreeListView().refreshTreeNode(treeModel.getCurrentNodeId().toString(), false);
    }
  }
  
  /**
   * Supplies the children of the node being expanded or refreshed. Only the root triggers a
   * database load; deeper nodes reuse the children that loadAppNodes already linked.
   */
  public void refreshNode(RefreshNodeEvent e)
  {
    TreeNode root = getTreeModel().getRoot();
    String orgid = getPageCache().get("orgid");
    Object useOrgId = getView().getFormShowParameter().getCustomParam("useOrgId");
    // The cached filter org takes precedence; the useOrgId show parameter is used only while
    // nothing is cached.
    if ((useOrgId != null) && (orgid == null)) {
      orgid = String.valueOf(useOrgId);
    }
    String currNodeId = (String)e.getNodeId();
    TreeNode currNode = root.getTreeNode(currNodeId, 10);
    if ((currNode.getChildren() != null) && (!currNode.getChildren().isEmpty())) {
      // A root that already has children is rebuilt anyway, so a changed org takes effect. The
      // view node is then redrawn.
      if (StringUtils.equals(currNodeId, root.getId()))
      {
        e.setChildNodes(loadAppNodes(orgid));
        
        getTreeListView().refreshTreeNode(currNodeId);
      }
      else
      {
        e.setChildNodes(currNode.getChildren());
      }
    } else if (StringUtils.equals(currNodeId, root.getId())) {
      // The first expansion of the still-empty root loads the tree. An empty non-root node gets
      // null, which means it has no children.
      e.setChildNodes(loadAppNodes(orgid));
    } else {
      e.setChildNodes(null);
    }
  }
  
  /**
   * Both lists are merged into one map keyed by node id, and each node is then linked under the
   * node its parent id points to. Level-1 nodes carry parent id "0", which is never a key here, so
   * they stay top-level and the returned parentNodes list is the tree's first layer with
   * descendants attached. If an id shows up twice, the child entry replaces the parent entry in
   * the map. Sibling order follows HashMap iteration, not query order.
   */
  private List<TreeNode> loadAppNodes(String orgid)
  {
    List<TreeNode> parentNodes = getParentData(orgid);
    List<TreeNode> childNodes = getChildData(orgid);
    
    // Sized for every loaded node, so no rehashing occurs while filling.
    Map<String, TreeNode> allNodes = new HashMap(parentNodes.size() + childNodes.size());
    for (TreeNode node : parentNodes) {
      allNodes.put(node.getId(), node);
    }
    for (TreeNode node : childNodes) {
      allNodes.put(node.getId(), node);
    }
    getNonPronitData();
    for (TreeNode node : allNodes.values())
    {
      // A node whose parent id is not among the loaded ids is linked nowhere. Because only
      // parentNodes is returned, it and its subtree are absent from the tree.
      TreeNode parentnode = allNodes.get(node.getParentid());
      if (parentnode != null) {
        parentnode.addChild(node);
      }
    }
    return parentNodes;
  }
  
  private List<TreeNode> getNonPronitData()
  {
    List<TreeNode> NonPronitNode = new ArrayList();
    return NonPronitNode;
  }
  
  /**
   * Returns the first-level items visible to orgid, each with parent id "0". With orgid null, only
   * the strategy-5 items are returned.
   */
  private List<TreeNode> getParentData(String orgid)
  {
    List<TreeNode> parentNodes = new ArrayList(8);
    
    // Strategy-5 first-level items are loaded regardless of org.
    QFilter[] filters = { new QFilter("level", "=", "1"), new QFilter("ctrlstrategy", "=", "5") };
    DynamicObject[] strategy5Expenses = BusinessDataServiceHelper.load("er_expenseitemedit", "id,number, name, parent.id, parent.number,longnumber", filters);
    for (DynamicObject expense : strategy5Expenses)
    {
      TreeNode node = new TreeNode();
      String nodeID = expense.getString("id");
      String longnumber = expense.getString("longnumber");
      node.setId(nodeID);
      node.setParentid("0");
      node.setText(expense.getString("name"));
      node.setLongNumber(longnumber);
      parentNodes.add(node);
    }
    if (orgid != null)
    {
      // First-level items the org itself created, with any strategy except 5.
      QFilter[] createOrgFilters = { new QFilter("level", "=", "1"), new QFilter("ctrlstrategy", "!=", "5"), new QFilter("createorg", "=", orgid) };
      DynamicObject[] allExpense = BusinessDataServiceHelper.load("er_expenseitemedit", "id,number, name, parent.id, parent.number,longnumber", createOrgFilters);
      for (DynamicObject expense : allExpense)
      {
        TreeNode node = new TreeNode();
        String nodeID = expense.getString("id");
        String longnumber = expense.getString("longnumber");
        
        node.setId(nodeID);
        node.setParentid("0");
        node.setText(expense.getString("name"));
        node.setLongNumber(longnumber);
        parentNodes.add(node);
      }
      // Strategy 2 and strategy 1 items created by other orgs are only candidates. Their ids feed
      // the usage-register query below.
      QFilter[] strategy2Filters = { new QFilter("level", "=", "1"), 
        new QFilter("ctrlstrategy", "=", "2"), 
        new QFilter("createorg", "!=", orgid) };
      QFilter[] strategy1Filters = { new QFilter("level", "=", "1"), 
        new QFilter("ctrlstrategy", "=", "1"), 
        new QFilter("createorg", "!=", orgid) };
      DynamicObject[] strategy2Expenses = BusinessDataServiceHelper.load("er_expenseitemedit", "id,number, name, parent.id, parent.number,longnumber", strategy2Filters);
      DynamicObject[] strategy1Expenses = BusinessDataServiceHelper.load("er_expenseitemedit", "id,number, name, parent.id, parent.number,longnumber", strategy1Filters);
      
      List<String> items = new ArrayList();
      if (strategy2Expenses != null) {
        for (DynamicObject expense : strategy2Expenses) {
          items.add(expense.getString("id"));
        }
      }
      if (strategy1Expenses != null) {
        for (DynamicObject expense : strategy1Expenses) {
          items.add(expense.getString("id"));
        }
      }
      // items created by other orgs are kept only where the usage register assigns them to this org
      String sqlfmt = "select t1.fuseorgid fuserorgid,t3.fname name,t2.fparentid parent , t2.fid itemid, t2.flongnumber longnumber from t_er_expenseitemusereg t1 left join t_er_expenseitem t2 on t1.fdataid = t2.fid left join t_er_expenseitem_l t3 on t1.fdataid = t3.fid where t3.flocaleid = 'zh_CN' and t1.fdataid in ('%s')";
      // Each id is wrapped in quotes by the format. For example, ids 11 and 12 join to 11','12,
      // giving in ('11','12').
      String sql = String.format(sqlfmt, new Object[] { join(items, "','") });
      // The query runs on the "sys" route; names come from the zh_CN rows of the localized table.
      DataSet ds = DB.queryDataSet(ExpenseItemFilterTreeView.class.getName(), DBRoute.of("sys"), sql);Throwable e = null;
      try
      {
        for (Row row : ds)
        {
          String userorgid = row.getString("fuserorgid");
          // An item registered to several orgs returns one row per org; only rows for orgid become
          // nodes.
          if (orgid.equals(userorgid))
          {
            TreeNode node = new TreeNode();
            String nodeID = row.getString("itemid");
            String longnumber = row.getString("longnumber");
            node.setId(nodeID);
            // Register rows here are first-level items, so they are made top-level like the other
            // parent nodes.
            node.setParentid("0");
            node.setText(row.getString("name"));
            node.setLongNumber(longnumber);
            parentNodes.add(node);
          }
        }
      }
      catch (Throwable e1)
      {
        // Records the failure so that the finally block can attach any close error to it, then
        // rethrows it unchanged.
        e = e1;throw e1;
      }
      finally
      {
        // The DataSet is closed on every path. A close error after an earlier failure is added as
        // suppressed, so the original exception is the one that propagates.
        if (ds != null) {
          if (e != null) {
            try
            {
              ds.close();
            }
            catch (Throwable e1)
            {
              e.addSuppressed(e1);
            }
          } else {
            ds.close();
          }
        }
      }
    }
    return parentNodes;
  }
  
  /**
   * Returns Object because it only feeds String.format; an empty list yields an empty string.
   */
  private Object join(List<String> items, String separator)
  {
    return items.stream().collect(Collectors.joining(separator));
  }
  
  /**
   * Mirrors getParentData for items below the first level. The difference is that each node keeps
   * its real parent id, so loadAppNodes can link it.
   */
  private List<TreeNode> getChildData(String orgid)
  {
    List<TreeNode> childNodes = new ArrayList();
    
    ORM orm = ORM.create();
    
    QFilter[] filters = { new QFilter("level", "!=", "1"), new QFilter("ctrlstrategy", "=", "5") };
    // The rows are sorted by level, so shallower items come before deeper ones in childNodes.
    DataSet ds = orm.queryDataSet("er_expenseitemedit", "er_expenseitemedit", "id,number, name, parent.id, parent.number,longnumber", filters, "level");Throwable e = null;
    try
    {
      Iterator<Row> rows = ds.iterator();
      while (rows.hasNext())
      {
        Row row = rows.next();
        TreeNode node = new TreeNode();
        // Parent ids come from the entity's parent reference and must match ids loaded by one of
        // the two loaders, or the node stays unlinked.
        String parentId = row.getString("parent.id");
        String nodeID = row.getString("id");
        String longnumber = row.getString("longnumber");
        node.setId(nodeID);
        node.setParentid(parentId);
        node.setLongNumber(longnumber);
        node.setText(row.getString("name"));
        childNodes.add(node);
      }
    }
    catch (Throwable e1)
    {
      // The same close-and-suppress handling as in getParentData, here for the ORM DataSet.
      e = e1;throw e1;
    }
    finally
    {
      if (ds != null) {
        if (e != null) {
          try
          {
            ds.close();
          }
          catch (Throwable e1)
          {
            e.addSuppressed(e1);
          }
        } else {
          ds.close();
        }
      }
    }
    if (orgid != null)
    {
      // Deeper items the org created, with any strategy except 5.
      QFilter[] createOrgFilters = { new QFilter("level", "!=", "1"), new QFilter("ctrlstrategy", "!=", "5"), new QFilter("createorg", "=", orgid) };
      DynamicObject[] allExpense = BusinessDataServiceHelper.load("er_expenseitemedit", "id,number, name, parent.id, parent.number,longnumber", createOrgFilters);
      
      for (DynamicObject expense : allExpense)
      {
        TreeNode node = new TreeNode();
        String parentId = expense.getString("parent.id");
        String nodeID = expense.getString("id");
        String longnumber = expense.getString("longnumber");
        node.setId(nodeID);
        node.setParentid(parentId);
        node.setText(expense.getString("name"));
        node.setLongNumber(longnumber);
        childNodes.add(node);
      }
      // Candidate ids from other orgs, filtered through the usage register below as in
      // getParentData.
      QFilter[] strategy2Filters = { new QFilter("level", "!=", "1"), 
        new QFilter("ctrlstrategy", "=", "2"), 
        new QFilter("createorg", "!=", orgid) };
      QFilter[] strategy1Filters = { new QFilter("level", "!=", "1"), 
        new QFilter("ctrlstrategy", "=", "1"), 
        new QFilter("createorg", "!=", orgid) };
      DynamicObject[] strategy2Expenses = BusinessDataServiceHelper.load("er_expenseitemedit", "id,number, name, parent.id, parent.number,longnumber", strategy2Filters);
      DynamicObject[] strategy1Expenses = BusinessDataServiceHelper.load("er_expenseitemedit", "id,number, name, parent.id, parent.number,longnumber", strategy1Filters);
      
      List<String> items = new ArrayList();
      if (strategy2Expenses != null) {
        for (DynamicObject expense : strategy2Expenses) {
          items.add(expense.getString("id"));
        }
      }
      if (strategy1Expenses != null) {
        for (DynamicObject expense : strategy1Expenses) {
          items.add(expense.getString("id"));
        }
      }
      // items created by other orgs are kept only where the usage register assigns them to this org
      String sqlfmt = "select t1.fuseorgid fuserorgid,t3.fname name,t2.fparentid parent , t2.fid itemid, t2.flongnumber longnumber from t_er_expenseitemusereg t1 left join t_er_expenseitem t2 on t1.fdataid = t2.fid left join t_er_expenseitem_l t3 on t1.fdataid = t3.fid where t3.flocaleid = 'zh_CN' and t1.fdataid in ('%s')";
      String sql = String.format(sqlfmt, new Object[] { join(items, "','") });
      // A separate exception variable is used because e still belongs to the first DataSet's
      // block.
      DataSet useRegDs = DB.queryDataSet(ExpenseItemFilterTreeView.class.getName(), DBRoute.of("sys"), sql);Throwable e1 = null;
      try
      {
        for (Row row : useRegDs)
        {
          String userorgid = row.getString("fuserorgid");
          if (orgid.equals(userorgid))
          {
            TreeNode node = new TreeNode();
            String nodeID = row.getString("itemid");
            String longnumber = row.getString("longnumber");
            // The parent id comes from the register query's "parent" alias of fparentid, not from
            // an entity reference.
            String parentid = row.getString("parent");
            node.setId(nodeID);
            node.setParentid(parentid);
            node.setText(row.getString("name"));
            node.setLongNumber(longnumber);
            childNodes.add(node);
          }
        }
      }
      catch (Throwable e2)
      {
        e1 = e2;throw e2;
      }
      finally
      {
        if (useRegDs != null) {
          if (e1 != null) {
            try
            {
              useRegDs.close();
            }
            catch (Throwable e2)
            {
              e1.addSuppressed(e2);
            }
          } else {
            // Closed on normal completion; the catch and suppress path above covers failures.
            useRegDs.close();
          }
        }
      }
    }
    return childNodes;
  }
}
