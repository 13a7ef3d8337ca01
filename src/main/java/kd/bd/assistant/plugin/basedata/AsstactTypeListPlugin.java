/*
 * Drives the accounting-dimension list. It picks a default creating org, then limits rows to those
 * shared globally or created by the selected org or its ancestors and shared downward. It passes
 * that org to the edit form and to delete operations, and adds the display property to exports.
 * The page cache keys "deforg" and "org" are shared state: filterContainerInit fills them first,
 * then setFilter, beforeShowBill and beforeDoOperation read "org". In each case the createorg.id
 * value in the filter panel, read through getOrg, takes precedence.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** 核算维度列表控制
 *
 */
public class AsstactTypeListPlugin extends AbstractListPlugin {
    private static final String DEFORG = "deforg";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        //1、获取界面默认选中的创建组织
        Long deforgId = 0L;
        String deforg = this.getPageCache().get(DEFORG);
        // The cached "deforg" means the permission query runs only once per page. With no
        // permitted orgs, the default stays null and "org" is cached as "0".
        if (deforg == null) {
            //如果没有缓存，则获取默认组织
            deforg = AsstactTypeListPlugin.getDefaultUseOrg(AsstactTypeListPlugin.getAllUseOrg("bd_asstacttype"));
            if (deforg != null) {
                this.getPageCache().put(DEFORG, deforg);
                deforgId = Long.valueOf(deforg);
            }
        } else {
            deforgId = Long.valueOf(deforg);
        }
        //2、将默认创建组织放入缓存中，供setfilter方法使用
        this.getPageCache().put("org", deforgId.toString());
    }

    /**
     * 获取默认的组织
     * @param listall
     * @return
     */
    public static String getDefaultUseOrg(List<List<Object>> listall) {
        String defaultUseOrg = null;
        // Takes the first entry's id, then overrides it with the login org if that org appears
        // anywhere in the list. For example, [[101,"A"],[205,"B"]] with login 205 gives "205",
        // with login 999 gives "101", and an empty list gives null. The first element of each
        // entry must parse as a long.
        if (!listall.isEmpty()) {
            //保存第一个使用组织的id
            defaultUseOrg = String.valueOf(listall.get(0).get(0));
        }
        long loginOrg = RequestContext.get().getOrgId();
        for (List<Object> obj : listall) {
            if (loginOrg == Long.parseLong(String.valueOf(obj.get(0)))) {
                //如果登录组织是使用组织，则将登录组织作为默认选中值
                defaultUseOrg = String.valueOf(loginOrg);
            }
        }
        return defaultUseOrg;
    }

    /**
     * 获取当前用户有权限的核算组织（id和名称）
     * @param entityType
     * @return
     */
    public static List<List<Object>> getAllUseOrg(String entityType) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String appid = "fibd";
        // A null result means no permission, and the method returns an empty list.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, entityType, "47150e89000000ac");
        List<List<Object>> viewOrgids = new ArrayList<>();
        //若没有权限
        if (result == null) {
            return viewOrgids;
        }
        //查询条件：有权限的组织
        QFilter idsFilter = new QFilter("org", "in", result.getHasPermOrgs());
        // 增加财务组织
        String orgFuncPro = "org" + '.' + "fisaccounting";
        // Only orgs whose fisaccounting flag is "1" qualify; they must also be control units in
        // the chosen view.
        QFilter orgFuncFilter = new QFilter(orgFuncPro, "=", "1");
        //获取当前实体的主视图
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityType);
        String view = null;
        //若没有主视图
        if (null == ctrlview) {
            // Without a configured control view for the entity, view id 10 is used.
            view = "10";
        } else {
            view = ctrlview.getString("id");
        }
        QFilter viewFilter = new QFilter("view.id", "=", Long.valueOf(view));
        //查询条件：控制单元
        QFilter ctrlUnitFilter = new QFilter("isctrlunit", "=", "1");
        QFilter[] qfilters = null;
        //若有所有组织的权限
        if (result.hasAllOrgPerm()) {
            qfilters = new QFilter[]{viewFilter, ctrlUnitFilter, orgFuncFilter};
        } else {
            qfilters = new QFilter[]{idsFilter, viewFilter, ctrlUnitFilter, orgFuncFilter};
        }
        //查询字段:组织的id和名称
        try (DataSet dt = QueryServiceHelper.queryDataSet("getAllUseOrg", "bos_org_structure", "org.id,org.name", qfilters, null);) {
            while (dt.hasNext()) {
                Row row = dt.next();
                List<Object> par = new ArrayList(2);
                par.add(row.getLong("org.id"));
                par.add(row.getString("org.name"));
                viewOrgids.add(par);
            }
        }
        return viewOrgids;
    }

    /**
     * 过滤出全局共享的数据，以及由当前组织及其上级组织创建并共享到下级组织的数据
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //标识是否外部数据
        Boolean isCustom = (Boolean) this.getView().getFormShowParameter().getCustomParam("isCustom");
        // Opening the list with isCustom true skips all the extra org filtering below.
        if (isCustom != null && true == isCustom.booleanValue()) {
            return;
        }
        List<Long> useOrgIds = new ArrayList(10);
        // 上下文过滤使用组织优先取顶部过滤的创建组织值，未选择则取全局组织缓存值作为创建组织
        long useOrgId = 0L;
        Optional<String> orgIdRes = this.getOrg();
        if (orgIdRes.isPresent()) {
            useOrgId = Long.parseLong(orgIdRes.get());
        }
        // Order of precedence: the filter-panel creating org, then the show parameter's single use
        // org, then its multi-select list, and last the cached "org".
        if (useOrgId != 0L) {
            useOrgIds.add(useOrgId);
        } else {
            ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
            // 可操作组织单选
            Long orgId = parameter.getUseOrgId();
            if (orgId != 0L) {
                useOrgIds.add(orgId);
            } else {
                // 可操作组织多选
                useOrgIds = parameter.getUseOrgIds();
            }
        }

        // getUseOrgIds may give null, which is why both null and empty are checked here.
        if (useOrgIds == null || useOrgIds.isEmpty()) {
            String orgId = this.getPageCache().get("org");
            // 当前组织为空，则不做额外过滤逻辑
            if (StringUtils.isBlank(orgId)) {
                return;
            }
            if (useOrgIds == null) {
                useOrgIds = new ArrayList(1);
            }
            useOrgIds.add(Long.parseLong(orgId));
        }
        List<QFilter> filters = e.getQFilters();
        // The flexid condition is added whenever the code reaches this point, even if the org
        // clause below is not added.
        filters.add(new QFilter("flexid", "=", 2));
        //清除主组织过滤条件
        e.setMainOrgQFilter((QFilter) null);
        //获取当前组织及上级组织
        List<Long> orgIds = this.getAllSuperiorOrgIdsOrderByLevel(useOrgIds);
        //查询条件:共享到所有组织
        QFilter allCtrl = new QFilter("ctrlstrategy", "=", "5");
        // The final condition is ctrlstrategy 5 OR (createorg in orgIds AND ctrlstrategy 6). If
        // orgIds comes back empty, only the flexid condition remains.
        if (orgIds != null && !orgIds.isEmpty()) {
            //查询条件:若控制策略是共享到本组织及下级组织使用
            QFilter orgFilter = (new QFilter("createorg.id", "in", orgIds)).and(new QFilter("ctrlstrategy", "=", "6"));
            //组装条件
            filters.add(allCtrl.or(orgFilter));
        }
    }

    /**
     * 获取组织及其所有上级组织并排除重复的,并按层级排序.
     * @return 按层级排序的组织id
     */
    private List<Long> getAllSuperiorOrgIdsOrderByLevel(List<Long> orgIds) {
        List<Long> ids = new ArrayList();
        // Null or empty input returns an empty list without querying.
        if (orgIds != null && !orgIds.isEmpty()) {
            //主视图
            QFilter viewFilter = new QFilter("view.number", "=", "10");
            //查询字段:使用组织
            QFilter orgIdFilter = new QFilter("org", "in", orgIds);
            Set<String> orgNumbers = new HashSet(10);
            try (DataSet ds = QueryServiceHelper.queryDataSet("AsstactTypeListPlugin_query_longnumber", "bos_org_structure", "longnumber", new QFilter[]{viewFilter, orgIdFilter}, null)) {
                String longNumber = "";
                for (Row row : ds) {
                    //层级关系：组织的完整代码
                    longNumber = row.getString("longnumber");
                    // Blank long numbers and those starting with '!' (char 33) are skipped.
                    if (StringUtils.isNotBlank(longNumber) && longNumber.indexOf(33) != 0) {

                        // Dropping the segment after the last '!' keeps only the ancestors. For
                        // example, "A!B!C" becomes "A!B", which adds A and B, and the set removes
                        // duplicates across orgs.
                        String[] numbers = StringUtils.substringBeforeLast(longNumber, "!").split("!");
                        for (String number : numbers) {
                            orgNumbers.add(number);
                        }
                    }
                }
            }
            // If no ancestor numbers were found, the input ids are not appended either, and the
            // caller then adds no org clause.
            if (orgNumbers.isEmpty()) {
                return ids;
            }
            QFilter numberFilter = new QFilter("org.number", "in", orgNumbers);
            // Sorting by "level" puts ancestors in hierarchy order before the input orgs are
            // appended.
            try (DataSet ds = QueryServiceHelper.queryDataSet("AsstactTypeListPlugin_query_orgid", "bos_org_structure", "org", new QFilter[]{viewFilter, numberFilter}, "level");) {
                //层级关系排序
                for (Row row : ds) {
                    ids.add(row.getLong("org"));
                }
            }
            //如果组织中不在有序的id集合中则追加到结果集后面
            for (int i = 0; i < orgIds.size(); ++i) {
                // Each id is converted through its string form so that contains compares Long with
                // Long.
                Long orgId = Long.valueOf(String.valueOf(orgIds.get(i)));
                if (!ids.contains(orgId)) {
                    ids.add(orgId);
                }
            }
            return ids;
        }
        return ids;
    }

    /**
     * 根据全局组织传递参数：创建核算维度组织，保证有值
     * @param e
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billParam = e.getParameter();
        String orgId = this.getPageCache().get("org");
        //若有创建组织过滤条件
        Optional<String> orgIdRes = this.getOrg();
        if (orgIdRes.isPresent()) {
            orgId = orgIdRes.get();
        }
        //保证创建组织有值，便于单据编辑时取到创建组织的值
        if (orgId == null || orgId.equals("0")) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择创建组织", "AsstactTypeListPlugin_0", "bd-assistant-formplugin", new Object[0]));
            e.setCancel(true);
        }
        //创建组织，传递至单据界面
        billParam.setCustomParam("createOrg", orgId);
    }

    /**
     * 获取过滤条件中的创建组织，若无创建组织，则返回空。
     * @return orgId
     */
    private Optional<String> getOrg() {
        // An org is returned only when the current control filter is on createorg.id and has
        // values; only the first value is used.
        ControlFilters controlFilters = this.getControlFilters();
        if (controlFilters != null) {
            //创建组织的控制条件
            ControlFilter controlFilter = controlFilters.getCurrentControlFilter();
            if (Objects.nonNull(controlFilter)) {
                String field = controlFilter.getFieldName();
                List<Object> values =  controlFilter.getValue();
                if (field.equals("createorg" + '.' + "id") && !CollectionUtils.isEmpty(values)) {
                    return Optional.of(values.get(0).toString());
                }
            }
        }
        return Optional.empty();
    }

    /**
     * 处理删除时的组织范围
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        String org = this.getPageCache().get("org");
        // Only delete and delete2 receive the "deleteOrg" variable, with the filter value
        // preferred over the cache; other operations are untouched.
        switch (operateKey) {
            case "delete":
            case "delete2":
                Optional<String> orgIdRes = this.getOrg();
                if (orgIdRes.isPresent()) {
                    org = orgIdRes.get();
                }
                operate.getOption().setVariableValue("deleteOrg", org);
        }
    }

    /**
     * 维度使用获取导出字段
     * @param e
     */
    @Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        super.beforeQueryOfExport(e);
        //显示属性字段
        e.setSelectFields(e.getSelectFields() + ",disprops");
    }

    /**
     * 维度定义使用点击导出时加字段翻译（显示属性）
     * @param e
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        DynamicObject[] queryValues = e.getQueryValues();
        for (DynamicObject queryValue : queryValues) {
            // Rows whose type has no displayproperty are left unchanged. For the others, disprops
            // is parsed as a DisplayStyle and displayproperty is overwritten with the value it
            // yields.
            IDataEntityProperty dp = queryValue.getDynamicObjectType().getProperties().get("displayproperty");
            if (dp != null) {
                FlexProperty property = new FlexProperty();
                FlexProperty.DisplayStyle style = property.new DisplayStyle(queryValue.get("disprops").toString());
                // 获取导出数据中的显示字段属性值
                queryValue.set("displayproperty", style.getDisplayProperty().getValue());
            }
        }
    }

}
