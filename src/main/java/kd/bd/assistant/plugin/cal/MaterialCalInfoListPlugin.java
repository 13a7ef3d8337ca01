/*
 * List plugin that, when the bar_batchupdate toolbar item is clicked, passes the list's bill form
 * id, its selected rows and the page cache to the helper that opens the batch-update form, logging
 * the form id and row count inside a trace span.
 */
package kd.bd.assistant.plugin.cal;

import java.util.Locale;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * Description 物料维度关联档案单据列表的插件类
 * <p>
 */
public class MaterialCalInfoListPlugin extends AbstractListPlugin {

	private static final Log log = LogFactory.getLog(MaterialCalInfoListPlugin.class);

	
	@Override
	public void itemClick(ItemClickEvent evt) {
		
		super.itemClick(evt);
		
		String itemkey = evt.getItemKey();

		// The selected rows and the form id are read on every item click, before the key is
		// checked; the cast assumes billlistap is a BillList.
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		
		ListShowParameter listShowParameter =
                (ListShowParameter)this.getView().getFormShowParameter();
        //获取单据标识
        String entity = listShowParameter.getBillFormId();
		
		// Lower-casing uses the English locale, so the user's locale cannot change the key, as the
		// Turkish dotless i would.
		switch (itemkey.toLowerCase(Locale.ENGLISH)) {
		case "bar_batchupdate":
			try (TraceSpan span = Tracer.create("MaterialCalInfoListPlugin", "itemClick:MaterialCalInfoListPlugin")) {
				// 打开批量更新参数表单
				log.info("open BatchUpdForm, entity number: " + entity + ", selected record num: " + rows.size());
		        CalInfoBatchUpdFieldHelper.showBatchUpdForm(this.getView(), this.getPageCache(), entity, rows);
			}
			break;
			
		default:
			break;
		}
	}
	
}
