/*
 * Drives the BOM version edit form: it narrows the rule and version pickers, fills in a default
 * version rule, picks the first free version entry of the chosen rule, and builds the record
 * number from the material or material group, the rule number, a word for the type and the version
 * name. Most field edits reach propertyChanged, which clears the number, calls setNumber and, for
 * material, material group and rule edits, calls showVersion to choose a version. afterBindData
 * sets the ADDNEW defaults inside beginInit/endInit so they skip that chain. Type B treats
 * material and material group as exclusive and makes material optional. The buildversion operation
 * takes its version name from BOMVersionUtil, and a successful save locks the number, creation org
 * and build button.
 */
package kd.bd.assistant.plugin.bom;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bd.assistant.plugin.util.BOMVersionUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BOM版本编辑动态表单插件
 */
public class BOMVersionEditPluginNew extends AbstractListPlugin implements BeforeF7SelectListener, AfterF7SelectListener {
    private static final String KEY_MATER = "material";
    private static final String KEY_MATERRIALGROUP = "materialgroup";
    private static final String KEY_CREATEORG = "createorg";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_RULE = "bomversionrule";
    private static final String KEY_VERSIONNAME = "versionname";
    private static final String KEY_RULEENTRY = "entryentity";
    private static final String KEY_VERSION = "version";
    /**
     * Version rule entity, whose entryentity rows hold the versions that showVersion walks in seq
     * order and the picker offers for versionname.
     */
    private static final String KEY_BD_BOMVERSIONRULE = "bd_bomversionrule_new";
    private static final String KEY_BUILDVERSION = "buildversion";
    private static final String KEY_ECNBILLNO = "ecnbillno";
    private static final String KEY_TYPE = "type";

    /* 在选择F7之前 */
    @SuppressWarnings("unused")
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        String key = e.getProperty().getName();
        // Shared by both branches below; each one replaces the list's filters with just its own
        // single filter through setQFilters.
        List<QFilter> qFilterList = new ArrayList<>();
        // 过滤【版本】字段
        FormShowParameter fsp = e.getFormShowParameter();
        // Without a list show parameter and its filter parameter there is nothing to narrow, so
        // the picker opens unfiltered.
        if (fsp == null)
            return;
        ListShowParameter lsp = (fsp instanceof ListShowParameter ? (ListShowParameter) fsp : null);
        ListFilterParameter lfp = (lsp == null ? null : lsp.getListFilterParameter());
        if (lfp == null)
            return;
        if (StringUtils.equals(key, KEY_VERSIONNAME)) {
            DynamicObject versionRule = (DynamicObject) model.getValue(KEY_RULE);
            // A version can only be picked from a rule, so with no rule the picker is cancelled
            // and an error notification is shown.
            if (versionRule == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u7248\u672c\u89c4\u5219\u3002", "BOMVersionEditPluginNew_1", "bd-assistant-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            long versionRuleId = versionRule.getLong("id");
            // Limits the version picker to entries of the rule currently on the form.
            qFilterList.add(new QFilter("ruleid", "=", Long.valueOf(versionRuleId)));

            lfp.setQFilters(qFilterList);
            lsp.setListFilterParameter(lfp);
            e.setFormShowParameter(lsp);

        } else if (StringUtils.equals(key, KEY_RULE)) {
            String type = getModel().getValue("type").toString();
            // Offers only rules whose multype contains the current type code; for example, type
            // "B" gives the filter multype like "%B%".
            qFilterList.add(new QFilter("multype", "like", "%" + type + "%"));
            lfp.setQFilters(qFilterList);
            lsp.setListFilterParameter(lfp);
            e.setFormShowParameter(lsp);
        }
    }

    @Override
    public void registerListener(java.util.EventObject e) {
        // Hooks this plugin to the rule and versionname controls only, so beforeF7Select and
        // afterF7Select run for those two fields; each null check skips a control the form does
        // not have.
        super.registerListener(e);
        BasedataEdit rule = (BasedataEdit) this.getView().getControl(KEY_RULE);
        BasedataEdit versionName = (BasedataEdit) this.getView().getControl(KEY_VERSIONNAME);
        if (rule != null) {
            rule.addAfterF7SelectListener(this);
            rule.addBeforeF7SelectListener(this);
        }
        if (versionName != null) {
            versionName.addAfterF7SelectListener(this);
            versionName.addBeforeF7SelectListener(this);
        }
    }

    /* 判断当前编号是否为空，为空时需要自动生成BOM编号 */
    public boolean getIsChangeNum() {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        Object number = model.getValue(KEY_NUMBER);
        // True when number is null or an empty string; setNumber uses this to allow numbering
        // outside ADDNEW.
        String curNum = (number != null ? String.valueOf(number) : "");
        return kd.bos.util.StringUtils.isEmpty(curNum);
    }

    /* 某个字段数据发生改变了 */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // 判断size
        if (changeSet.length <= 0) {
            return;
        }
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        // 如果旧值和当前值相等，则无需执行后续操作。
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        /**
         * 字段版本改变时，版本名称赋值同BOM编号
         */
        if (KEY_VERSIONNAME.equals(propertyName)) {
            DynamicObject versionname = (DynamicObject) model.getValue(KEY_VERSIONNAME);
            String version = (versionname == null ? "" : versionname.getString(KEY_VERSION));
            // The version text becomes the record name, and setBizChanged(..., false) below keeps
            // this filled-in name from being flagged as a user edit.
            model.setValue("name", version);
            view.updateView("name");
            // Clearing number first makes getIsChangeNum true, so setNumber rebuilds the number
            // even on a record that is not new; the same pattern is used in each branch below.
            model.setValue(KEY_NUMBER, null);
            setNumber();
            getModel().getDataEntity().getDataEntityState().setBizChanged(
                getModel().getDataEntityType().getProperty("name").getOrdinal(), false);
        }
        /* 物料改变了 */
        if (KEY_MATER.equals(propertyName)) {
            // 流程工艺路线的物料和物料分组二选一不能同时有值。
            if (isRouteType()) {
                // For type B, picking a material disables material group and clearing it enables
                // it again.
                view.setEnable((newValue == null), KEY_MATERRIALGROUP);
            }
            model.setValue(KEY_NUMBER, null);
            setNumber();
            DynamicObject ruleCache = (DynamicObject) getModel().getValue(KEY_RULE);
            if (ruleCache == null) {
                return;
            }
            // With no rule there are no versions to offer, so the branch stops before showVersion.
            long rulePkId = (Long) ruleCache.getPkValue();
            // 带出默认版本
            showVersion(rulePkId);
        }
        /** 物料分组改变了 */
        if (KEY_MATERRIALGROUP.equals(propertyName)) {
            if (isRouteType()) {
                // Mirror of the material branch: for type B, a material group value disables
                // material.
                view.setEnable((newValue == null), KEY_MATER);
            }
            model.setValue(KEY_NUMBER, null);
            setNumber();
            DynamicObject ruleCache = (DynamicObject) getModel().getValue(KEY_RULE);
            if (ruleCache == null) {
                return;
            }
            long rulePkId = (Long) ruleCache.getPkValue();
            // 带出默认版本
            showVersion(rulePkId);
        }
        /* BOM版本规则改变了 */
        if (KEY_RULE.equals(propertyName)) {
            model.setValue(KEY_NUMBER, null);
            setNumber();
            // Uses the new value directly; a cleared rule passes 0, which showVersion ignores.
            DynamicObject ruleCache = (DynamicObject) newValue;
            showVersion(ruleCache == null ? 0 : ruleCache.getLong("id"));
        }
        // 类型改变时重新带出默认版本规则并生成编号
        if (KEY_TYPE.equals(propertyName)) {
            // A null type counts as "A"; the default rule for that type replaces the current rule
            // before the number is rebuilt.
            String type = (newValue == null ? "A" : newValue.toString());
            DynamicObject rule = this.getDefaultRuleByType(type);
            model.setValue(KEY_RULE, rule);
            model.setValue(KEY_NUMBER, null);
            setNumber();
            view.updateView(KEY_RULE);
            BasedataEdit cmaterialEdit = (BasedataEdit) this.getControl(KEY_MATER);
            // Material is mandatory for every type except B, and it is re-enabled here because an
            // earlier type B state may have disabled it.
            cmaterialEdit.setMustInput(!"B".equals(type));
            view.setEnable(true, KEY_MATER);
            if ("B".equals(type)) {// 流程工艺路线物料分组可编辑
                DynamicObject material = (DynamicObject) model.getValue(KEY_MATER);
                // For type B, material group stays editable only while no material is chosen.
                view.setEnable((material == null), KEY_MATERRIALGROUP);
            }

        }

    }

    /**
     * 是否流程工艺路线
     */
    private boolean isRouteType() {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        String type = (String) model.getValue(KEY_TYPE);
        // Type "B" is the only code treated as the route type here.
        return "B".equals(type);
    }

    /* 根据物料和BOM版本规则自动生成BOM编号 */
    @SuppressWarnings("rawtypes")
    public void setNumber() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        OperationStatus status = showParameter.getStatus();
        // Runs only for a new record or when number is empty; otherwise an existing number is
        // kept.
        if (OperationStatus.ADDNEW.equals(status) || getIsChangeNum()) {
            IFormView view = this.getView();
            IDataModel model = view.getModel();
            // 如果BOM单据按单据编号管理，则不需要走自动生成BOM单据编号规则
            QFilter bizObjectFilter = new QFilter("bizobjectid", "=", "bd_bomversion_new");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // When an enabled coding rule exists for bd_bomversion_new the platform assigns the
            // number, so nothing is generated here.
            if (QueryServiceHelper.exists("bos_coderule", new QFilter[] {bizObjectFilter, enableFilter})) {
                return;
            }
            DynamicObject mat = (DynamicObject) model.getValue(KEY_MATER);
            DynamicObject rule = (DynamicObject) model.getValue(KEY_RULE);
            String type = (String) model.getValue(KEY_TYPE);
            String version = String.valueOf(model.getValue("name"));
            // 工艺路线规则无值时、其他类型物料或规则无值时不生成编号
            if ("B".equals(type)) {
                if ((rule == null) || StringUtils.isEmpty(version)) {
                    return;
                }
            } else { // A BOM
                if ((mat == null) || (rule == null) || StringUtils.isEmpty(version)) {
                    return;
                }
            }

            // Example: material "M001", rule number "R1", type A, name "V1" gives
            // "M001-R1-bom-V1"; type B with only group "G01" gives "G01-R1-route-V1"; type C gives
            // "formula"; with neither material nor group the prefix is empty, as in "R1-route-V1".
            String number = getNumberByMat() + rule.getString("number") + "-"
                + ("B".equals(type) ? "route" : ("C".equals(type) ? "formula" : "bom")) + "-" + version;
            model.setValue(KEY_NUMBER, number);
            // Marks the generated number as not changed by the user, as is done for name.
            getModel().getDataEntity().getDataEntityState().setBizChanged(
                getModel().getDataEntityType().getProperty("number").getOrdinal(), false);
            view.updateView("number");
        }
    }

    /* 根据是否选择物料或物料分组返回字符串，若物料存在则返回物料编码，否则返回物料分组编码 */
    private String getNumberByMat() {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        DynamicObject mat = (DynamicObject) model.getValue(KEY_MATER);
        DynamicObject materialGroup = (DynamicObject) model.getValue(KEY_MATERRIALGROUP);
        // Material takes priority over material group; each prefix carries its trailing dash so
        // the caller can append the rule number directly.
        if (mat != null)
            return mat.getString("number") + "-";
        if (materialGroup != null)
            return materialGroup.getString("number") + "-";
        return "";
    }

    /* 在运行界面操作之前 */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        IDataModel model = this.getView().getModel();
        String pageId = getView().getFormShowParameter().getFormId();
        // Sets status to "C" before any operation when the form is bd_bomversion_new.
        if ("bd_bomversion_new".equals(pageId)) {
            model.setValue("status", "C");
        }
        super.beforeDoOperation(e);
    }

    /**
     * 根据BOM类别获取默认的版本规则
     * 
     * @param type
     *            BOM类型
     */
    public DynamicObject getDefaultRuleByType(String type) {
        // B uses isdefaultroute, C uses isdefaultprograme, and every other value, including "A"
        // and null, uses isdefault; only enabled rules are considered.
        String defaultField = ("B".equals(type) ? "isdefaultroute" : ("C".equals(type) ? "isdefaultprograme" : "isdefault"));
        QFilter isDefault = new QFilter(defaultField, "=", "1");
        QFilter isenable = new QFilter("enable", "=", "1");
        return BusinessDataServiceHelper.loadSingle(KEY_BD_BOMVERSIONRULE, "id,version,number",
            new QFilter[] {isDefault, isenable});
    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        super.afterBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        OperationStatus status = showParameter.getStatus();
        // Only a new record gets its fields enabled and its default rule and creation org filled
        // in.
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setEnable(Boolean.valueOf(true), KEY_NUMBER);
            this.getView().setEnable(Boolean.valueOf(true), KEY_CREATEORG);
            this.getView().setEnable(Boolean.valueOf(true), KEY_MATER);
            this.getView().setEnable(Boolean.valueOf(true), KEY_RULE);
            this.getView().setEnable(Boolean.valueOf(true), "btnbuildversion");
            String type = (String) getModel().getValue(KEY_TYPE);
            DynamicObject rule = this.getDefaultRuleByType(type);
            RequestContext requestContext = RequestContext.get();
            // The creation org defaults to the org of the current request.
            Long orgId = requestContext.getOrgId();
            // load不执行propertyChange时置数据
            model.beginInit();
            model.setValue(KEY_RULE, rule);
            model.setValue(KEY_CREATEORG, orgId);
            model.endInit();
            // After endInit the view is refreshed by hand, and setDataChanged(false) keeps these
            // defaults from counting as unsaved changes.
            view.updateView(KEY_RULE);
            view.updateView(KEY_CREATEORG);
            model.setDataChanged(false);
        }

        // Runs for every status, so an opened type B record keeps material and group exclusive.
        lockRouteMaterialField();
        // 工艺路线物料非必填
        BasedataEdit cmaterialEdit = (BasedataEdit) this.getControl(KEY_MATER);
        // Same rule as in propertyChanged: material is mandatory unless the type is B.
        cmaterialEdit.setMustInput(!"B".equals((String) model.getValue(KEY_TYPE)));

    }

    private void lockRouteMaterialField() {
        if (isRouteType()) {
            IFormView view = this.getView();
            IDataModel model = view.getModel();
            // For type B, whichever of material and group holds a value disables the other; with
            // both empty both stay enabled.
            view.setEnable((model.getValue(KEY_MATER) == null), KEY_MATERRIALGROUP);
            view.setEnable((model.getValue(KEY_MATERRIALGROUP) == null), KEY_MATER);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        // 保存成功后，禁用编号、创建组织和生成版本按钮
        if (StringUtils.equals("save", key) && result.isSuccess()) {
            // After a successful save the number, creation org and build button can no longer be
            // edited.
            this.getView().setEnable(Boolean.valueOf(false), KEY_NUMBER);
            this.getView().setEnable(Boolean.valueOf(false), KEY_CREATEORG);
            this.getView().setEnable(Boolean.valueOf(false), "btnbuildversion");
        } else if (StringUtils.equals(KEY_BUILDVERSION, key) && result.isSuccess()) {
            DynamicObject org = (DynamicObject) getModel().getValue(KEY_CREATEORG);
            DynamicObject mater = (DynamicObject) getModel().getValue(KEY_MATER);
            DynamicObject rule = (DynamicObject) getModel().getValue(KEY_RULE);
            // Building a version needs creation org, material and rule; when any is missing an
            // error is shown and nothing is set.
            if ((org == null) || (mater == null) || (rule == null)) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u521b\u5efa\u7ec4\u7ec7\uff0c\u7269\u6599\u548c\u7248\u672c\u89c4\u5219\u3002", "BOMVersionEditPluginNew_2", "bd-assistant-formplugin", new Object[0]));
                return;
            }
            String version = BOMVersionUtil.getAutoVersion(org.getPkValue(), mater.getPkValue(), rule.getPkValue(), getType());
            // A null result is treated as every version of the rule already being in use for this
            // org and material, and the error names the org and the material number.
            if (version == null) {
                this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("\u8be5\u7248\u672c\u89c4\u5219\u4e0b\u7684\u6240\u6709\u7248\u672c\u5728\u7ec4\u7ec7\uff1a%1$s\u3001\u7269\u6599\uff1a%2$s\u4e0b\u90fd\u5df2\u5b58\u5728\u3002", "BOMVersionEditPluginNew_3", "bd-assistant-formplugin", new Object[0]), org.getString("name"), mater.getString("number")));
                return;
            }
            // The built version goes into name directly; versionname is left as it is.
            getModel().setValue("name", version);
            this.getView().showSuccessNotification(ResManager.loadKDString("\u81ea\u52a8\u751f\u6210\u7248\u672c\u6210\u529f\u3002", "BOMVersionEditPluginNew_4", "bd-assistant-formplugin", new Object[0]));
        }
    }

    /**
     * 复制后清空变更单号和版本
     * 
     * @param e
     *            事件
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = this.getModel();
        String ecnbillno = (String) model.getValue(KEY_ECNBILLNO);
        // A copy keeps neither the change bill number nor the version entry, so the copied record
        // must get a version of its own.
        if (ecnbillno != null && !"".equals(ecnbillno)) {
            model.setValue(KEY_ECNBILLNO, null);
        }
        model.setValue(KEY_VERSIONNAME, null);
    }

    /**
     * F7选择后
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        if (e.getSource() instanceof BasedataEdit) {
            BasedataEdit ruleData = ((BasedataEdit) e.getSource());
            if (ruleData.getKey().equals(KEY_RULE)
                    && (getModel().getValue(KEY_RULE) instanceof DynamicObject)) {
                // Choosing a rule through the picker also re-runs the pick of the first free
                // version for that rule.
                DynamicObject ruleCache = (DynamicObject) getModel().getValue(KEY_RULE);
                if (ruleCache == null) {
                    return;
                }
                long rulePkId = (Long) ruleCache.getPkValue();
                showVersion(rulePkId);
            }
        }
    }

    /**
     * 获取string类型类型
     * 
     * @return 类型：C 配方，B 工艺路线，A 物料清单
     */
    private String getType() {
        /** 获取类型 */
        Object type = getModel().getValue(KEY_TYPE);
        // A missing type counts as "A", matching propertyChanged.
        return type == null ? "A" : type.toString();
    }

    /**
     * 获取对象的id
     * 
     * @param mat
     *            对象
     * @return id
     */
    private long getDynamicObjectId(DynamicObject mat) {
        // Returns 0 for an absent object; showVersion passes this for an empty material or group.
        long matId = 0L;
        if (mat != null) {
            matId = (long) mat.getPkValue();
        }
        return matId;
    }

    /**
     * 获取bom版本名称
     */
    public void showVersion(long rulePkId) {

        // 0 means no rule, as passed when the rule is cleared.
        if (rulePkId == 0) {
            return;
        }
        QFilter qfilter = new QFilter("id", "=", rulePkId);
        // 取版本从小到大排序
        DynamicObjectCollection coll = QueryServiceHelper.query(KEY_BD_BOMVERSIONRULE,
            "entryentity.id entryid,entryentity.version version , entryentity.seq seq ",
            new QFilter[] {qfilter}, "entryentity.seq");
        DynamicObject mater = ((DynamicObject) getModel().getValue(KEY_MATER));
        // 非工艺路线且未选择物料时，不带出版本
        if (!isRouteType() && mater == null) {
            return;
        }
        DynamicObject materialGroup = ((DynamicObject) getModel().getValue(KEY_MATERRIALGROUP));
        // maxSeq comes from BOMVersionUtil for this material, group, rule and type; entries at or
        // below it are skipped.
        int maxSeq = BOMVersionUtil.getMaxSeq(getDynamicObjectId(mater), getDynamicObjectId(materialGroup), rulePkId, getType());
        int size = coll.size();
        boolean flag = false;

        // Example: entries V1, V2 and V3 with seq 1 to 3 and maxSeq 1; V1 is skipped, V2 is
        // checked with isQuoteVersion, and if it is already used V3 is checked next; the first
        // unused entry's id is set as versionname.
        for (int i = 0; i < size; i++) {
            DynamicObject obj = coll.get(i);
            String version = obj.getString("version");
            int entrySeq = obj.getInt("seq");
            // Entries are sorted by seq, so the first unused one after maxSeq is the smallest free
            // version.
            if (entrySeq > maxSeq) {
                // 判断该版本是否已被引用, 如果没有, 则取值
                if (!BOMVersionUtil.isQuoteVersion(
                    getDynamicObjectId(mater), getDynamicObjectId(materialGroup), version, rulePkId, getType())) {
                    getModel().setValue(KEY_VERSIONNAME, obj.getLong("entryid"));
                    flag = true;
                    break;
                }
            }
        }
        // When no entry is free, version and name are cleared and an error shows the material
        // number, or an empty string when there is no material.
        if (!flag) {
            getModel().setValue(KEY_VERSIONNAME, null);
            getModel().setValue("name", "");
            this.getView().updateView(KEY_VERSIONNAME);
            this.getView().showErrorNotification(
                String.format(ResManager.loadKDString("\u8be5\u7248\u672c\u89c4\u5219\u4e0b\u7684\u6240\u6709\u7248\u672c\u7269\u6599\uff1a%s\u4e0b\u90fd\u5df2\u5b58\u5728\u3002", "BOMVersionEditPluginNew_5", "bd-assistant-formplugin", new Object[0]),
                    (mater == null ? "" : mater.getString("number"))));
        }
    }
}
