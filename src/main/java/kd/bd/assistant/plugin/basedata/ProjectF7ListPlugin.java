/*
 * Filters and decorates a project picker list. The page cache is shared state: propertyChanged
 * writes the "remove used" flag and the update-view choice into it and calls updateView, which
 * runs setFilter again. afterCreateNewData must have stored the set of new project ids before
 * setFilter and packageData can use it. setFilter narrows the list by cross-cloud id lists, by the
 * excluded project ids and by the update-view choice. packageData fills the "needs update" column
 * row by row from the same cached set.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.ListUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.BooleanColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @描述: 项目F7界面基础资料列表插件类
 */
public class ProjectF7ListPlugin extends AbstractListPlugin {

    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(ProjectF7ListPlugin.class);

    /**
     * 是否去除已使用功能控件
     */
    private static final String ISREMOVEPROCESSED = "isremoveprocessed";

    /**
     * 包含其它星云控件
     */
    public static final String INCLUDE_OTHER_CLOUDS = "includeotherclouds";

    /**
     * 是否需要更新
     */
    public static final String SHOWUPDATE = "showupdate";

    /**
     * 需要更新的项目id缓存键
     */
    public static final String NEWPROJECTIDS = "newprojectids";

    /**
     * 获取启用跨云时的项目ids
     */
    private static final String OPEN_PROJECT_F7_INCLUDE_OTHER_CLOUD_PARAM_IDS = "open_project_f7_include_other_cloud_param_ids";
    /**
     * 未启用跨云时的项目ids
     */
    private static final String OPEN_PROJECT_F7_PARAM_IDS = "open_project_f7_param_ids";


    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //按参数显示或隐藏"是否去除已被占用功能控件"
        String isRemoveProcessed = (String) formShowParameter.getCustomParam(ISREMOVEPROCESSED);
        // Any non-null value shows the checkbox and ticks it by default; without the parameter the
        // checkbox stays hidden and unticked.
        if (isRemoveProcessed != null) {
            this.getView().setVisible(Boolean.TRUE, ISREMOVEPROCESSED);
            this.getModel().setValue(ISREMOVEPROCESSED, Boolean.TRUE);
        } else {
            this.getView().setVisible(Boolean.FALSE, ISREMOVEPROCESSED);
        }

        // 按参数显示或隐藏"包含其他系统控件"
        if (formShowParameter.getCustomParam(INCLUDE_OTHER_CLOUDS) != null) {
            this.getView().setVisible(Boolean.TRUE, INCLUDE_OTHER_CLOUDS);
        } else {
            this.getView().setVisible(Boolean.FALSE, INCLUDE_OTHER_CLOUDS);
        }

        boolean isVisible = Boolean.FALSE;
        Object customParam = formShowParameter.getCustomParam("parentview");
        if (customParam != null) {
            String parentView = customParam.toString();
            // Only when opened from the data-upgrade view is the update column shown and the
            // new-id set computed; an empty set is not cached, so later reads find no key and
            // treat it as empty.
            if (StringUtils.equals(parentView, "pmbs_dataupgrade")) {
                isVisible = Boolean.TRUE;
                Set<Long> allNewProjectIds = getAllNewProjectIds();
                if (!allNewProjectIds.isEmpty()) {
                    getPageCache().put(NEWPROJECTIDS, SerializationUtils.toJsonString(allNewProjectIds));
                }
            }
        }

        this.getView().setVisible(isVisible, SHOWUPDATE);
        this.getView().setVisible(isVisible, "isupdate");

    }

    @Override
    public void setFilter(SetFilterEvent e) {

        e.getQFilters().forEach(filter -> LOG.info("setFilter#index:{},filter:{}", e.getQFilters().indexOf(filter),
            e.getQFilters().get(e.getQFilters().indexOf(filter))));

        //读取并清除"是否去除已使用"缓存标记
        String isRemoveProcessed = this.getPageCache().get(ISREMOVEPROCESSED);
        this.getPageCache().remove(ISREMOVEPROCESSED);

        List<QFilter> qFilterList = e.getQFilters();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Applies only when the parameter is exactly Boolean true; the checkbox then chooses which
        // of the two prepared id lists is used.
        if ((formShowParameter.getCustomParam(INCLUDE_OTHER_CLOUDS) != null) &&
                (formShowParameter.getCustomParam(INCLUDE_OTHER_CLOUDS) instanceof Boolean) &&
                ((Boolean) formShowParameter.getCustomParam(INCLUDE_OTHER_CLOUDS))) {
            //是否包含其他系统
            QFilter projectIdFilter;
            if ((Boolean) this.getModel().getValue(INCLUDE_OTHER_CLOUDS)) {
                // The filters passed in are the same list as qFilterList and do not yet hold
                // projectIdFilter, so the candidate ids are checked against the current filters.
                projectIdFilter = new QFilter("id", "in", getProjectIdListBySystemProperty(
                        formShowParameter.getCustomParam(OPEN_PROJECT_F7_INCLUDE_OTHER_CLOUD_PARAM_IDS),
                        e.getQFilters()));
            } else {
                projectIdFilter = new QFilter("id", "in", getProjectIdListBySystemProperty(
                        formShowParameter.getCustomParam(OPEN_PROJECT_F7_PARAM_IDS),
                        e.getQFilters()));
            }
            qFilterList.add(projectIdFilter);
        }

        // Ids listed here are hidden from the list whenever the "remove used" flag is on, taken
        // from the cache first and otherwise from the checkbox.
        List<Object> projectIds = (List) formShowParameter.getCustomParam("projectId");
        if (projectIds != null) {
            if (isRemoveProcessed != null && isRemoveProcessed.equals("true")) {
                QFilter projectFilter = new QFilter("id", "not in", projectIds.toArray());
                qFilterList.add(projectFilter);
            } else {
                boolean flag = (boolean) this.getModel().getValue(ISREMOVEPROCESSED);
                if (flag) {
                    QFilter projectFilter = new QFilter("id", "not in", projectIds.toArray());
                    qFilterList.add(projectFilter);
                }
            }
        }

        //判断是否需要更新
        Set<Long> allNewProjectIds = new HashSet<>();
        String newProjectIdStr = this.getPageCache().get(NEWPROJECTIDS);
        if (StringUtils.isNotEmpty(newProjectIdStr)) {
            allNewProjectIds = (Set<Long>) SerializationUtils.fromJsonString(newProjectIdStr, Set.class);
        }
        String showUpdate = this.getPageCache().get(SHOWUPDATE);

        // "update" keeps only new projects; with no new ids it filters on id 0 instead of building
        // an empty in-list. "unupdate" excludes new projects, and any other value, including "all"
        // or none, adds no filter.
        if (StringUtils.equals(showUpdate, "update")) {
            if (!allNewProjectIds.isEmpty()) {
                qFilterList.add(new QFilter("id", "in", allNewProjectIds));
            } else {
                qFilterList.add(new QFilter("id", "=", 0L));
            }
        } else if (StringUtils.equals(showUpdate, "unupdate")) {
            if (!allNewProjectIds.isEmpty()) {
                qFilterList.add(new QFilter("id", "not in", allNewProjectIds));
            }
        }


        // Called last so that the base list plugin receives the filters added above.
        super.setFilter(e);
    }


    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        //设置"是否需要更新"列的显示值
        Object customParam = this.getView().getFormShowParameter().getCustomParam("parentview");
        // Without the parentview parameter the update column is hidden, so no value is computed.
        if (customParam == null) {
            return;
        }

        //判断是否需要更新
        String showUpdate = this.getPageCache().get(SHOWUPDATE);

        DynamicObject rowData = e.getRowData();
        if (rowData == null) {
            return;
        }
        // 是否需要更新默认为否
        boolean isUpdate = false;
        String newProjectIdStr = this.getPageCache().get(NEWPROJECTIDS);
        if (StringUtils.isNotEmpty(newProjectIdStr)) {
            Set<Long> allNewProjectIds = (Set<Long>) SerializationUtils.fromJsonString(newProjectIdStr, Set.class);
            // In "all" or unset mode each row is checked against the set; in the other modes the
            // filter already keeps only new or only old projects, so the flag follows the mode:
            // true for "update", false for "unupdate".
            if (StringUtils.isEmpty(showUpdate) || StringUtils.equals(showUpdate, "all")) {
                long pk = Long.parseLong(rowData.getPkValue().toString());

                if (allNewProjectIds.contains(pk)) {
                    isUpdate = true;
                }
            } else {
                isUpdate = StringUtils.equals("update", showUpdate);
            }
        }

        Object source = e.getSource();
        // packageData runs for each cell, and only the isupdate boolean column gets the computed
        // value.
        if (source instanceof BooleanColumnDesc) {
            BooleanColumnDesc columnDesc = (BooleanColumnDesc) source;
            if (StringUtils.equals(columnDesc.getKey(), "isupdate")) {
                e.setFormatValue(isUpdate);
            }
        }

    }

    /**
     * Collects project ids referenced by total-budget and yearly-budget control records as one
     * set, so a project in both appears once. The != 0 filter drops empty references, and the null
     * check drops references whose project cannot be loaded.
     */
    private Set<Long> getAllNewProjectIds() {
        Set<Long> projectIds = new HashSet<>();
        QFilter qFilter = new QFilter("tproject", "!=", 0L);
        DynamicObject[] totalBudgetCtrl = BusinessDataServiceHelper.load("pmas_totalbudgetctrl", "tproject", new QFilter[]{qFilter});
        if (totalBudgetCtrl.length > 0) {
            Set<Long> proIds = Arrays.stream(totalBudgetCtrl).filter(o -> o.getDynamicObject("tproject") != null).map(o -> Long.parseLong(o.getDynamicObject("tproject").getPkValue().toString())).collect(Collectors.toSet());
            if (!proIds.isEmpty()) {
                projectIds.addAll(proIds);
            }
        }

        qFilter = new QFilter("yproject", "!=", 0L);
        DynamicObject[] yearBudgetCtrl = BusinessDataServiceHelper.load("pmas_ybudgetctrl", "yproject", new QFilter[]{qFilter});
        if (yearBudgetCtrl.length > 0) {
            Set<Long> proIds = Arrays.stream(yearBudgetCtrl).filter(o -> o.getDynamicObject("yproject") != null).map(o -> Long.parseLong(o.getDynamicObject("yproject").getPkValue().toString())).collect(Collectors.toSet());
            if (!proIds.isEmpty()) {
                projectIds.addAll(proIds);
            }
        }
        return projectIds;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        // Only the first change is read, as in the edit form.
        Object newValue = e.getChangeSet()[0].getNewValue();

        if (ISREMOVEPROCESSED.equals(name)) {
            // The checkbox value is unboxed directly, so it must be non-null here.
            if ((Boolean) newValue) {
                this.getPageCache().put(ISREMOVEPROCESSED, "true");
            } else {
                this.getPageCache().put(ISREMOVEPROCESSED, "false");
            }
            //更新当前列表视图
            this.getView().updateView("billlistap");
        } else if (StringUtils.equals(INCLUDE_OTHER_CLOUDS, name)) {
            //更新当前列表视图
            this.getView().updateView("billlistap");
        } else if (StringUtils.equals(SHOWUPDATE, name)) {
            //刷新页面
            this.getPageCache().put(SHOWUPDATE, newValue.toString());
            this.getView().updateView("billlistap");
        }

    }

    /**
     * Splits the candidate ids into chunks of the orm.opt.in.maxsize system property (default
     * 10000), queries each chunk together with the shared filters, and joins the results. Example:
     * 25000 ids with the default give chunks of 10000, 10000 and 5000, so three queries. If 3000
     * ids match and the bd_project maxreturndata parameter is 2000, only the first 2000 are kept.
     */
    private List<Object> getProjectIdListBySystemProperty(Object projectIdsCustomParam, List<QFilter> publicFilterList) {
        List<Object> projectIdsBySystemProperty = new ArrayList(10);
        // The custom parameter is expected to arrive as a JSON array; it is copied so that it can
        // be partitioned.
        List<Object> projectIds = new ArrayList<>((JSONArray) projectIdsCustomParam);
        String maxsize = System.getProperty("orm.opt.in.maxsize");
        int length = 10000;
        if (!StringUtils.isEmpty(maxsize)) {
            length = Integer.parseInt(maxsize);
        }
        List<List<Object>> partitionProjectIds = ListUtil.divideList(projectIds, length);
        for (List<Object> subProjectIds : partitionProjectIds) {
            List<QFilter> subFilterList = new ArrayList(10);
            subFilterList.add(new QFilter("id", "in", subProjectIds));
            subFilterList.addAll(publicFilterList);
            projectIdsBySystemProperty.addAll(QueryServiceHelper.query("bd_project", "id", subFilterList.toArray(new QFilter[0])).stream().map(pro -> pro.get("id")).collect(Collectors.toList()));
        }
        int maxreturndataSize = ParameterReader.getBillParameter("bd_project").getInt("maxreturndata");
        if (maxreturndataSize < projectIdsBySystemProperty.size()) {
            projectIdsBySystemProperty = new ArrayList<>(projectIdsBySystemProperty.subList(0, maxreturndataSize));
        }
        LOG.info("projectIdsBySystemProperty,size:{},ids:{},", projectIdsBySystemProperty.size(),
                projectIdsBySystemProperty);
        return projectIdsBySystemProperty;
    }
}
