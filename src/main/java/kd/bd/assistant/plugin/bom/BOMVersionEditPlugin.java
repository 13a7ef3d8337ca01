/*
 * Drives a BOM version form. Before the "bomversionrule" picker opens it requires "createorg" and
 * "material". After a rule is picked, it fills "name" with the rule's first version, by "seq",
 * that BOMVersionUtil.isQuoteVersion reports as unused for that org and material. The
 * "buildversion" operation asks BOMVersionUtil.getAutoVersion for a version instead. The key
 * fields and the build button are editable only on a new bill and are locked again after a
 * successful save. A copied bill drops its "ecnbillno".
 */
package kd.bd.assistant.plugin.bom;

import java.util.Comparator;
import java.util.EventObject;

import kd.bd.assistant.plugin.util.BOMVersionUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BOMVersionEditPlugin extends AbstractListPlugin implements BeforeF7SelectListener, AfterF7SelectListener {

	private static final String KEY_MATER = "material";
	private static final String KEY_RULE = "bomversionrule";
	private static final String KEY_RULEENTRY = "entryentity";
	private static final String KEY_VERSION = "version";
	private static final String KEY_BD_BOMVERSIONRULE = "bd_bomversionrule";
	private static final String KEY_BUILDVERSION = "buildversion";
	private static final String KEY_ECNBILLNO = "ecnbillno";

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		// 选择版本规则前须先填写创建组织和物料
		if (StringUtils.equals(key, KEY_RULE)) {
			DynamicObject org = (DynamicObject) getModel().getValue("createorg");
			DynamicObject mater = (DynamicObject) getModel().getValue("material");
			// Cancelling the event keeps the picker closed until both createorg and material are
			// set.
			if (org == null || mater == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先填写创建组织和物料。", "BOMVersionEditPlugin_0",
						"bd-assistant-formplugin", new Object[0]));
				e.setCancel(true);
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both listeners are attached only when the rule control exists on the form; without it,
		// neither F7 callback fires for the rule.
		BasedataEdit rule = (BasedataEdit) getView().getControl(KEY_RULE);
		if (rule != null) {
			rule.addAfterF7SelectListener(this);
			rule.addBeforeF7SelectListener(this);
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		OperationStatus status = showParameter.getStatus();
		// 新增状态下，基础字段可编辑
		if (OperationStatus.ADDNEW.equals(status)) {
			this.getView().setEnable(true, new String[] { "number" });
			this.getView().setEnable(true, new String[] { "createorg" });
			this.getView().setEnable(true, new String[] { "material" });
			this.getView().setEnable(true, new String[] { "bomversionrule" });
			this.getView().setEnable(true, new String[] { "btnbuildversion" });
		} else {
			this.getView().setEnable(false, new String[] { "number" });
			this.getView().setEnable(false, new String[] { "createorg" });
			this.getView().setEnable(false, new String[] { "material" });
			this.getView().setEnable(false, new String[] { "bomversionrule" });
			this.getView().setEnable(false, new String[] { "btnbuildversion" });
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		OperationResult result = e.getOperationResult();
		// 点击保存按钮时，基础字段不可编辑
		if (StringUtils.equals("save", key) && result.isSuccess()) {
			this.getView().setEnable(false, new String[] { "number" });
			this.getView().setEnable(false, new String[] { "createorg" });
			this.getView().setEnable(false, new String[] { "material" });
			this.getView().setEnable(false, new String[] { "bomversionrule" });
			this.getView().setEnable(false, new String[] { "btnbuildversion" });
		}
		// 点击自动生成按钮时，基础数据为空给出提示，并根据版本规则选中版本自动生成版本
		else if (StringUtils.equals("buildversion", key) && result.isSuccess()) {
			DynamicObject org = (DynamicObject) getModel().getValue("createorg");
			DynamicObject mater = (DynamicObject) getModel().getValue("material");
			DynamicObject rule = (DynamicObject) getModel().getValue("bomversionrule");
			// All three values are required because the generated version depends on org, material
			// and rule together.
			if (org == null || mater == null || rule == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先填写创建组织，物料和版本规则。",
						"BOMVersionEditPlugin_1", "bd-assistant-formplugin", new Object[0]));
				return;
			}
			// 根据组织，物料，选择的版本规则自动生成版本
			String version = BOMVersionUtil.getAutoVersion(org.getPkValue(), mater.getPkValue(), rule.getPkValue(), "A");
			// A null result means no version of the rule is left for that org and material, and
			// the error below names both.
			if (version == null) {
				this.getView().showErrorNotification(String.format(
						ResManager.loadKDString("该版本规则下的所有版本在组织：%1$s、物料：%2$s下都已存在。",
								"BOMVersionEditPlugin_2", "bd-assistant-formplugin", new Object[0]),
						org.getString("name"), mater.getString("number")));
				return;
			}
			getModel().setValue("name", version);
			this.getView().showSuccessNotification(ResManager.loadKDString("自动生成版本成功。", "BOMVersionEditPlugin_3",
					"bd-assistant-formplugin", new Object[0]));
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		IDataModel model = getModel();
		String ecnbillno = (String) model.getValue(KEY_ECNBILLNO);
		// Clears "ecnbillno" on the copy only when it holds text; a null or empty value is left as
		// it is.
		if (ecnbillno != null && !"".equals(ecnbillno)) {
			model.setValue(KEY_ECNBILLNO, null);
		}
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent e) {
		// Only BasedataEdit sources whose key is the rule are handled; any other F7 control is
		// ignored.
		if (!(e.getSource() instanceof BasedataEdit)) {
			return;
		}
		BasedataEdit ruleData = (BasedataEdit) e.getSource();
		if (ruleData.getKey().equals(KEY_RULE)) {
			if (!(getModel().getValue(KEY_RULE) instanceof DynamicObject)) {
				return;
			}

			// 先查询缓存，缓存不存在再查询数据库
			DynamicObject ruleCache = (DynamicObject) getModel().getValue(KEY_RULE);
			if (ruleCache == null) {
				return;
			}
			// Loads only each rule entry's "version" and "seq", which is all the loop below reads.
			DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(ruleCache.getPkValue(),
					KEY_BD_BOMVERSIONRULE, "entryentity.version, entryentity.seq");

			DynamicObject org = (DynamicObject) getModel().getValue("createorg");
			DynamicObject mater = (DynamicObject) getModel().getValue("material");
			if (org == null || mater == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先填写创建组织和物料。",
						"BOMVersionEditPlugin_0", "bd-assistant-formplugin", new Object[0]));
				return;
			}
			// 按序号排序，升序
			Boolean flag = false;
			DynamicObjectCollection ruleentry = rule.getDynamicObjectCollection(KEY_RULEENTRY);
			// Sorts the entries ascending by "seq", so seq 3, 1, 2 becomes 1, 2, 3 and versions
			// are tried in rule order.
			ruleentry.sort(new Comparator<DynamicObject>() {
				@Override
				public int compare(DynamicObject d1, DynamicObject d2) {
					return d1.getInt("seq") - d2.getInt("seq");
				}
			});
			// Takes the first version not yet in use: with versions V1 and V2 where only V1 is in
			// use, "name" becomes V2 and the loop stops.
			for (int i = 0; i < ruleentry.size(); i++) {
				String version = ruleentry.get(i).getString(KEY_VERSION);
				if (BOMVersionUtil.isQuoteVersion(org.getPkValue(), mater.getPkValue(), version, "A")) {
					continue;
				}
				getModel().setValue("name", version);
				flag = true;
				break;
			}
			// If every version is in use, "name" keeps its previous value and only an error naming
			// the org and the material number is shown.
			if (!flag) {
				this.getView().showErrorNotification(String.format(ResManager.loadKDString(
						"该版本规则下的所有版本在组织：%1$s、物料：%2$s下都已存在。", "BOMVersionEditPlugin_2",
						"bd-assistant-formplugin", new Object[0]), org.getString("name"), mater.getString("number")));
			}
		}
	}
}
