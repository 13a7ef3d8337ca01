/*
 * Dialog for setting whether one BOM version rule is the default for types A, B and C. The opener
 * passes ruleid and rulenumber as custom parameters. afterBindData loads the rule, enables only
 * the checkboxes whose type letter is in its multype, and shows the stored flags. Clicking OK
 * checks the modify permission, then asks VersionRuleBusiness whether another rule already holds
 * one of these defaults. A non-empty answer becomes a Yes/No confirm, and only Yes reaches
 * updateData through confirmCallBack; an empty answer updates at once. On success updateData
 * returns isupdate to the parent and closes the dialog.
 */
package kd.bd.assistant.plugin.bom;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.bom.VersionRuleBusiness;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 描述：版本规则默认值设置页面
 */
public class VersionRuleDefaultSetPlugin extends AbstractBillPlugIn {
	//控件名
	private static final String BTNOK = "btnok";
	/**
	 * Each key names both a checkbox on this form and the boolean field of the same name on
	 * bd_bomversionrule_new.
	 */
	private static final String KEY_ISDEFAULTA = "isdefault";
	private static final String KEY_ISDEFAULTB = "isdefaultroute";
	private static final String KEY_ISDEFAULTC = "isdefaultprograme";
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//获取页面传入参数的ruleid
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> parameterParams = parameter.getCustomParams();
		// If the opener omits ruleid, toString on null throws; a non-numeric value makes parseLong
		// throw.
		String ruleid = parameterParams.get("ruleid").toString();
		DynamicObject versionRule = BusinessDataServiceHelper.loadSingle(Long.parseLong(ruleid),"bd_bomversionrule_new","multype,isdefault,isdefaultroute,isdefaultprograme");
		String multype = versionRule.getString("multype");
		// Example: multype "A,C" leaves the route checkbox disabled, yet its stored value is still
		// shown below.
		Set<String> multypes = Arrays.stream(multype.split(","))
				.filter(StringUtils::isNotEmpty)
				.collect(Collectors.toSet());
		this.getView().setEnable(multypes.contains("A"),KEY_ISDEFAULTA);
		this.getView().setEnable(multypes.contains("B"),KEY_ISDEFAULTB);
		this.getView().setEnable(multypes.contains("C"),KEY_ISDEFAULTC);
		this.getModel().setValue(KEY_ISDEFAULTA,versionRule.getBoolean(KEY_ISDEFAULTA));
		this.getModel().setValue(KEY_ISDEFAULTB,versionRule.getBoolean(KEY_ISDEFAULTB));
		this.getModel().setValue(KEY_ISDEFAULTC,versionRule.getBoolean(KEY_ISDEFAULTC));
		this.getView().updateView(KEY_ISDEFAULTA);
		this.getView().updateView(KEY_ISDEFAULTB);
		this.getView().updateView(KEY_ISDEFAULTC);
	}

	@Override
	public void registerListener(EventObject e) {
		//添加按钮的点击监听事件
		this.addClickListeners(BTNOK);
	}

	@Override
	public void click(EventObject evt) {
		Control btn = (Control) evt.getSource();
		String key= btn.getKey();
		if (BTNOK.equals(key)) {
			// Permission is checked first, so without it no conflict check or update runs.
			boolean hasPermission = this.checkModifyPermission();
			if(!hasPermission) {
				String checkMsg = ResManager.loadKDString("您没有版本规则修改的权限。",
						"VersionRuleDefaultSetPlugin_01",
						"bd-assistant-formplugin",
						new Object[0]);
				this.getView().showTipNotification(checkMsg);
				return;
			}
			// The casts unbox the values, so a null checkbox value would throw here.
			boolean isDefaultA = (boolean) this.getModel().getValue(KEY_ISDEFAULTA);
			boolean isDefaultB = (boolean) this.getModel().getValue(KEY_ISDEFAULTB);
			boolean isDefaultC = (boolean) this.getModel().getValue(KEY_ISDEFAULTC);
			//获取页面传入参数的ruleid
			FormShowParameter parameter = this.getView().getFormShowParameter();
			Map<String, Object> parameterParams = parameter.getCustomParams();
			String ruleid = parameterParams.get("ruleid").toString();
			String rulenumber = parameterParams.get("rulenumber").toString();
			//检查是否有其他版本规则已经有了默认设置
			String checkMsg = new VersionRuleBusiness().checkHasOtherDefault
					(Long.parseLong(ruleid),rulenumber,isDefaultA,isDefaultB,isDefaultC);
			if(!StringUtils.isEmpty(checkMsg)) {
				// The id "checkOk" must match the one tested in confirmCallBack, or the user's
				// answer is ignored.
				ConfirmCallBackListener listener = new ConfirmCallBackListener("checkOk", this);
				this.getView().showConfirm(checkMsg, MessageBoxOptions.YesNo,listener);
			}else {
				//更新
				this.updateData();
			}

		}

	}
	private boolean checkModifyPermission() {
		final RequestContext requestContext = RequestContext.get();
		long userID = requestContext.getCurrUserId();
		// Checks the current user against a fixed permission item on the bd_bomversionrule_new
		// entity.
		return PermissionServiceHelper.hasPermission(userID, "bd_bomversionrule_new", "4715a0df000000ac");
	}
	private void updateData() {
		// The checkboxes are read again because this also runs from the confirm callback, after
		// the click handler has returned.
		boolean isDefaultA = (boolean) this.getModel().getValue(KEY_ISDEFAULTA);
		boolean isDefaultB = (boolean) this.getModel().getValue(KEY_ISDEFAULTB);
		boolean isDefaultC = (boolean) this.getModel().getValue(KEY_ISDEFAULTC);
		//获取页面传入参数的ruleid
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> parameterParams = parameter.getCustomParams();
		String ruleid = parameterParams.get("ruleid").toString();
		//更新
		VersionRuleBusiness business = new VersionRuleBusiness();
		String checkMsg = business.updateDefault(Long.parseLong(ruleid),isDefaultA,isDefaultB,isDefaultC);
		// A non-empty message means the update failed; the tip is shown and the dialog stays open.
		if(!StringUtils.isEmpty(checkMsg)) {
			this.getView().showTipNotification(checkMsg);
		}else {
			//成功则弹回去，更新为默认
			Map<String, Object> params = new HashMap<>(16);
			// The parent receives isupdate as the string "true", not a boolean.
			params.put("isupdate","true");
			this.getView().returnDataToParent(params);
			this.getView().close();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("checkOk".equals(callBackId)) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			// Any answer other than Yes saves nothing and leaves the dialog open.
			if (MessageBoxResult.Yes.equals(result)) {
				this.updateData();
			}
		}
	}
}
