/*
 * Guards the list actions on BOM version rules. For "setdefault", exactly one row must be
 * selected, and that rule must have enable "1" and status "C". It then opens a modal form with the
 * rule id and number, and closedCallBack refreshes the list when that form returns isupdate
 * "true". For "enable" and "submit", every selected rule is checked through
 * VersionRuleBusiness.checkHasOtherDefault. If any check returns a message, the operation is
 * cancelled and a yes/no confirm is shown. On Yes, confirmCallBack re-invokes the same operation
 * carrying the afterconfirm option, and beforeDoOperation lets that run pass unchecked.
 */
package kd.bd.assistant.plugin.bom;

import java.util.HashMap;
import java.util.Map;

import kd.bd.assistant.bom.VersionRuleBusiness;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 物料BOM版本规则-list plugin
 */
public class BOMVersionRuleListPlugin extends AbstractListPlugin {
	/**
	 * 设置默认
	 */
	public static final String KEY_OP_SETDEFAULT = "setdefault";
	/**
	 * 生效
	 */
	public static final String KEY_OP_ENABLE = "enable";
	/**
	 * 提交
	 */
	public static final String KEY_OP_SUBMIT = "submit";
	
	/**
	 * Option variable that marks a re-invoked operation; only its presence is tested, not its
	 * value.
	 */
	private static final String KEY_AFTERCONFIRM = "afterconfirm";

	/**
	 * 插件监听操作
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		if (KEY_OP_SETDEFAULT.equals(operateKey)) {
			// 默认值设置
			ListSelectedRowCollection listSelecrRow = this.getSelectedRows();
			// Exactly one row must be selected: none or more than one is rejected.
			if (listSelecrRow.size() != 1) {
				String errorMsg = ResManager.loadKDString("默认值设置只支持对单条数据设置，请重新勾选。",
						"BOMVersionRuleListPlugin_01", "bd-assistant-formplugin", new Object[0]);
				getView().showTipNotification(errorMsg);
				e.setCancel(true);
				return;
			}
			// 检查版本规则编码是否为“可用”，不为可用则不允许设置默认值
			Object[] pkIds = listSelecrRow.getPrimaryKeyValues();
			final DynamicObject versionRule = BusinessDataServiceHelper.loadSingle(pkIds[0], "bd_bomversionrule_new",
					"number,enable,status");
			// Both conditions must hold, so a rule with enable "1" but status "B" is still
			// rejected.
			if (!"1".equals(versionRule.getString("enable")) || !"C".equals(versionRule.getString("status"))) {
				String errorMsg = String.format(ResManager.loadKDString("版本规则编码“%1$s”不处于可用状态，不允许设置默认值。",
						"BOMVersionRuleListPlugin_02", "bd-assistant-formplugin", new Object[0]),
						versionRule.getString("number"));
				getView().showTipNotification(errorMsg);
				e.setCancel(true);
				return;
			}
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("bd_versionrule_defset");
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			// The callback id is the operate key, which is how closedCallBack recognises the close
			// of this form.
			fsp.setCloseCallBack(new CloseCallBack(this, operateKey));
			Map<String, Object> params = new HashMap<String, Object>(16);
			params.put("ruleid", pkIds[0]);
			params.put("rulenumber", versionRule.getString("number"));
			fsp.setCustomParams(params);
			this.getView().showForm(fsp);
		} else if (KEY_OP_ENABLE.equals(operateKey) || KEY_OP_SUBMIT.equals(operateKey)) {
			RefObject<String> afterConfirm = new RefObject<>();
			// The variable is present only on the run started by confirmCallBack, so the default
			// check and confirm are skipped there.
			if(operate.getOption().tryGetVariableValue(KEY_AFTERCONFIRM, afterConfirm)) {
				return;
			}
			ListSelectedRowCollection listSelecrRow = this.getSelectedRows();
			Object[] pkIds = listSelecrRow.getPrimaryKeyValues();
			// 判断是否存在其他的默认
			StringBuilder msg = new StringBuilder();
			for(Object pk : pkIds) {
				// Each primary key must be a Long or the cast throws ClassCastException.
				String checkMsg = new VersionRuleBusiness().checkHasOtherDefault((Long)pk);
				if(!StringUtils.isEmpty(checkMsg)) {
					// Each non-empty message goes on its own line, so two conflicting rules give a
					// two-line confirm text.
					msg.append(checkMsg).append("\r\n");
				}
			}
			if(!StringUtils.isEmpty(msg.toString())) {
				FormOperate source = (FormOperate) e.getSource();
				if(!source.getOption().tryGetVariableValue(KEY_AFTERCONFIRM, afterConfirm)) {
					ConfirmCallBackListener listener = new ConfirmCallBackListener(operateKey, this);
	    			this.getView().showConfirm(msg.toString(), MessageBoxOptions.YesNo, listener);
	    			// Cancelling stops this run; the operation continues only if the user answers
	    			// Yes in confirmCallBack.
	    			e.setCancel(true);
				}
			}
		} 
	}
	
	@Override
	public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if(KEY_OP_ENABLE.equals(callBackId) || KEY_OP_SUBMIT.equals(callBackId)) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			// Answering No leaves the operation cancelled with nothing saved or changed.
			if(MessageBoxResult.Yes.equals(result)) {
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue(KEY_AFTERCONFIRM, "true");
				// Re-running under the same key with the flag set makes beforeDoOperation return
				// early instead of asking again.
				this.getView().invokeOperation(callBackId, operateOption);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		final String actionId = event.getActionId();
		// 默认值设置后，页面关闭时刷新数据
		if (KEY_OP_SETDEFAULT.equals(actionId)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) event.getReturnData();
			if (data != null) {
				// Compared through toString, so either a Boolean true or the string "true"
				// triggers the refresh.
				if (data.get("isupdate") != null && "true".equals(data.get("isupdate").toString())) {
					final BillList billList = (BillList) this.getView().getControl("billlistap");
					billList.refresh();
				}
			}
		}
	}
}
