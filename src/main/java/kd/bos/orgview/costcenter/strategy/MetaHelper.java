/*
 * Builds a TreeNode tree describing an entity's fields for selection. The root has id "0" and the
 * entity's display name, with head fields beneath it, one node per first-level entry under the
 * root, and one node per sub-entry under its entry. The strategy makes the nodes for individual
 * fields. Entry nodes are shared through a map keyed by entry name, so each is added only once.
 * setExistFields must be called before buildTree for its exclusions to apply.
 */
package kd.bos.orgview.costcenter.strategy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class MetaHelper {
	private IColsSelectStrategy strategy;
	private MainEntityType meta;
	/**
	 * Field names left out of the tree; null leaves none out.
	 */
	private Set<String> existFields;
	/**
	 * Only stored and returned; buildTree does not read it.
	 */
	private Boolean isCostCenter;

	/**
	 * A null entity throws KDBizException, and a null strategy falls back to
	 * DefaultSelectStrategy.
	 */
	public MetaHelper(IColsSelectStrategy strategy, MainEntityType meta) {
		if (meta == null) {
			throw new KDBizException(getMsgMetaHelperError());
		}
		this.meta = meta;
		this.strategy = (strategy == null ? new DefaultSelectStrategy() : strategy);
	}

	public Set<String> getExistFields() {
		return this.existFields;
	}

	public void setExistFields(Set<String> existFields) {
		this.existFields = existFields;
	}

	public Boolean getCostCenter() {
		return this.isCostCenter;
	}

	public void setCostCenter(Boolean costCenter) {
		this.isCostCenter = costCenter;
	}

	private String getMsgMetaHelperError() {
		return ResManager.loadKDString("MetaHelper:传入的实体对象不能为空", "MetaHelper_0", "scmc-sbs-form", new Object[0]);
	}

	public MetaHelper(IColsSelectStrategy strategy, String metaNo) {
		this(strategy, MetadataServiceHelper.getDataEntityType(metaNo));
	}

	private String getRootId() {
		return "0";
	}

	public String buildTree2JSON() {
		return SerializationUtils.toJsonString(buildTree());
	}

	public TreeNode buildTree() {
		Map<String, IDataEntityProperty> allFields = this.meta.getAllFields();
		Map<String, TreeNode> nodeMap = new HashMap();

		String rootId = getRootId();
		TreeNode root = new TreeNode((String) null, rootId, this.meta.getDisplayName().getLocaleValue());
		nodeMap.put(rootId, root);
		root.setIsOpened(true);
		IDataEntityType parent = null;

		for (Iterator fieldIterator = allFields.values().iterator(); fieldIterator.hasNext();) {
			IDataEntityProperty pro = (IDataEntityProperty) fieldIterator.next();

			// Fields with a blank alias are skipped along with the excluded names.
			if (((this.existFields != null) && (this.existFields.contains(pro.getName())))
					|| (StringUtils.isBlank(pro.getAlias())))
				continue;
			if (((parent = pro.getParent()) instanceof MainEntityType)) {
				this.strategy.buildNode4Head(root, pro);
				continue;
			}
			// The entry node is registered and attached only after its first field is added, and
			// later fields of the same entry reuse it from nodeMap.
			if (((parent instanceof EntryType)) && ((parent.getParent() instanceof MainEntityType))) {
				if (!this.strategy.filterEntryPro((EntryType) parent)) {
					continue;
				}
				TreeNode entryNode = getEntryNode(nodeMap, parent);
				this.strategy.buildNode4Entry(entryNode, pro);
				if (!nodeMap.containsKey(entryNode.getId())) {
					nodeMap.put(entryNode.getId(), entryNode);
					root.addChild(entryNode);
				}
				continue;
			}

			// Fields whose parent is neither the main entity nor an entry fall through every
			// branch and are not shown.
			if (((parent instanceof EntryType)) && ((parent.getParent() instanceof EntryType))) {
				EntryType grandParent = (EntryType) parent.getParent();
				// Sub-entry fields appear only when both the sub-entry and its parent entry pass
				// filterEntryPro.
				if (this.strategy.filterEntryPro((EntryType) parent) && this.strategy.filterEntryPro(grandParent)) {
					TreeNode subEntryNode = getEntryNode(nodeMap, parent);
					// A sub-entry reached before any field of its parent entry stores and attaches
					// that parent node, so the parent's own fields later join the same node.
					TreeNode entryNode = getEntryNode(nodeMap, grandParent);
					if (!nodeMap.containsKey(entryNode.getId())) {
						nodeMap.put(entryNode.getId(), entryNode);
						root.addChild(entryNode);
					}
					this.strategy.buildNode4Entry(entryNode, subEntryNode, pro);
					if (!nodeMap.containsKey(subEntryNode.getId())) {
						nodeMap.put(subEntryNode.getId(), subEntryNode);
						entryNode.addChild(subEntryNode);
					}
				}
			}
		}

		return root;
	}

	/**
	 * Returns the stored node for this entry name, or a new one with parent id "0" that the caller
	 * must store; sub-entry nodes also start with that parent id. The text uses the display name's
	 * string form.
	 */
	private TreeNode getEntryNode(Map<String, TreeNode> nodeMap, IDataEntityType entryPro) {
		String entryName = entryPro.getName();
		TreeNode entryNode = nodeMap.get(entryName);
		if (entryNode == null) {
			entryNode = this.strategy.getTreeNode(getRootId(), entryName, entryPro.getDisplayName().toString());
			entryNode.setIsOpened(true);
		}
		return entryNode;
	}
}
