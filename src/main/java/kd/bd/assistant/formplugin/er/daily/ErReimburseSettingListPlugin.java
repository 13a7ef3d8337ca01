/*
 * Customises the list of reimbursement-level settings. It adds a company filter built from the
 * companies the user may query, and it turns company and reimbursement-level conditions into
 * conditions on user ids. It fills the company and level display columns for each row from maps
 * that are built when a page of data is fetched, and it adds level entries to exported rows. The
 * getData override fills reimburseLevel and companyMap, and packageData reads them for the same
 * page. filterColumnSetFilter fills permReimburseLevelSet, and filterContainerSearchClick reads
 * it. A timing trace started by the analyze button collects entries through addLog and opens them
 * as a file after binding.
 */
package kd.bd.assistant.formplugin.er.daily;

import com.alibaba.fastjson.JSONArray;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bd.assistant.er.util.ErReimburseSettingUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 报销级别设置列表插件
 */
public class ErReimburseSettingListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(ErReimburseSettingListPlugin.class);
    private static final String USEORG_FILEDNAME = "useorg.id";
    private static final String USEORG_FILEDNUMBER = "useorg.number";
    private static final String ER_REIMBURSESETTING = "er_reimbursesetting";
    private static final String DPT_ID = "dpt_id";
    private static final String ALGO_KEY = ErReimburseSettingListPlugin.class.getName();
    /**
     * Keyed by user pk; each inner map is looked up by the company id of the row's department. It
     * is replaced only when a fetched page has rows, so an empty page leaves the previous page's
     * value (or null) in place.
     */
    private Map<Long, Map<Long, Object>> reimburseLevel;
    /**
     * Maps a department id to the company info returned for it (packageData reads its "name" and
     * "id"). It is rebuilt on every getData call.
     */
    private Map<Long, Map<String, Object>> companyMap;
    /**
     * Pks of the reimbursement levels valid for the company chosen most recently in the level
     * filter, capped at 10000 by the query that fills it.
     */
    private Set<Object> permReimburseLevelSet = new HashSet<>(16);

    /**
     * Time of the last timed trace entry. addLog measures each step from this value and then moves
     * it forward.
     */
    private long milliseconds = 0;
    /**
     * Time the analyze button was clicked, used for the TOTAL COST line.
     */
    private long milliseconds_begin = 0;

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("analyzebtn".equals(itemKey)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("analyzebtn", "true");
            milliseconds = System.currentTimeMillis();
            milliseconds_begin = milliseconds;
            this.getView().invokeOperation("refresh", option);

        }
    }

    /**
     * Once beforeDoOperation sets it, it stays true for this plugin instance; no shown code sets
     * it back to false.
     */
    private boolean analyzebtn = false;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Refresh) {
            Refresh refresh = (Refresh) source;
            OperateOption option = refresh.getOption();
            Map<String, String> variables = option.getVariables();
            String variableValue = variables.get("analyzebtn");
            if (variableValue != null) {
                analyzebtn = true;
            }
        }
    }

    /**
     * Trace lines in the order they were added; afterBindData joins them with CRLF.
     */
    private List<String> logLst = new ArrayList<>();

    /**
     * Records the milliseconds since the previous timed entry and then moves the mark. Example:
     * click at 1000 and getData begins at 1250, so the entry is "getData - begin: 250ms" and the
     * mark becomes 1250.
     */
    private void addLog(String msg) {
        if (analyzebtn) {
            long currentTimeMillis = System.currentTimeMillis();
            logLst.add(msg + ": " + (currentTimeMillis - milliseconds) + "ms");
            milliseconds = currentTimeMillis;
        }
    }

    /**
     * Adds a line without timing and leaves the mark where it is, so the next timed entry still
     * counts from the last timed one.
     */
    private void addUntimedLog(String msg) {
        if (analyzebtn) {
            logLst.add(msg);
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);

        if (analyzebtn) {
            try {
                addLog("END");
                addUntimedLog("TOTAL COST: " + (System.currentTimeMillis() - milliseconds_begin) + "ms");
                String content = logLst.stream().collect(Collectors.joining("\r\n"));

                String logFileUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("logfile.log", content.getBytes("utf-8"), 5000);
                getView().openUrl(logFileUrl);
            } catch (UnsupportedEncodingException e) {
                // The Java platform must support UTF-8, so getBytes with "utf-8" does not throw in
                // practice; the checked exception is wrapped only to satisfy the compiler.
                throw new RuntimeException(e);
            }

        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int arg0, int arg1) {
                addLog("getData - begin");
                DynamicObjectCollection collection = super.getData(arg0, arg1);
                addLog("getData - step1");
                List<Object> users = new ArrayList<>();
                collection.forEach(v -> {
                    // The cast requires the list rows' pks to be Long values.
                    users.add((Long) v.getPkValue());
                });
                if (!users.isEmpty()) {
                    // The extractor keeps each level's name, so the inner map values are display
                    // text ready for the level column.
                    reimburseLevel = ErReimburseSettingUtil.getReimburseLevel(users, v -> v.getDynamicObject("reimburselevel").get("name"));
                }
                addLog("getData - step2");
                Set<Long> dptIds = new HashSet<>();
                for (DynamicObject coll : collection) {
                    // Rows whose type has no dpt_id property add no department. The company lookup
                    // below then covers only the departments of rows that have one.
                    if(coll.getDynamicObjectType().getProperty("dpt_id")!=null) {
                        long dptId = coll.getLong("dpt_id");
                        dptIds.add(dptId);
                    }
                }
                Map<Long, Map<String, Object>> companyOfOrg = ServiceFactory.getService(IOrgService.class).getCompanyOfOrg(1L, dptIds);

                addLog("getData - step3");
                // Copies the service result into a fresh map, so departments from an earlier page
                // do not remain.
                companyMap = new HashMap<>(collection.size());
                for (Map.Entry<Long, Map<String, Object>> mapEntry : companyOfOrg.entrySet()) {
                    long dptId = mapEntry.getKey();
                    Map<String, Object> companyfromOrg = mapEntry.getValue();
                    companyMap.put(dptId, companyfromOrg);
                }

                addLog("getData - step4");
                return collection;
            }
        });

    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (e.getSource() instanceof ColumnDesc) {
            ColumnDesc columnDesc = ((ColumnDesc) e.getSource());
            if (e.getRowData().getDynamicObjectType().getProperty("dpt_id") == null) {
                return;
            }
            Object deptId = e.getRowData().get("dpt_id");
            // The cast requires the department value to be a Long. Zero means the row has no
            // department.
            if (deptId == null || (long) deptId == 0) {
                return;
            }
            Map<String, Object> companyfromOrg;
            companyfromOrg = companyMap.get(deptId);

            if (companyfromOrg != null) {
                if ("companytmp.name".equals(columnDesc.getKey()) && e.getRowData().getDynamicObjectType().getProperty("dpt_id") != null) {
                    e.setFormatValue(companyfromOrg.getOrDefault("name", ""));
                } else if ("reimburseleveltmp.name".equals(columnDesc.getKey()) && e.getRowData().getDynamicObjectType().getProperty("dpt_id") != null) {
                    // The level column shows the user's level for the company of the row's
                    // department. Example: user 5 in department 30, whose company id is 7, shows
                    // reimburseLevel.get(5).get(7).
                    Map<Long, Object> map = reimburseLevel.get(e.getRowData().getPkValue());
                    if (map != null) {
                        // A company map without an "id" looks up "", which finds nothing in the
                        // Long-keyed map, so the cell is set to null.
                        e.setFormatValue(map.get(companyfromOrg.getOrDefault("id", "")));

                    }
                }
            }
        }
    }

    /**
     * Copies into t_sec_user_e, with audit status 'A', every t_sec_user id that is not yet there.
     * A page-cache flag limits this to the first call for a page.
     */
    public void afterCreateNewData(EventObject e) {
        String isUpdateKey = "updateFromT_sec_user";
        String isUpdate = this.getPageCache().get(isUpdateKey);
        // The flag is stored in the page cache, so it lasts only as long as the current page.
        if ("true".equals(isUpdate)) return;

        List<Object[]> idList = DB.query(DBRoute.base,
                "select fid from t_sec_user where fid not in (select fid from t_sec_user_e)",
                new ResultSetHandler<List<Object[]>>() {
                    @Override
                    public List<Object[]> handle(ResultSet rs) throws Exception {
                        // Each id becomes a one-element parameter array matching the single
                        // placeholder of the batch insert.
                        List<Object[]> list = new ArrayList<>(2);
                        while (rs.next()) {
                            list.add(new Object[]{rs.getLong("fid")});
                        }
                        return list;
                    }
                });
        if (idList != null && !idList.isEmpty()) {
            String insertSql = "insert into t_sec_user_e (fid, fauditstatus) values (?, 'A')";
            DB.executeBatch(DBRoute.basedata, insertSql, idList);
        }
        log.info("从t_sec_user表同步到t_sec_user_e表中的人员数量有:" + (idList == null ? 0 : idList.size()));
        // The flag is set even when no rows were inserted, so the check is not repeated for this
        // page.
        this.getPageCache().put(isUpdateKey, "true");
    }

    /**
     * 增加筛选项公司，默认选中当前用户的组织，当前组织不在可选公司中时默认带出第一个公司
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        addLog("filterContainerInit begin");
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode no company column is added.
        if (listShowParameter.isLookUp()) {
            return;
        }
        CommonFilterColumn orgColumn = new CommonFilterColumn();
        orgColumn.setCaption(new LocaleString(ResManager.loadKDString("公司", "ErReimburseSettingListPlugin_0", "bd-assistant-formplugin")));
        //字段
        orgColumn.setFieldName("useorg.id");
        //过滤域所在视图的标识
        orgColumn.setParentViewKey("filtergridview");
        //当前视图
        orgColumn.setView(this.getView());
        orgColumn.setEntityType(MetadataServiceHelper.getDataEntityType("er_reimbursesetting"));
        FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
        orgColumn.setContext(filterContainer.getContext());
        addLog("filterContainerInit - before getCompanyDOsWithQueryPerm");
        List<DynamicObject> col = getCompanyDOsWithQueryPerm();
        addLog("filterContainerInit - after getCompanyDOsWithQueryPerm");

        addUntimedLog("col.size: " + col.size());
        // Nothing is added if an equal column is already present. The permitted companies are
        // still loaded before this check.
        if (filterColumnList.contains(orgColumn)) {
            return;
        }
        // The order is "不限" (empty value) first, then the current org if it is a permitted
        // company, then the rest with that one skipped. Example: current org 100 and companies
        // [200, 100, 300] give ["", 100, 200, 300].
        List<ComboItem> combos = new ArrayList<>(col.size() + 1);
        //不限
        ComboItem notLimit = new ComboItem();
        notLimit.setCaption(new LocaleString(ResManager.loadKDString("不限", "ErReimburseSettingListPlugin_1", "bd-assistant-formplugin")));
        notLimit.setValue("");
        combos.add(notLimit);
        String chooseValue = "";
        if (RequestContext.get().getOrgId() != 0) {
            Optional<DynamicObject> dynamicObject = col.stream().filter(Objects::nonNull).filter(it -> String.valueOf(RequestContext.get().getOrgId())
                    .equals(String.valueOf(it.getPkValue()))).findFirst();
            if (dynamicObject.isPresent()) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(dynamicObject.get().getString("name")));
                item.setValue(String.valueOf(dynamicObject.get().getPkValue()));
                chooseValue = String.valueOf(dynamicObject.get().getPkValue());
                combos.add(item);
            }
        }
        for (DynamicObject org : col) {
            if (org == null || chooseValue.equals(String.valueOf(org.getPkValue()))) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(org.getString("name")));
            item.setValue(String.valueOf(org.getPkValue()));
            combos.add(item);
        }
        orgColumn.setType("text");
        // Index 0 puts the company column before the list's other common filters.
        filterColumnList.add(0, orgColumn);
        String defaultCompanyId = "";
        // Index 1 is the current org when it was found, otherwise the first permitted company.
        // With no companies only "不限" exists and the default stays "".
        if (!combos.isEmpty() && combos.size() > 1) {
            defaultCompanyId = combos.get(1).getValue();
        }

        // The column's options are limited to the companies captured when the filter was
        // initialised.
        orgColumn.addSetFilterListeners(listener -> {
            listener.addCustomQFilter(new QFilter("id", "in",
                    col.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList())));
        });

        orgColumn.initProperties();
        orgColumn.setDefaultValue(defaultCompanyId);
        addLog("filterContainerInit end");
    }

    /**
     * 筛选组件内的报销级别过滤
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent event) {
        // For the level filter, three cases are handled. When no company is selected, or the blank
        // "不限" item is, levels are limited to those usable by any permitted company. When one
        // company is selected, levels are limited to that company and their pks are recorded.
        String fieldName = event.getFieldName();
        if ("reimburselevel.name".equals(fieldName)) {
            FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
            ControlFilter controlFilter = filterContainer.getContext().getControlFiltersMap().get("useorg.id");
            List<Object> value = null;
            // The assignment inside the condition runs only when a company filter exists; value
            // stays null otherwise.
            if((controlFilter == null)||(value = controlFilter.getValue())==null || value.isEmpty()){
                List<DynamicObject> col = getCompanyDOsWithQueryPerm();
                List<Long> preOrgIds = col.stream()
                        .filter(Objects::nonNull)
                        .map(org -> org.getLong("id"))
                        .collect(Collectors.toList());
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_reimburselevel",preOrgIds,true);
                if(baseDataFilter != null){
                    event.getQFilters().add(baseDataFilter);
                }else{
                    // The "ok" callback id makes confirmCallBack close the list when this message
                    // is dismissed.
                    this.getView().showMessage(ResManager.loadKDString("用户授权组织的组织形态不是法人机构，报销级别设置功能无法使用，请对用户授权组织形态为法人机构的组织。", "ErReimburseSettingListPlugin_2", "bd-assistant-formplugin"),
                            MessageTypes.Default , new ConfirmCallBackListener("ok", this));
                }
                addLog(baseDataFilter!=null?baseDataFilter.toString():"null");
                return;
            }else {
                // Only the first selected value is used. Long.valueOf throws if that value is not
                // a number.
                String companyIdStr = value.get(0).toString();
                if(StringUtils.isBlank(companyIdStr)){
                    List<DynamicObject> col = getCompanyDOsWithQueryPerm();
                    List<Long> preOrgIds = col.stream()
                            .filter(Objects::nonNull)
                            .map(org -> org.getLong("id"))
                            .collect(Collectors.toList());
                    QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_reimburselevel",preOrgIds,true);
                    if(baseDataFilter != null){
                        event.getQFilters().add(baseDataFilter);
                    }else{
                        this.getView().showMessage(ResManager.loadKDString("用户授权组织的组织形态不是法人机构，报销级别设置功能无法使用，请对用户授权组织形态为法人机构的组织。", "ErReimburseSettingListPlugin_2", "bd-assistant-formplugin"),
                                MessageTypes.Default , new ConfirmCallBackListener("ok", this));
                    }
                    addLog(baseDataFilter!=null?baseDataFilter.toString():"null");
                    return;
                }
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_reimburselevel",Long.valueOf(companyIdStr));
                event.getQFilters().add(baseDataFilter);

                // Records which level pks are valid for the selected company, at most 10000, in
                // place of those of a company chosen before. filterContainerSearchClick uses this set.
                List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("er_reimburselevel", new QFilter[]{baseDataFilter}, "id", 10000);
                permReimburseLevelSet.clear();
                permReimburseLevelSet.addAll(queryPrimaryKeys);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("ok".equals(callBackId)) {
            this.getView().close();
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Object reimburseLevelVal = args.getFilterValue("reimburselevel.id");
        Object useorgVal = args.getFilterValue("useorg.id");
        args.getFilterParameter().getSelectFields();
        if (reimburseLevelVal != null) {
            if (useorgVal != null) {
                if (!permReimburseLevelSet.contains(reimburseLevelVal)) {
                    // Requires "customfilter" to be a list of maps whose "FieldName" is a list;
                    // the first field name identifies the condition.
                    List<Map> filterValues = (List<Map>) args.getFilterValues().get("customfilter");
                    filterValues.removeIf(t -> ((List) t.get("FieldName")).get(0).equals("reimburselevel.id"));
                }
            }
        }
        super.filterContainerSearchClick(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        addLog("setFilter begin");
        //只看有效的数据
        QFilter qFilter = QFilter.of(" enable = '1' ");
        e.getQFilters().add(qFilter);
        List reimburseLevelId = new ArrayList();

        // Only the first reimburselevel.id condition is read. A Long value adds one id, a List
        // adds all of them, and any other value type adds none.
        Optional<QFilter> reimburselevelFilter = e.getQFilters().stream().filter(f -> f != null)
                .filter(f -> "reimburselevel.id".equals(f.getProperty())).findFirst();
        if (reimburselevelFilter.isPresent()) {
            Object value = reimburselevelFilter.get().getValue();
            if (value instanceof Long) {
                reimburseLevelId.add(value);
            }
            if (value instanceof List) {
                reimburseLevelId.addAll((Collection<?>) value);
            }
        }
        // The company condition goes last, so every level condition is read and removed before it.
        e.getQFilters().sort(Comparator.comparing(f -> isCompanyProperty(f.getProperty())));
        // Removing through this iterator drops the consumed conditions from the event's list. The
        // loop stops at the first company condition that resolves to an org.
        Iterator<QFilter> iterator = e.getQFilters().iterator();
        //已根据组织/部门进行过滤标识，在过滤人员时，如果组织没权限，该条件过滤不生效;
        boolean userFilterAdded = false;
        //是否选择不包含
        boolean notin = false;
        //是否不为空
        boolean notEmpty = false;
        //是否为空
        boolean empty = false;
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            String property = filter.getProperty();

            if ("number".equals(property)) {
                // A number condition only clears the cached "useorg" entry; the condition itself
                // stays in the list.
                this.getPageCache().put("useorg", null);
                continue;
            }
            List<String> excludeOperators = new ArrayList<String>() {{
                add("not in");
                add("<>");
            }};
            // notEmpty comes from an "is not null" name condition, notin from a "not in" or "<>"
            // id condition, and empty from a name value equal to "EMPTY" in any letter case.
            if ("reimburselevel.name".equals(property) && "is not null".equals(filter.getCP())) {
                notEmpty = true;
            }
            if (property.equals("reimburselevel.id") && excludeOperators.contains(filter.getCP())) {
                notin = true;
            }
            if ("reimburselevel.name".equals(property) && filter.getValue() != null && filter.getValue().toString().equalsIgnoreCase("EMPTY")) {
                empty = true;
            }

            String cp = filter.getCP();
            String value = "";
            if (filter.getValue() != null)
                value = filter.getValue().toString();
            DynamicObject orgObject = null;
            // Translates the company condition to bos_org_structure with the same operator and
            // value. useorg.id and useorg become org.id, useorg.number becomes org.number, and
            // useorg.name becomes org.name.
            if (isCompanyProperty(property)) {
                iterator.remove();
                String queryProp = property.replace("useorg", "org");
                if ("org".equals(queryProp)) {
                    queryProp = "org.id";
                }
                QFilter qFitler = new QFilter(queryProp, filter.getCP(), filter.getValue());
                orgObject = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure",
                        "longnumber,org", new QFilter[]{qFitler});
            } else if (("reimburselevel.id").equals(property)) {
                // Level conditions are removed here because they come back below as user id
                // conditions.
                iterator.remove();
            } else if (("reimburselevel.name").equals(property)) {
                iterator.remove();
            }
            // Any condition that is not a company condition, or that matches no org structure,
            // goes on to the next one.
            if (null == orgObject) {
                continue;
            }
            long rootOrgId = orgObject.getLong("org.id");
            // The scope for each root org is kept in the page cache as a JSON array of ids, so
            // later searches on the same page reuse it.
            String rootOrgIdKey = "rootOrgId:" + rootOrgId;
            List<Long> allOrgList;
            String allOrgStr = this.getPageCache().get(rootOrgIdKey);
            if (StringUtils.isNotBlank(allOrgStr)) {
                allOrgList = com.alibaba.fastjson.JSONArray.parseArray(allOrgStr, Long.class);
            } else {
                List<Long> selectOrgList = new ArrayList<>();
                selectOrgList.add(orgObject.getLong("org.id"));
                allOrgList = getAllSubOrgsNotSubCompany(selectOrgList);
                this.getPageCache().put(rootOrgIdKey, com.alibaba.fastjson.JSONArray.toJSONString(allOrgList));
            }

            // An empty scope adds no user filter, so the code after the loop may still apply the
            // level conditions without a company limit.
            if (allOrgList.isEmpty()) {
                continue;
            }
            QFilter deptFilter = new QFilter("entryentity.dpt.id", "in", allOrgList);
            // Finds every user that has a department entry inside the scope.
            DynamicObjectCollection userDOs = QueryServiceHelper.query("bos_user", "id", new QFilter[]{deptFilter});
            Set<Long> userSet = userDOs.stream()
                    .map(userDO -> userDO.getLong("id"))
                    .collect(Collectors.toSet());

            log.info("unresolve UserSet>>>>" + userSet.toString());
            DynamicObjectCollection userCollection = null;
            if (reimburselevelFilter.isPresent()) {
                // With a level condition, these are the relations in scope whose level is in, or
                // with notin not in, the collected ids.
                userCollection = QueryServiceHelper.query("er_reimbursesetting_rel",
                        "user,company", new QFilter[]{new QFilter("company", "in", allOrgList),
                                new QFilter("user", "in", userSet),
                                notin ? new QFilter("reimburselevel", "not in", reimburseLevelId) : new QFilter("reimburselevel", "in", reimburseLevelId)});

            }

            // The empty and not-empty conditions look at every relation of these users in the
            // selected org range and replace any level-based result above.
            if (notEmpty || empty) {
                // Replaces any level-based result above, so empty and not-empty take precedence
                // when both kinds of condition are present.
                userCollection = QueryServiceHelper.query("er_reimbursesetting_rel", "user,company", new QFilter[]{
                        new QFilter("company", "in", allOrgList), new QFilter("user", "in", userSet)});
            }
            if (!userSet.isEmpty()) {
                QFilter userFilter = null;
                // With no relation query, the filter is every user in the department scope.
                if (userCollection == null) {
                    userFilter = new QFilter("id", "in", userSet);
                } else {
                    if (empty) {
                        // Empty keeps the users in scope minus those whose relation company
                        // matches one of their departments' companies.
                        userFilter = new QFilter("id", "in", userSet).and(new QFilter("id", "not in", removeNotInOffice(userCollection)));
                    } else {
                        userFilter = new QFilter("id", "in", removeNotInOffice(userCollection));
                    }

                }
                e.getQFilters().add(userFilter);
                userFilterAdded = true;
            } else {
                // The condition 1!=1 never holds, so the list is empty when the scope has no
                // users.
                QFilter userFilter = QFilter.of("1!=?", 1);
                e.getQFilters().add(userFilter);
                userFilterAdded = true;
            }
            break;
        }
        addLog("setFilter step1");
        // Reached when no company condition produced a user filter. The level, empty and not-empty
        // conditions then apply to relations of every company.
        if (!userFilterAdded) {

            if (reimburseLevelId.size() > 0) {
                DynamicObjectCollection userCollection = QueryServiceHelper.query("er_reimbursesetting_rel", "user,company", new QFilter[]{new QFilter("reimburselevel", "in", reimburseLevelId)});


                if (notin) {
                    e.getQFilters().add(new QFilter("id", "not in", removeNotInOffice(userCollection)));
                } else {
                    e.getQFilters().add(new QFilter("id", "in", removeNotInOffice(userCollection)));
                }
            }


            if (notEmpty) {
                // An empty filter array queries every relation row.
                DynamicObjectCollection userCollection = QueryServiceHelper.query("er_reimbursesetting_rel", "user,company", new QFilter[]{});
                e.getQFilters().add(new QFilter("id", "in", removeNotInOffice(userCollection)));
            }
            if (empty) {
                DynamicObjectCollection userCollection = QueryServiceHelper.query("er_reimbursesetting_rel", "user,company", new QFilter[]{});
                e.getQFilters().add(new QFilter("id", "not in", removeNotInOffice(userCollection)));
            }
        }

        // Ordering by id keeps the paging order stable.
        e.setOrderBy("id");
        log.info("Final Filter>>>>" + e.getQFilters().toString());
        addUntimedLog(e.getQFilters().toString());
        addLog("setFilter end");
    }

    /** A condition on the company (use org): by id, number or name. */
    private static boolean isCompanyProperty(String property) {
        return StringUtils.equalsAny(property, USEORG_FILEDNAME, "useorg", USEORG_FILEDNUMBER, "useorg.name");
    }

    /**
     * 保留报销关系中的公司与任职部门所属公司有交集的人员
     */
    private Set<Long> removeNotInOffice(DynamicObjectCollection collection) {
        // Collects every relation company of each user. A company that appears twice for a user
        // stays twice, which does not affect the intersection test.
        Map<Long, List<Long>> companiesByUser = new HashMap<>(collection.size());
        for (int startIdx = 0; startIdx < collection.size(); startIdx++) {
            DynamicObject row = collection.get(startIdx);
            Long user = row.getLong("user");
            Long company = row.getLong("company");
            List<Long> companies = companiesByUser.get(user);
            if (companies == null) {
                companies = new ArrayList<>(Collections.singletonList(company));
            } else {
                companies.add(company);
            }
            companiesByUser.put(user, companies);
        }

        // Only users that have at least one relation are loaded, so a user without relations is
        // never in the result.
        DynamicObject[] userDOs = BusinessDataServiceHelper.load("bos_user", "id,entryentity.dpt", new QFilter[]{new QFilter("id", "in", companiesByUser.keySet())});
        return Arrays.stream(userDOs).filter(user -> {
            List<Long> companies = companiesByUser.get(user.getLong("id"));

            // Maps each department of the user to its company id, with 0L when the company info
            // has no id. Example: relation companies [7, 8] and departments in company 8 keep the
            // user.
            List<Long> dptsInOffice = user.getDynamicObjectCollection("entryentity").stream().map(e -> (Long) OrgUnitServiceHelper.getCompanyfromOrg((Long) e.getDynamicObject("dpt").getPkValue()).getOrDefault("id", 0L)).collect(Collectors.toList());
            return CollectionUtils.intersection(companies, dptsInOffice).size() > 0;
        }).map(user -> (Long) user.getPkValue()).collect(Collectors.toSet());
    }

    /**
     * Returns the given orgs plus their subordinates in org view 1, without any company (pattern
     * type 1 or 2) below them and without what the lookup returns under those companies. Example:
     * if R yields [R, D1, C, D2] and company C yields [C, D2], the result is [D1, R].
     */
    private List<Long> getAllSubOrgsNotSubCompany(List<Long> orgs) {
        Long orgViewType = 1L;
        List<Long> allSubOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewType, orgs, true);
        // The starting orgs are removed first. Otherwise a starting org that is itself a company
        // would be found as a sub-company, and its whole tree removed.
        allSubOrgs.removeAll(orgs);
        QFilter idQFilter = new QFilter("id", "in", allSubOrgs);
        QFilter companyQFilter = new QFilter("orgpattern.patterntype", "in", Arrays.asList("1", "2"));

        DynamicObject[] companyDOs = BusinessDataServiceHelper
                .load("bos_org", "id", new QFilter[]{idQFilter, companyQFilter});

        List<Long> companySubOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewType, Arrays.stream(companyDOs)
                .map(company -> (Long) company.getPkValue())
                .collect(Collectors.toList()), true);
        allSubOrgs.removeAll(companySubOrgs);
        // The starting orgs are added back at the end of the list.
        allSubOrgs.addAll(orgs);
        return allSubOrgs;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        if (StringUtils.equals(fieldName, USEORG_FILEDNAME)) {
            List<QFilter> qfilters = args.getQfilters();
            qfilters.add(new QFilter("orgpattern.patterntype", "in", Arrays.asList("1", "2")));
            List<DynamicObject> col = getCompanyDOsWithQueryPerm();
            qfilters.add(new QFilter("id", "in", col.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList())));
        } else if (StringUtils.equals(fieldName, "reimburselevel.name")) {
            FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
            ControlFilter controlFilter = filterContainer.getContext().getControlFiltersMap().get("useorg.id");
            List<Object> value = null;
            if (controlFilter != null && (value = controlFilter.getValue()) != null && !value.isEmpty()) {
                String companyIdStr = value.get(0).toString();
                if (StringUtils.isNotBlank(companyIdStr)) {
                    QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_reimburselevel", Long.valueOf(companyIdStr));
                    args.getQfilters().add(baseDataFilter);
                }
            }
        }
    }


    /**
     * 筛选公司过滤
     */
    private List<DynamicObject> getCompanyDOsWithQueryPerm() {
        // The permission check uses the app id of the current form's show parameter.
        return getCompanysWithQueryPerm(this.getView().getFormShowParameter().getAppId());
    }

    /**
     * 筛选公司过滤
     */
    private List<Long> getCompanyIdsWithQueryPerm(HasPermOrgResult allPermResult) {
        // Keeps the permitted org ids whose pattern type is 1 or 2, in the order the data set
        // returns them.
        List<Long> orgsList = allPermResult.getHasPermOrgs();
        QFilter patterntypeFilter = new QFilter("orgpattern.patterntype", "in", new String[]{"1", "2"});
        List<Long> result = new ArrayList<>();
        // try-with-resources closes the data set even if reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, "bos_org", "id", new QFilter[]{patterntypeFilter}, null)) {
            for (Row row : ds) {
                Long orgId = row.getLong("id");
                if (orgsList.contains(orgId)) {
                    result.add(orgId);
                }
            }
        }
        return result;
    }

    /**
     * 筛选公司过滤
     */
    private List<DynamicObject> getCompanysWithQueryPerm(String appId) {
        // Returns an empty list when the user has no permitted orgs or no company is loaded.
        // Otherwise the order follows the map returned by loadFromCache.
        List<DynamicObject> companyDOs = new ArrayList<>();

        List<Long> orgs = getOrgsWithQueryPerm(appId);
        if (orgs.isEmpty()) {
            log.warn("未查询到当前用户有查询权限的公司");
            return companyDOs;
        }

        QFilter patterntypeFilter = new QFilter("orgpattern.patterntype", "in", new String[]{"1", "2"});
        Map<Object, DynamicObject> companyDOArrays = BusinessDataServiceHelper.loadFromCache("bos_org", "id,name", new QFilter[]{patterntypeFilter});

        if (companyDOArrays != null && !companyDOArrays.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> mapEntry : companyDOArrays.entrySet()) {
                if (orgs.contains(mapEntry.getKey())) {
                    companyDOs.add(mapEntry.getValue());
                }
            }
            return companyDOs;
        } else {
            log.warn("未查询当前用户有查询权限的公司");
            return companyDOs;
        }
    }

    /**
     * 获取用户有查询权限的组织
     */
    private List<Long> getOrgsWithQueryPerm(String appId) {
        // The permission item checked together with entity er_reimbursesetting when listing the
        // user's permitted orgs.
        String permItemId = "47150e89000000ac";
        // The user id is held as a string and parsed to a long for the permission call.
        String userId = RequestContext.getOrCreate().getUserId();
        HasPermOrgResult allPermResult = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), appId,
                ER_REIMBURSESETTING, permItemId);
        List<Long> orgsList = Collections.emptyList();

        // With permission on all orgs, every org of view 1 is returned instead of an explicit
        // list.
        if (allPermResult.hasAllOrgPerm()) {
            orgsList = OrgUnitServiceHelper.getAllOrgByViewId(1L, false);
        } else {
            orgsList = allPermResult.getHasPermOrgs();
        }
        // A null or empty result becomes a new empty list, so callers can call isEmpty without a
        // null check.
        if (orgsList == null || orgsList.isEmpty()) {
            orgsList = new ArrayList<>();
            log.info(String.format("用户(%s)有查询权限(%s)的组织结果为空", userId, permItemId));
        }
        return orgsList;
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        queryReimburseLevelData(e);
    }

    /**
     * Adds to each exported row's reimlevelentry one entry for each distinct company among the
     * user's departments. Each entry holds the company and the user's level for it, and the
     * primary job's company comes first.
     */
    protected void queryReimburseLevelData(AfterQueryOfExportEvent e) {
        DynamicObject[] queryValues = e.getQueryValues();
        if (queryValues.length == 0) {
            return;
        }
        List<Object> users = Stream.of(queryValues).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // Loads the same records again with their department entries and part-time flags.
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(ER_REIMBURSESETTING,"entryentity.dpt,entryentity.ispartjob",new QFilter[]{new QFilter("id", "in", users)});
        // Unlike getData, the whole level object is kept, because the export entry needs the
        // object rather than its name.
        Map<Long, Map<Long, Object>> reimburseLevel = ErReimburseSettingUtil.getReimburseLevel(users,v->v.getDynamicObject("reimburselevel"));

        Map<Long, LinkedList<Map<String, Object>>> exportData = new HashMap<>();
        Map<Long, Map<String, Object>> companyMap = new HashMap<>();

        // queryValues is not empty here (an empty export returned above).
        EntryProp reimlevelentryProp = (EntryProp)Arrays.stream(queryValues).findFirst().get().getDynamicObjectType().getProperties().get("reimlevelentry");
        // The company property's type is used to load full company objects for the new entries.
        OrgProp companyProp = (OrgProp)reimlevelentryProp.getDynamicCollectionItemPropertyType().getProperties().get("company");

        loadFromCache.values().stream().forEach(v -> {
            LinkedList<Map<String, Object>> valLst = new LinkedList<>();
            Map<Long, Object> level = reimburseLevel.get(v.getPkValue());

            exportData.put((Long)v.getPkValue(), valLst);

            DynamicObjectCollection deptEntries = v.getDynamicObjectCollection("entryentity");
            for (DynamicObject deptEntry : deptEntries) {
                Long dptId = deptEntry.getLong("dpt_id");
                // Department-to-company lookups are remembered for this call, so a department
                // shared by several users is resolved only once.
                if (companyMap.get(dptId) == null) {
                    Map<String, Object> companyfromOrg = OrgUnitServiceHelper.getCompanyfromOrg(dptId);
                    companyMap.put(dptId, companyfromOrg);
                }
                Map<String,Object> levelRow = new HashMap<>(2);
                Map<String, Object> companyValue = companyMap.get(dptId);
                if(companyValue != null) {
                    Object companyId = companyValue.get("id");
                    if(companyId != null) {
                        levelRow.put("company",BusinessDataServiceHelper.loadSingle(companyId, companyProp.getDynamicComplexPropertyType()));
                        if (level != null) {
                            levelRow.put("reimburselevel", level.get(companyId));
                        }
                    }
                }
                // Primary-job departments go to the front and part-time ones to the back. Example:
                // part-time in company 8 and then primary in company 7 gives [7, 8].
                if(!deptEntry.getBoolean("ispartjob")){
                    valLst.addFirst(levelRow);
                } else {
                    valLst.add(levelRow);
                }
            }
        });

        for (DynamicObject reimbursesetting : queryValues) {
            LinkedList<Map<String, Object>> linkedList = exportData.get(reimbursesetting.getPkValue());
            DynamicObjectCollection reimlevelentry = reimbursesetting.getDynamicObjectCollection("reimlevelentry");
            DynamicObjectType type = reimlevelentry.getDynamicObjectType();
            // Tracks companies already added to this row, so only the first occurrence of a
            // company, usually the primary job's, becomes an entry.
            Map<Object, Object> filterDuplicate = new HashMap<>(linkedList.size());

            for (Map<String, Object> map : linkedList) {
                DynamicObject company = (DynamicObject)map.get("company");
                // Departments whose company could not be resolved add no entry.
                if(company == null){continue;}
                Object pk = filterDuplicate.get(company.getPkValue());
                if (pk == null) {
                    DynamicObject entry = (DynamicObject) type.createInstance();
                    entry.set("company", company);
                    // The level is null when the user has no level recorded for that company.
                    entry.set("entryreimburselevel", map.get("reimburselevel"));
                    reimlevelentry.add(entry);
                    filterDuplicate.put(company.getPkValue(), company);
                }
            }
        }
    }
}
