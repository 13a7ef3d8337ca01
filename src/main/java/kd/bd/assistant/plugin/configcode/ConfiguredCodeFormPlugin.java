/*
 * Fills the entry grid of a bill with feature rows read from pdm_productconfigure records whose
 * masterconfigcode equals the loaded record's primary key. The grid is hidden on new data or when
 * no such rows exist. registerListener subscribes this plugin to hyperlink clicks on the grid. A
 * click in the featureid column reads that row's featurenumberid and opens the botp_lookuptracker
 * form modally, passing a Base64-serialized link node list that createBFRowLinkDownNode builds for
 * that pdm_featuredefinition row.
 */
package kd.bd.assistant.plugin.configcode;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ConfiguredCodeFormPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

	@Override
	public void registerListener(EventObject e) {
		// Registering here is what lets hyperLinkClick below receive clicks from the entryentity
		// grid.
		EntryGrid entry = (EntryGrid) getControl("entryentity");
		entry.addHyperClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		getView().setVisible(Boolean.FALSE, "entryentity");

	}

	@Override
	public void afterLoadData(EventObject e) {
		// 根据主记录id查询子记录
		DynamicObject obj = this.getModel().getDataEntity();
		// Each result row maps one feature entry to the five aliases id, number, name, value and
		// valuename, which the loop below reads back by name.
		final DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"pdm_productconfigure",
				"entryentity.featurenumberid id,entryentity.featureid.number number,entryentity.featureid.name name,entryentity.featurevalue value,entryentity.featurevaluename valuename",
				new QFilter[] { new QFilter("masterconfigcode", "=", obj.getPkValue()) }, null);
		if (queryDataSet.hasNext()) {
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			// Batch row creation is bracketed by beginInit and endInit, and setDataChanged(false)
			// follows so the loaded rows do not leave the bill marked as changed.
			model.beginInit();
			// Fields are added in the same order as the values in each addRow array, and the two
			// orders must stay aligned.
			TableValueSetter vs = new TableValueSetter();
			vs.addField("featurenumberid");
			vs.addField("featureid");
			vs.addField("featurename");
			vs.addField("featurevalue");
			vs.addField("featurevaluename");
			for (Row row : queryDataSet) {
				vs.addRow(new Object[]{row.getString("id"),row.getString("number"),row.getString("name"),row.getString("value"),row.getString("valuename")});
			}
			model.batchCreateNewEntryRow("entryentity", vs);
			model.endInit();
			// 刷新数据到客户端
			getView().updateView("entryentity");
			model.setDataChanged(false);
			getView();
		} else {
			// 如果没有子记录隐藏分录
			getView().setVisible(Boolean.FALSE, "entryentity");
		}
		// The data set is closed on both branches, after the grid has been filled or hidden.
		queryDataSet.close();

	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		e.setSkipNoField(true);

	}

	@SuppressWarnings("unused")
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		String fieldName = evt.getFieldName();
		String pk = "";
		int rowIndex = evt.getRowIndex();
		// Only the featureid column opens the tracker. The row's featurenumberid must be non-null
		// and parse as a long, or the toString or Long.valueOf call throws.
		if ("featureid".equals(fieldName)) {
			pk = this.getModel().getValue("featurenumberid", rowIndex).toString();	
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("botp_lookuptracker");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.getCustomParams().put("lookuptype", "lookdown");
			final String nodesJson = createBFRowLinkDownNode("pdm_featuredefinition",
					Long.valueOf(pk));
            showParameter.getCustomParams().put("linknodes", nodesJson);
            showParameter.setShowTitle(Boolean.FALSE);
            this.getView().showForm(showParameter);
		}
	}

	/**
	 * Builds a one-element list holding a root node with an empty row id. Its target map holds a
	 * single child node, keyed and identified by a BFRowId that uses the entity's table id and the
	 * given id for both of its table/row pairs. The list is serialized to Base64 for the form's
	 * linknodes parameter.
	 */
	private String createBFRowLinkDownNode(String entity, Long id) {
		 final TableDefine table = EntityMetadataCache.loadTableDefine(entity, entity);
	     final List<BFRowLinkDownNode> nodes = new ArrayList<BFRowLinkDownNode>();
	     final BFRowLinkDownNode node = new BFRowLinkDownNode();
	     final Map<BFRowId, BFRowLinkDownNode> tNodes = new HashMap<BFRowId, BFRowLinkDownNode>();
	     node.setTNodes(tNodes);
	     node.setRowId(new BFRowId());
	     nodes.add(node);
	     final BFRowId rowId = new BFRowId(table.getTableId(), id, table.getTableId(), id);
	     final BFRowLinkDownNode bfNode = new BFRowLinkDownNode();
	     bfNode.setRowId(rowId);
	     tNodes.put(rowId, bfNode);
	     return SerializationUtils.serializeToBase64(nodes);
	}
}
