/*
 * Finds the organizations of one view whose name or number contains the search text, and steps
 * through the matches one per call, checking and focusing each in a tree control. The public
 * searchTreeNode queries only when the text differs from the previous call. It keeps the remaining
 * matches, a map from org id to long number, and the parent ids already expanded in the page
 * cache, under keys built from the page id and the view parameter. Each call consumes the head of
 * the cached list, and the cycle resets once the list is empty. removeSearchCache drops all four
 * entries.
 */
package kd.bos.orgview.costcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostOrgViewSchemaTreeUtils {

	public CostOrgViewSchemaTreeUtils() {
	}

	/**
	 * Key fragment for the cached map from org id to long number; a fresh search fills it and
	 * repeat calls read it back.
	 */
	public static final String CACHE_KEY_LONGNUMBER = "_longNumberCacheKey_";

	/**
	 * Key fragment for the JSON list of matches not yet shown; the head of the list is removed
	 * after each call.
	 */
	public static final String CACHE_KEY_SEARCH_NODES = "_searchNodes_";

	/**
	 * Key fragment for the text of the previous call, which decides between a fresh query and
	 * stepping through the cache.
	 */
	public static final String CACHE_KEY_OLD_SEARCH_TEXT = "_oldSearchText_";

	/**
	 * 根据该缓存key的值判断取出缓存中的id，若是同级搜索则父节点不展开
	 */
	public static final String CACHE_KEY_PARENTID = "_parentIdCacheKey_";

	/**
	 * Clears every search entry for this page and view parameter, including the parent-id list,
	 * which searchTreeNode itself never removes when the text changes.
	 */
	public static void removeSearchCache(IFormView view, String costParam) {
		IPageCache pageCache = view.getService(IPageCache.class);
		pageCache.remove(getLongNumberCacheKey(view, costParam));
		pageCache.remove(getSearchNodesCacheKey(view, costParam));
		pageCache.remove(getOldSearchTextCacheKey(view, costParam));
		pageCache.remove(getParentIdCacheKey(view, costParam));
	}

	/**
	 * Keys join page id, fragment and view parameter, e.g. page "p1" and view "100" give
	 * "p1_longNumberCacheKey_100", so two trees on one page keep separate state.
	 */
	private static String getLongNumberCacheKey(IFormView view, String costParam) {
		return view.getPageId() + CACHE_KEY_LONGNUMBER + costParam;
	}

	private static String getSearchNodesCacheKey(IFormView view, String costParam) {
		return view.getPageId() + CACHE_KEY_SEARCH_NODES + costParam;
	}

	private static String getOldSearchTextCacheKey(IFormView view, String costParam) {
		return view.getPageId() + CACHE_KEY_OLD_SEARCH_TEXT + costParam;
	}

	private static String getParentIdCacheKey(IFormView view, String costParam) {
		return view.getPageId() + CACHE_KEY_PARENTID + costParam;
	}

	public static void searchTreeNode(IFormView view, TreeView treeView, String costParam, String searchText) {
		Map<String, String> longNumMap = new HashMap();
		List<TreeNode> treeNodes = new ArrayList();
		IPageCache pageCache = view.getService(IPageCache.class);
		String longNumberCacheKey = getLongNumberCacheKey(view, costParam);
		String searchNodesCacheKey = getSearchNodesCacheKey(view, costParam);
		String oldSearchTextCacheKey = getOldSearchTextCacheKey(view, costParam);
		String parentIdCacheKey = getParentIdCacheKey(view, costParam);
		// The previous text is read before the new one is stored, so the comparison below sees the
		// last call's value.
		String oldSearchText = pageCache.get(oldSearchTextCacheKey);
		pageCache.put(oldSearchTextCacheKey, searchText);
		boolean showFreezeUnit = (Boolean) view.getModel().getValue("showfreezeunit");
		boolean showDisableUnit = (Boolean) view.getModel().getValue("showdisableunit");
		if (searchText.equals(oldSearchText)) {
			// 当前操作为同级搜索
			String searchNodesCache = pageCache.get(searchNodesCacheKey);
			// A cache holding "[]" is not blank, so an empty result from a fresh search is read
			// back here as an empty list and triggers the reset below.
			if (StringUtils.isNotBlank(searchNodesCache)) {
				treeNodes = (List) SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
				String longNumCache = pageCache.get(longNumberCacheKey);
				if (StringUtils.isBlank(longNumCache)) {
					longNumMap = new HashMap();
				} else {
					longNumMap = (Map) SerializationUtils.fromJsonString(longNumCache, Map.class);
				}
			}

			// Empty means every match has been shown or the last query found none. Storing "" and
			// dropping the old text makes the next call with the same text query again, which
			// restarts the cycle.
			if (Utils.isListEmpty(treeNodes)) {
				pageCache.put(searchNodesCacheKey, "");
				pageCache.remove(oldSearchTextCacheKey);
				view.showSuccessNotification(
						ResManager.loadKDString("已展示全部搜索结果，将重新开始循环搜索", "CostOrgViewSchemaTreeUtils_0", "bd-assistant-formplugin"),
						2000);
				return;
			}
		} else {
			// A changed text replaces the match list and the long-number map, but the parent-id
			// list is kept, so branches expanded for an earlier search count as already loaded.
			searchTreeNode(searchText, treeNodes, costParam, longNumMap, showDisableUnit, showFreezeUnit);
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
			pageCache.put(longNumberCacheKey, SerializationUtils.toJsonString(longNumMap));
		}

		// A fresh search with no matches shows nothing and no notice on this call; the notice
		// comes on the next call with the same text.
		if (Utils.isListNotEmpty(treeNodes)) {
			String parentIdCache = pageCache.get(parentIdCacheKey);
			List<String> parentIds = null;
			if (StringUtils.isNotBlank(parentIdCache)) {
				parentIds = (List) SerializationUtils.fromJsonString(parentIdCache, List.class);
			}

			if (parentIds == null) {
				parentIds = new ArrayList();
			}

			// Matches are ordered by long number, so the first remaining node is the next one to
			// show.
			TreeNode node = treeNodes.get(0);
			String parentId = node.getParentid();
			// A known parent means its chain was expanded earlier, so only that parent's children
			// are loaded before the match is checked and focused; otherwise the whole ancestor
			// chain is loaded.
			if (parentIds.contains(parentId)) {
				String nodeId = node.getId();
				TreeNode checkNode = new TreeNode(parentId, nodeId, node.getText());
				// The current selection is unchecked first so that only the match stays checked.
				treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
				treeView.queryTreeNodeChildren(parentId, nodeId);
				treeView.expand(nodeId);
				treeView.checkNode(checkNode);
				treeView.focusNode(checkNode);
			} else {
				queryTreeNodeWithParent(treeView, longNumMap, node, parentIds, costParam, showDisableUnit,
						showFreezeUnit);
				pageCache.put(parentIdCacheKey, SerializationUtils.toJsonString(parentIds));
			}

			// The shown node is dropped and the rest is written back, so the next call with the
			// same text takes the following match.
			treeNodes.remove(0);
			pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
		}
	}

	/**
	 * Appends one node per match to treeNodes and records each org's long number in longNumMap.
	 * orgViewId must parse as a long, or Long.parseLong throws.
	 */
	private static void searchTreeNode(String searchText, List<TreeNode> treeNodes, String orgViewId,
			Map<String, String> longNumMap, boolean showDisableUnit, boolean showFreezeUnit) {
		String selectFields = "id,org,org.name name,parent,longnumber";
		QFilter viewFilter = new QFilter("view", "=", Long.parseLong(orgViewId));
		QFilter nameFilter = new QFilter("org.name", "like", "%" + searchText + "%");
		nameFilter.or("org.number", "like", "%" + searchText + "%");
		// Disabled and frozen units are filtered out unless the form's show flags are set; the
		// name-or-number condition is ANDed on last.
		if (!showDisableUnit) {
			QFilter enableFilter = new QFilter("org.enable", "=", true);
			viewFilter = viewFilter.and(enableFilter);
		}
		if (!showFreezeUnit) {
			QFilter freezeFilter = new QFilter("isfreeze", "=", false);
			viewFilter = viewFilter.and(freezeFilter);
		}
		viewFilter = viewFilter.and(nameFilter);
		QFilter[] filters = {viewFilter};
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters,
				"longnumber");
		if (Utils.isListEmpty(orgCol)) {
			return;
		}
		for (DynamicObject org : orgCol) {
			String orgId = org.getString("org");
			// Node ids are org ids, not structure row ids, and the parent id is the row's parent
			// field.
			TreeNode treeNode = new TreeNode(org.getString("parent"), orgId, org.getString("name"));
			treeNode.setExpend(true);
			treeNodes.add(treeNode);
			longNumMap.put(orgId, org.getString("longnumber"));
		}
	}

	/**
	 * Loads the match and all its ancestors in one query by long number and expands each in turn.
	 * Rows sort ancestors first, because a long number sorts after its prefixes, so the last row
	 * checked and focused is the deepest one, normally the match itself.
	 */
	private static void queryTreeNodeWithParent(TreeView treeView, Map<String, String> longNumMap, TreeNode node,
			List<String> parentIds, String orgViewId, boolean showDisableUnit, boolean showFreezeUnit) {
		String nodeId = node.getId();
		String longNumber = longNumMap.get(nodeId);
		List<String> longNumList = new ArrayList();
		if (StringUtils.isNotBlank(longNumber)) {
			longNumList.add(longNumber);
		}

		// For "a!b!c" the list becomes "a!b!c", "a!b", "a".
		getParentLongNumber(longNumber, longNumList);
		String selectFields = "id,org,org.name name,parent,longnumber";
		QFilter longNumberFilter = new QFilter("longnumber", "in", longNumList);
		QFilter viewFilter = new QFilter("view", "=", Long.parseLong(orgViewId));
		if (!showDisableUnit) {
			QFilter enableFilter = new QFilter("org.enable", "=", true);
			viewFilter = viewFilter.and(enableFilter);
		}
		if (!showFreezeUnit) {
			QFilter freezeFilter = new QFilter("isfreeze", "=", false);
			viewFilter = viewFilter.and(freezeFilter);
		}
		QFilter[] filters = {longNumberFilter, viewFilter};
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters,
				"longnumber");
		if (Utils.isListEmpty(orgCol)) {
			return;
		}

		for (DynamicObject org : orgCol) {
			String parentId = org.getString("parent");
			String orgId = org.getString("org");
			// A row is skipped when its org id is already in parentIds. Otherwise its parent id is
			// recorded, so later matches under the same parent take the shorter branch in
			// searchTreeNode.
			if (parentIds.contains(orgId)) {
				continue;
			}
			parentIds.add(parentId);
			TreeNode checkNode = new TreeNode(parentId, orgId, org.getString("name"));
			treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
			treeView.queryTreeNodeChildren(parentId, orgId);
			treeView.expand(orgId);
			treeView.checkNode(checkNode);
			treeView.focusNode(checkNode);
		}

	}

	/**
	 * Recursively appends each ancestor long number by cutting off the last "!" segment; a blank
	 * input adds nothing.
	 */
	private static void getParentLongNumber(String longNumber, List<String> longNumList) {
		if (!StringUtils.isBlank(longNumber) && longNumber.indexOf(33) != -1) {
			String parentLongNumber = StringUtils.substringBeforeLast(longNumber, "!");
			longNumList.add(parentLongNumber);
			getParentLongNumber(parentLongNumber, longNumList);
		} else {
			return;
		}
	}
}
