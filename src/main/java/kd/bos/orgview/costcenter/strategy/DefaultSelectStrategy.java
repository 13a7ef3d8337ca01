/*
 * Default strategy that turns entity fields into tree nodes for field selection. Head fields
 * become children of the root keyed by their names, and entry fields get dotted ids under their
 * entry node. A base data field becomes a node whose children are columns of the referenced
 * entity, chosen through the getNeedColsOfBaseData hooks. The filter hooks and getTreeNode come
 * from IColsSelectStrategy, so subclasses change which fields and columns appear without touching
 * the building code.
 */
package kd.bos.orgview.costcenter.strategy;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class DefaultSelectStrategy implements IColsSelectStrategy {
	/**
	 * Variant for a base data field inside a sub-entry. With sub-attributes the id joins entry,
	 * sub-entry and field, e.g. "entry.sub.material"; without them the id is the bare field name
	 * under the sub-entry. Returns null when filterBaseDataPro rejects the field.
	 */
	public TreeNode buildNode4BaseData(TreeNode parentNode, TreeNode entryNode, BasedataProp pro,
			boolean needBaseDataSubAttr) {
		if (!filterBaseDataPro(pro)) {
			return null;
		}
		TreeNode baseDataNode = null;
		if (needBaseDataSubAttr)
			baseDataNode = getLowerTreeNode(parentNode, entryNode, pro);
		else {
			baseDataNode = getTreeNode(entryNode.getId(), pro.getName(), pro.getDisplayName().getLocaleValue());
		}
		// Flex fields get no column children.
		if (((Object) pro instanceof FlexProp)) {
			return baseDataNode;
		}
		fillBaseDataTree(baseDataNode, pro.getBaseEntityId(), pro);
		return baseDataNode;
	}

	/**
	 * Same as above for head or first-level entry fields: with sub-attributes the id is
	 * "entry.field", otherwise the plain field name.
	 */
	public TreeNode buildNode4BaseData(TreeNode parentNode, BasedataProp pro, boolean needBaseDataSubAttr) {
		if (!filterBaseDataPro(pro)) {
			return null;
		}
		TreeNode baseDataNode = null;
		if (needBaseDataSubAttr)
			baseDataNode = getLowerTreeNode(parentNode, pro);
		else {
			baseDataNode = getTreeNode(parentNode.getId(), pro.getName(), pro.getDisplayName().getLocaleValue());
		}
		if (((Object) pro instanceof FlexProp)) {
			return baseDataNode;
		}
		fillBaseDataTree(baseDataNode, pro.getBaseEntityId(), pro);
		return baseDataNode;
	}

	private TreeNode getTreeNode(String parentId, IDataEntityProperty pro) {
		return getTreeNode(parentId, pro.getName(), pro.getDisplayName().getLocaleValue());
	}

	/**
	 * Children come from the union of the two column hooks, and all fields of the base entity are
	 * listed only when both hooks return null. With the interface defaults the first hook returns
	 * null and the second returns name and number, so a field "material" gets "material.name" and
	 * "material.number". Names absent from the base entity are skipped. The set returned by the
	 * first hook is extended in place.
	 */
	private void fillBaseDataTree(TreeNode baseDataNode, String baseDataNo, BasedataProp basedataProp) {
		if (!StringUtils.isBlank(baseDataNo)) {
			MainEntityType type = MetadataServiceHelper.getDataEntityType(baseDataNo);
			Map<String, IDataEntityProperty> fields = type.getFields();

			Set<String> cols = getNeedColsOfBaseData(baseDataNo);
			Set<String> addCols = getNeedColsOfBaseData(baseDataNo, basedataProp);
			if (cols == null) {
				cols = addCols;
			} else if (addCols != null) {
				cols.addAll(addCols);
			}
			if (cols == null)
				for (Iterator fieldIterator = fields.values().iterator(); fieldIterator.hasNext();) {
					IDataEntityProperty pro = (IDataEntityProperty) fieldIterator.next();
					if (fixedFilter(pro))
						baseDataNode.addChild(getLowerTreeNode(baseDataNode, pro));
				}
			else
				for (Iterator colIterator = cols.iterator(); colIterator.hasNext();) {
					String col = (String) colIterator.next();
					IDataEntityProperty pro = fields.get(col);
					if ((pro != null) && (fixedFilter(pro)))
						baseDataNode.addChild(getLowerTreeNode(baseDataNode, pro));
				}
		}
	}

	/**
	 * The child id is the parent id plus "." plus the field name; the text appends the display
	 * name through string conversion, not getLocaleValue.
	 */
	private TreeNode getLowerTreeNode(TreeNode baseDataNode, IDataEntityProperty pro) {
		String parentId = baseDataNode.getId();
		String parentText = baseDataNode.getText();
		return getTreeNode(parentId, parentId + "." + pro.getName(), parentText + "." + pro.getDisplayName());
	}

	/**
	 * Child of a sub-entry, with id "entry.sub.field" and the sub-entry's id as its parent id.
	 */
	private TreeNode getLowerTreeNode(TreeNode parentbaseDataNode, TreeNode baseDataNode, IDataEntityProperty pro) {
		String grandParentId = parentbaseDataNode.getId();
		String grandparentText = parentbaseDataNode.getText();
		String parentId = baseDataNode.getId();
		String parentText = baseDataNode.getText();

		return getTreeNode(parentId, grandParentId + "." + parentId + "." + pro.getName(),
				grandparentText + "." + parentText + "." + pro.getDisplayName());
	}

	/**
	 * Head fields must pass both filters; base data fields here get no dotted prefix.
	 */
	public void buildNode4Head(TreeNode root, IDataEntityProperty pro) {
		if ((fixedFilter(pro)) && (filterPro(pro))) {
			TreeNode node = null;
			if ((pro instanceof BasedataProp)) {
				node = buildNode4BaseData(root, (BasedataProp) pro, false);
			} else {
				node = getTreeNode(root.getId(), pro);
			}
			root.addChild(node);
		}
	}

	/**
	 * Fields of a first-level entry get dotted ids, and base data fields also expand their
	 * columns.
	 */
	public void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro) {
		if ((fixedFilter(pro)) && (filterPro(pro))) {
			TreeNode node = null;
			if ((pro instanceof BasedataProp)) {
				node = buildNode4BaseData(entryNode, (BasedataProp) pro, true);
			} else {
				node = getLowerTreeNode(entryNode, pro);
			}
			entryNode.addChild(node);
		}
	}

	public void buildNode4Entry(TreeNode parentEntryNode, TreeNode entryNode, IDataEntityProperty pro) {
		if ((fixedFilter(pro)) && (filterPro(pro))) {
			TreeNode node = null;
			if ((pro instanceof BasedataProp)) {
				node = buildNode4BaseData(parentEntryNode, entryNode, (BasedataProp) pro, true);
			} else {
				node = getLowerTreeNode(parentEntryNode, entryNode, pro);
			}
			entryNode.addChild(node);
		}
	}
}
