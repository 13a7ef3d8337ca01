/*
 * Drives the edit form of one BOM version rule. Before any operation on form
 * "bd_bomversionrule_new", it forces status to "C". For save, enable and submit it runs the same
 * other-default check, with the confirm-then-reinvoke handshake as the list plugin. After binding,
 * it disables toolbar items for users without permitted orgs and ties the three default checkboxes
 * to the comma-separated multype value. Edits to an entry's version are reverted when a BOM
 * version already references that entry. Entry deletion removes only unreferenced rows, a save
 * evicts the entries from the bd_bomversionruleentry_f7 cache, and copying resets each entry's key
 * to "00".
 */
package kd.bd.assistant.plugin.bom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.bom.VersionRuleBusiness;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 物料BOM版本规则-bill plugin
 */
public class BOMVersionRulePlugin extends AbstractBillPlugIn {
    /**
     * 分录删除
     */
    private static final String OPERATE_DELETEENTRY = "entrydelete";
    /**
     * 分录实体
     */
    private static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * key
     */
    private static final String ENTRY_KEY = "key";
    /**
     * 是否默认BOM
     */
    private static final String KEY_ISDEFAULTA = "isdefault";
    /**
     * 是否默认工艺路线
     */
    private static final String KEY_ISDEFAULTB = "isdefaultroute";
    /**
     * 是否默认生产方式
     */
    private static final String KEY_ISDEFAULTC = "isdefaultprograme";
    
    /**
     * Option variable whose presence marks the run re-invoked from confirmCallBack; only presence
     * is tested.
     */
    private static final String KEY_AFTERCONFIRM = "afterconfirm";

    /**
     * 插件监听操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        final IDataModel model = this.getView().getModel();
        String pageId = this.getView().getFormShowParameter().getFormId();
        // 版本规则表单上将状态置为C
        if ("bd_bomversionrule_new".equals(pageId)) {
            // Set for every operation key on this form, before the cancel checks below, so even a
            // cancelled operation leaves status "C" in the model.
            model.setValue("status", "C");
        }
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
		if ("save".equals(operateKey) || BOMVersionRuleListPlugin.KEY_OP_ENABLE.equals(operateKey) || BOMVersionRuleListPlugin.KEY_OP_SUBMIT.equals(operateKey)) {
			RefObject<String> afterConfirm = new RefObject<>();
			// Present only on the re-invoked run, which therefore skips the check and the confirm.
			if(operate.getOption().tryGetVariableValue(KEY_AFTERCONFIRM, afterConfirm)) {
				return;
			}
			String checkMsg = new VersionRuleBusiness().checkHasOtherDefault(this.getModel().getDataEntity(true));
			if(!StringUtils.isEmpty(checkMsg)) {
				FormOperate source = (FormOperate) args.getSource();
				if(!source.getOption().tryGetVariableValue(KEY_AFTERCONFIRM, afterConfirm)) {
					ConfirmCallBackListener listener = new ConfirmCallBackListener(operateKey, this);
	    			this.getView().showConfirm(checkMsg, MessageBoxOptions.YesNo, listener);
	    			// The operation stops here and resumes only through confirmCallBack with the
	    			// afterconfirm flag.
	    			args.setCancel(true);
				}
			}
		}   
    }
    
    
    @Override
	public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if("save".equals(callBackId) || BOMVersionRuleListPlugin.KEY_OP_ENABLE.equals(callBackId) || BOMVersionRuleListPlugin.KEY_OP_SUBMIT.equals(callBackId)) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			if(MessageBoxResult.Yes.equals(result)) {
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue(KEY_AFTERCONFIRM, "true");
				// Re-invokes the same operate key; beforeDoOperation sees the flag and returns
				// before checking.
				this.getView().invokeOperation(callBackId, operateOption);
			}
		}
	}

    /**
     * 获取版本规则ID
     *
     * @return
     */
    private Long geRuleId() {
        IDataModel dm = this.getModel();
        return (Long) dm.getDataEntity().getPkValue();
    }

    /**
     * 页面绑定数据后触发
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String appId = getView().getModel().getDataEntityType().getAppId();
        FormShowParameter showParameter = getView().getFormShowParameter();
        OperationStatus status = showParameter.getStatus();
        // Only edit and view status are restricted; other statuses such as a new bill skip the
        // permission lookup.
        if (OperationStatus.EDIT.equals(status) || OperationStatus.VIEW.equals(status)) {
            // 获取当前用户所能拥有的使用组织
            RequestContext requestContext = RequestContext.get();
            long userID = Long.parseLong(requestContext.getUserId());
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(userID),
                    BizAppServiceHelp.getAppIdByAppNumber(appId), "bd_bomversionrule_new", "4715a0df000000ac");
            // 拥有全部使用组织，或者拥有的使用组织不为空，则可编辑
            if (!(hasPermOrgResult.hasAllOrgPerm() || !hasPermOrgResult.getHasPermOrgs().isEmpty())) {
                // Reached only when the user has neither all-org permission nor any permitted org;
                // these controls stay enabled otherwise.
                this.getView().setEnable(Boolean.valueOf(false), new String[] {"advconbaritemap"});
                this.getView().setEnable(Boolean.valueOf(false), new String[] {"advconbaritemap1"});
                this.getView().setEnable(Boolean.valueOf(false), new String[] {"bar_save"});
            }
        }
        // Runs for every status, so the checkboxes match the loaded multype even when the
        // permission check is skipped.
        setIsDefaultEnable(this.getModel().getValue("multype"));

    }

    /**
     * 处理值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty entityProperty = e.getProperty();
        String propertyName = entityProperty.getName();
        ChangeData[] changeDatas = e.getChangeSet();
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            // An unchanged value skips only this row; the other rows of the change set are still
            // handled.
            if (oldValue != null && oldValue.equals(newValue)) {
                continue;
            }
            DynamicObject obj = changeData.getDataEntity();
            if ("version".equals(propertyName)) {
                String oldLangValue = getLangValue(oldValue);
                String newLangValue = getLangValue(newValue);
                // The page cache holds the value this plugin restored for the row; seeing it again
                // means the change came from the rollback below, so this row is ignored to avoid
                // re-checking.
                String value = getPageCache().get(propertyName + rowIndex);
                // The cache key is property name plus row index, for example "version2", so each
                // row tracks its own restored value.
                if (value != null && value.equals(newLangValue)) {
                    continue;
                }
                // An id of 0 for the rule or the row means it has no stored key yet, so the
                // reference lookup is skipped.
                long id = (Long) getView().getModel().getValue("id");
                long entryId = obj.getLong("id");
                if (id != 0 && entryId != 0) {
                    QFilter ruleFilter = new QFilter("bomversionrule", "=", id);
                    QFilter versionFilter = new QFilter("versionname", "=", entryId);
                    // 当前版本规则分录是否已被BOM版本引用
                    boolean referenced = QueryServiceHelper.exists("bd_bomversion_new", new QFilter[] {ruleFilter, versionFilter});
                    if (referenced) {
                        // Stored before setValue, because setValue fires propertyChanged again and
                        // the check at 330 must already see this value to skip it.
                        getPageCache().put(propertyName + rowIndex, oldLangValue);
                        getView().getModel().setValue("version", oldLangValue, rowIndex);
                        getView().updateView(KEY_ENTRYENTITY);
                        // Shows a one-based row number, so row index 0 appears as row 1.
                        getView().showErrorNotification(String.format(
                                    ResManager.loadKDString(
                                            "第%s行分录: 存在引用不能被修改: [BOM版本]的字段[版本]引用了此资料数据。",
                                            "BOMVersionRulePlugin_0", "bd-assistant-formplugin", new Object[0])
                                            + "\n", rowIndex + 1));
                    }
                }
            }
            if ("multype".equals(propertyName)) {
                // Handled per change-set item, so each multype change re-gates the checkboxes with
                // that item's new value.
                setIsDefaultEnable(newValue);
            }
        }
    }

    /**
     * 设置默认勾选是否可用
     *
     * @param newValue
     */
    public void setIsDefaultEnable(Object newValue) {
        // Splits multype on commas and drops empty parts. For example ",A,C," gives {A, C}:
        // isdefault and isdefaultprograme stay enabled, while isdefaultroute is disabled and set
        // false. A null value gives an empty set, so all three are disabled and cleared.
        Set<String> multypes = (newValue == null ? new HashSet<String>(16)
                : Arrays.stream(newValue.toString().split(",")).filter(kd.bos.dataentity.utils.StringUtils::isNotEmpty).collect(Collectors.toSet()));
        this.getView().setEnable(multypes.contains("A"), new String[] {KEY_ISDEFAULTA});
        this.getView().setEnable(multypes.contains("B"), new String[] {KEY_ISDEFAULTB});
        this.getView().setEnable(multypes.contains("C"), new String[] {KEY_ISDEFAULTC});
        if (!multypes.contains("A")) {
            this.getModel().setValue(KEY_ISDEFAULTA, false);
        }
        if (!multypes.contains("B")) {
            this.getModel().setValue(KEY_ISDEFAULTB, false);
        }
        if (!multypes.contains("C")) {
            this.getModel().setValue(KEY_ISDEFAULTC, false);
        }
    }

    /**
     * 获取国际化字段值
     *
     * @param oldValue 原来的值
     */
    public String getLangValue(Object oldValue) {
        String value = null;
        String lang = RequestContext.get().getLang().toString();
        // Only locale collections are read; any other value, including null, yields null. The
        // first row whose localeid equals the request language supplies the version text.
        if (oldValue instanceof LocaleDynamicObjectCollection) {
            LocaleDynamicObjectCollection oldValueCol = (LocaleDynamicObjectCollection) oldValue;
            for (DynamicObject langObj : oldValueCol) {
                String localeid = langObj.getString("localeid");
                String version = langObj.getString("version");
                if (lang != null && lang.equals(localeid)) {
                    value = version;
                    break;
                }
            }
        }
        return value;
    }
    
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		OperationResult resultInfo = e.getOperationResult();
		// Rows are removed from the model here only after the entrydelete operation itself reports
		// success, and only for the rows selected in the grid.
		if (kd.bos.dataentity.utils.StringUtils.equals(OPERATE_DELETEENTRY, key)
				&& resultInfo != null && resultInfo.isSuccess()) {
			EntryGrid entryGrid = this.getView().getControl(KEY_ENTRYENTITY);
			if (entryGrid != null) {
				StringBuilder error = new StringBuilder();
				int[] indexs = entryGrid.getSelectRows();
				QFilter qFilter;
				List<Integer> delrows = new ArrayList<Integer>();
				Integer success = 0;
				QFilter ruleFilter = null;
				Long id = (Long) this.getView().getModel().getValue("id");
				// For a rule without an id, no BOM version can match, so every selected row is
				// deleted and the count is the number selected.
				if (id != null && id != 0) {
					ruleFilter = new QFilter("bomversionrule", "=", id);
				}else {
					this.getModel().deleteEntryRows(KEY_ENTRYENTITY, indexs);
					this.getView().updateView(KEY_ENTRYENTITY);
					this.getView().showMessage(String
							.format(ResManager.loadKDString("执行成功：%1$s条。", "BOMVersionRulePlugin_1",
									"bd-assistant-formplugin", new Object[0]), indexs.length));
					return;
				}

				for (int i = 0; i < indexs.length; i++) {
					DynamicObject entry = this.getModel().getEntryRowEntity(KEY_ENTRYENTITY, indexs[i]);
					long entryId = entry.getLong("id");
					qFilter = new QFilter("versionname", "=", entryId);
					// The combined filters count a reference only when both the rule id and the
					// entry id match.
					boolean isExists = QueryServiceHelper.exists("bd_bomversion_new", new QFilter[] { qFilter ,ruleFilter});
					// 当前版本规则分录是否已被BOM版本引用
					if (isExists) {
						String errorMsg = String.format(
								ResManager.loadKDString("第%s行分录: 存在引用不能被删除: [BOM版本]的字段[版本]引用了此资料数据。",
										"BOMVersionRulePlugin_2", "bd-assistant-formplugin", new Object[0])
										+ "\n",
								indexs[i] + 1);
						error.append(errorMsg);
					} else {
						// Indexes are collected and deleted after the loop so removals cannot
						// shift the row positions still being checked.
						delrows.add(indexs[i]);
						success++;
					}
				}
				// For example, with three rows selected and one referenced, this reports two
				// succeeded and one failed, with the detail text. With no rows selected, no
				// message is shown.
				if (error.length() > 0) {
					this.getView().showMessage(
							String.format(
									ResManager.loadKDString("执行成功：%1$s条，失败：%2$s条。", "BOMVersionRulePlugin_3",
											"bd-assistant-formplugin", new Object[0]),
									success, indexs.length - success),
							error.toString(), MessageTypes.Default);
				} else if (success != 0) {
					this.getView().showMessage(
							String.format(
									ResManager.loadKDString("执行成功：%1$s条。", "BOMVersionRulePlugin_1",
											"bd-assistant-formplugin", new Object[0]),
									success));
				}

				int[] rowsToDelete = delrows.stream().mapToInt(Integer::intValue).toArray();
				// Skips the model delete and refresh when every selected row was referenced.
				if (rowsToDelete != null && rowsToDelete.length > 0) {
					this.getModel().deleteEntryRows(KEY_ENTRYENTITY, rowsToDelete);
					this.getView().updateView(KEY_ENTRYENTITY);
				}
			}
		}
		// After a save, drops cached bd_bomversionruleentry_f7 objects keyed by each entry's
		// primary key.
		if (kd.bos.dataentity.utils.StringUtils.equals("save", key)) {
			DynamicObject obj = this.getModel().getDataEntity();
			DynamicObjectCollection col = obj.getDynamicObjectCollection(KEY_ENTRYENTITY);
			List<Long> list = new ArrayList<>(64);
			for (int i = 0; i < col.size(); i++) {
				DynamicObject entryObj = col.get(i);
				// Every entry primary key is cast to Long; a row whose key is not a Long throws
				// ClassCastException.
				long entryPk = (Long) entryObj.getPkValue();
				list.add(entryPk);
			}
			IDataEntityType type = EntityMetadataCache.getDataEntityType("bd_bomversionruleentry_f7");
			DataEntityCacheManager manager = new DataEntityCacheManager(type);
			manager.removeByPrimaryKey(list.toArray());
		}
	}

	/**
	 * 判断分录实体是否存在key字段
	 * 
	 * @return 存在返回true，不存在返回false
	 */
	private boolean isExistKeyField() {
		IDataModel dm = getModel();
		// Returns true at the first row whose entity type has a property named "key" (any case);
		// an empty entry list gives false.
		DynamicObjectCollection entryentity = dm.getEntryEntity(KEY_ENTRYENTITY);
		int entrySize = entryentity.size();
		for (int i = 0; i < entrySize; i++) {
			DynamicObject entry = entryentity.get(i);
			if (entry == null || entry.getDataEntityType() == null || entry.getDataEntityType().getProperties() == null) {
	            continue;
	        }
			DataEntityPropertyCollection propertyCollection = entry.getDataEntityType().getProperties();
			for (IDataEntityProperty pro : propertyCollection) {
				if(ENTRY_KEY.equalsIgnoreCase(pro.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
    public void afterCopyData(EventObject event) {
        super.afterCopyData(event);
        // When the field exists, every copied entry row gets key "00"; otherwise the rows are left
        // unchanged.
        if (isExistKeyField()) {
            IDataModel dm = getModel();
            DynamicObjectCollection entryentity = dm.getEntryEntity(KEY_ENTRYENTITY);
            int entrySize = entryentity.size();
            for (int i = 0; i < entrySize; i++) {
                DynamicObject entry = entryentity.get(i);
                entry.set(ENTRY_KEY, "00");
            }
        }
    }
}
