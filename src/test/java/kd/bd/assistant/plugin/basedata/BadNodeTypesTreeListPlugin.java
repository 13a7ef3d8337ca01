/*
 * Builds node type lists from the custom param bad so that each case breaks one rule;
 * FinOrgJobsTest expects every case to stop the tree list with an exception.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.Arrays;
import java.util.List;

import kd.bd.assistant.plugin.model.TreeNodeModel;
import kd.bd.assistant.plugin.model.TreeNodeRefModel;
import kd.bd.assistant.plugin.model.TreeNodeTypeModel;
import kd.bd.assistant.plugin.model.TreeNodeTypeModel.LeafMode;
import kd.bos.orm.query.QFilter;

/** A typed tree list whose node types break the rule the custom param "bad" names (the input of job FO1). */
public class BadNodeTypesTreeListPlugin extends AbstractFinTreeListPlugin {
    @Override
    protected List<TreeNodeTypeModel> getTreeNodeTypeList() {
        // Valid root type, shared by every case.
        TreeNodeTypeModel a = new TreeNodeTypeModel("a", TreeNodeTypeModel.ROOT, LeafMode.LEAF);
        String bad = getView().getFormShowParameter().getCustomParam("bad");
        switch (bad) {
            case "none":
                return null;
            case "duplicate":
                // Two types with the same name, a.
                return Arrays.asList(a, new TreeNodeTypeModel("a", a, LeafMode.LEAF));
            case "parent":
                // A second type without a parent.
                return Arrays.asList(a, new TreeNodeTypeModel("b", null, LeafMode.LEAF));
            default:
                // Any other value becomes the second type's name, for example a blank name or one
                // with special characters.
                return Arrays.asList(a, new TreeNodeTypeModel(bad, a, LeafMode.LEAF));
        }
    }

    @Override
    protected List<TreeNodeRefModel> loadTreeNodeList(TreeNodeModel nodeModel) {
        // Nothing is loaded or filtered; only the node type checks matter here.
        return null;
    }

    @Override
    protected QFilter getBillListFilter(TreeNodeModel nodeModel) {
        return null;
    }
}
