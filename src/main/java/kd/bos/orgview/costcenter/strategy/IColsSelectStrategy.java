/*
 * Hooks used by DefaultSelectStrategy and MetaHelper to decide which fields become tree nodes and
 * how those nodes are built. By default every property except multi-select base data is accepted,
 * and base data offers name and number as its columns.
 */
package kd.bos.orgview.costcenter.strategy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;

public abstract interface IColsSelectStrategy {
	default boolean fixedFilter(IDataEntityProperty pro) {
		return !(pro instanceof MulBasedataProp);
	}

	default boolean filterBaseDataPro(BasedataProp pro) {
		return true;
	}

	default boolean filterEntryPro(EntryType pro) {
		return true;
	}

	default boolean filterPro(IDataEntityProperty pro) {
		return true;
	}

	/**
	 * Null means no fixed column set, which leaves the choice to the two-argument overload.
	 */
	default Set<String> getNeedColsOfBaseData(String baseDataNo) {
		return null;
	}

	default Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
		Set<String> cols = new HashSet();
		cols.add("name");
		cols.add("number");

		return cols;
	}

	default TreeNode getTreeNode(String parentId, String id, String text) {
		return new TreeNode(parentId, id, text);
	}

	public abstract void buildNode4Head(TreeNode root, IDataEntityProperty pro);

	public abstract void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro);

	/**
	 * The default ignores the outer entry node and builds the node as for a first-level entry.
	 */
	default void buildNode4Entry(TreeNode parentEntryNode, TreeNode entryNode, IDataEntityProperty pro) {
		buildNode4Entry(entryNode, pro);
	}

	public abstract TreeNode buildNode4BaseData(TreeNode parentNode, BasedataProp pro,
			boolean needBaseDataSubAttr);

	default TreeNode buildNode4BaseData(TreeNode parentEntryNode, TreeNode entryNode, BasedataProp pro,
			boolean needBaseDataSubAttr) {
		return buildNode4BaseData(entryNode, pro, needBaseDataSubAttr);
	}
}
