/*
 * Hides the "flexpanel_treebtn" panel on this tree list once the inherited toolbar setup has run.
 */
package kd.bd.assistant.plugin.bom;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractTreeListPlugin;

public class FMMProdGroupList extends AbstractTreeListPlugin {

	@Override
	public void initTreeToolbar(EventObject e) {
		super.initTreeToolbar(e);

		getView().setVisible(Boolean.FALSE, new String[] { "flexpanel_treebtn" });


	}
}
