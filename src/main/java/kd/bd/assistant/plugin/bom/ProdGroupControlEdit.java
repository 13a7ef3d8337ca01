/*
 * After the control document loads, fills entryentity with materials whose manufacturing info
 * points back to this document. It loads bd_materialmftinfo records whose control entry id equals
 * this document's primary key. Only records with status "C" and enable "1" are taken. One row is
 * added per distinct material number, holding the material id, name, base unit name and material
 * attribute. The grid is then refreshed.
 */
package kd.bd.assistant.plugin.bom;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *  生产组控制表序时簿根据生产组控制分录检索物料属性的物料编码，过滤条件：物料状态与使用状态、状态为可用
 */
public class ProdGroupControlEdit extends AbstractBillPlugIn{
	@Override
	public void afterLoadData(EventObject e) {
		IFormView view = getView();

		IDataModel model = view.getModel();

		// The three filters are passed together, so a record must match all of them.
		QFilter filter = new QFilter("mftcontrolentry.materialcontrol.id", "=" , model.getDataEntity().getPkValue());
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");
		DynamicObject[] materialmftinfo = BusinessDataServiceHelper.load("bd_materialmftinfo",
				"id,masterid,materialattr,materialcontrol", new QFilter[] { filter, status, enable });

		// Material numbers already added are kept here. Several records for one material give one
		// row, carrying the first record's attribute.
		List<String> existList = new ArrayList<>();

		int rowIndex = 0;
		for (int i = 0; i < materialmftinfo.length; i++) {
			DynamicObject  materialInfo = materialmftinfo[i];
			DynamicObject  material =(DynamicObject) materialInfo.get("masterid");
			String materialNum = (String) material.get("number");
			String materialName = material.get("name").toString();
			DynamicObject  baseunit = (DynamicObject) material.get("baseunit");
			String unitName =baseunit.get("name").toString();
			String materialattr = (String) materialInfo.get("materialattr");
			if (!existList.contains(materialNum)) {
				existList.add(materialNum);
				// rowIndex is the index of the new row and all following setValue calls must target it.
				rowIndex = model.createNewEntryRow("entryentity");
				// The materialnum field receives the material id, not its number; name, unit and
				// attribute are written even when the id is null.
				if (material.get("id") != null) {
					model.setValue("materialnum", material.get("id"), rowIndex);
				}
				model.setValue("materialname", materialName, rowIndex);
				model.setValue("unit", unitName, rowIndex);
				model.setValue("materialproperty", materialattr, rowIndex);
			}
		}
		// Without this refresh the rows added to the model would not show in the grid.
		view.updateView("entryentity");
	}

}
