package kd.bos.orgview.costcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Static helpers for cost centers (bos_costcenter): the long-number delimiter, the cost-accounting
 * app's background parameters, and stepping through search hits in a cost-center tree.
 */
public class CostCenterTreeUtils {

	public static final String ENTITY_COST_CENTER = "bos_costcenter";

	/** The form that holds the cost-accounting app's background parameters. */
	public static final String CAD_BG_PARAM = "cad_bgparam";

	public static final String CACHE_KEY_SEARCH_NODES = "_costCenterSearchNodes_";

	public static final String CACHE_KEY_OLD_SEARCH_TEXT = "_costCenterOldSearchText_";

	private CostCenterTreeUtils() {
	}

	/** The delimiter between the numbers of a cost center's long number and the names of its full name. */
	public static String getLongNumberDML() {
		return "!";
	}

	/** The background parameter of the cost-accounting app as a string, or the default when it is not set. */
	public static String getCadBgParamForString(String key, String defaultValue) {
		Object value = SystemParamServiceHelper.getBillParameter(CAD_BG_PARAM, key);
		// Blank values also fall back to the default.
		return value == null || StringUtils.isBlank(value.toString()) ? defaultValue : value.toString();
	}

	/**
	 * Searches cost centers by name or number. New text queries the hits (in long-number order);
	 * the same text again shows the next hit; once all were shown a notification says so and the
	 * next search starts over. Each hit is shown with its ancestors loaded and expanded, then
	 * checked and focused.
	 */
	@SuppressWarnings("unchecked")
	public static void searchTreeNode(IFormView view, TreeView treeView, String costParam, String searchText) {
		IPageCache pageCache = view.getService(IPageCache.class);
		// Keys include the page id and costParam, so each page and tree keeps its own search
		// state.
		String nodesKey = view.getPageId() + CACHE_KEY_SEARCH_NODES + costParam;
		String textKey = view.getPageId() + CACHE_KEY_OLD_SEARCH_TEXT + costParam;
		String oldSearchText = pageCache.get(textKey);
		// The new text is stored first, so the next call compares against it.
		pageCache.put(textKey, searchText);
		boolean showDisableCenter = Boolean.TRUE.equals(view.getModel().getValue("showdisablecenter"));
		List<Map<String, Object>> hits = new ArrayList<>();
		// Same text again: continue with the hits the previous call left in the cache.
		if (searchText.equals(oldSearchText)) {
			String cached = pageCache.get(nodesKey);
			if (StringUtils.isNotBlank(cached)) {
				for (Object hit : SerializationUtils.fromJsonStringToList(cached, Map.class)) {
					hits.add((Map<String, Object>) hit);
				}
			}
			// Every hit has been shown. Clearing both keys makes the next search, even with the
			// same text, query again.
			if (hits.isEmpty()) {
				pageCache.put(nodesKey, "");
				pageCache.remove(textKey);
				view.showSuccessNotification(ResManager.loadKDString("已展示全部搜索结果，将重新开始循环搜索",
						"CostCenterTreeUtils_0", "bd-assistant-formplugin"), 2000);
				return;
			}
		} else {
			QFilter filter = new QFilter("name", "like", "%" + searchText + "%");
			filter.or("number", "like", "%" + searchText + "%");
			if (!showDisableCenter) {
				filter = new QFilter("enable", "=", Boolean.TRUE).and(filter);
			}
			for (DynamicObject row : QueryServiceHelper.query(ENTITY_COST_CENTER, "id,parent,name,longnumber",
					new QFilter[] {filter}, "longnumber")) {
				Map<String, Object> hit = new HashMap<>();
				hit.put("id", row.getString("id"));
				hit.put("parent", row.getString("parent"));
				hit.put("text", row.getString("name"));
				hit.put("longnumber", row.getString("longnumber"));
				hits.add(hit);
			}
		}
		// New text with no match: the cache is emptied but the text is kept, so repeating it shows
		// the "all shown" notice and resets.
		if (hits.isEmpty()) {
			pageCache.put(nodesKey, "");
			return;
		}
		// Take the first hit and cache the rest; the cached list shrinks by one per call.
		Map<String, Object> hit = hits.remove(0);
		pageCache.put(nodesKey, SerializationUtils.toJsonString(hits));
		// The hit's ancestors are loaded and expanded before the node is checked and focused.
		showWithAncestors(treeView, (String) hit.get("longnumber"), showDisableCenter);
		TreeNode node = new TreeNode((String) hit.get("parent"), (String) hit.get("id"), (String) hit.get("text"));
		treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
		treeView.checkNode(node);
		treeView.focusNode(node);
	}

	/** Loads the children of every cost center on the long-number path (a, a!b, a!b!c) and expands it. */
	private static void showWithAncestors(TreeView treeView, String longNumber, boolean showDisableCenter) {
		List<String> path = new ArrayList<>();
		String dml = getLongNumberDML();
		// For "a!b!c" the loop adds "a" and "a!b"; the full long number is added after it.
		for (int end = longNumber.indexOf(dml); end >= 0; end = longNumber.indexOf(dml, end + 1)) {
			path.add(longNumber.substring(0, end));
		}
		path.add(longNumber);
		QFilter filter = new QFilter("longnumber", "in", path);
		if (!showDisableCenter) {
			filter.and(new QFilter("enable", "=", Boolean.TRUE));
		}
		for (DynamicObject row : QueryServiceHelper.query(ENTITY_COST_CENTER, "id,parent,longnumber",
				new QFilter[] {filter}, "longnumber")) {
			treeView.queryTreeNodeChildren(row.getString("parent"), row.getString("id"));
			treeView.expand(row.getString("id"));
		}
	}
}
