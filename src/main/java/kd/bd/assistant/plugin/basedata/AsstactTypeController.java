/*
 * Restricts base-data selection lists of this type to records with flexid 2 and to records visible
 * to the chosen use organizations. A record is visible if its control strategy is "5", or if its
 * strategy is "6" and it was created by one of the use orgs or one of their superior orgs.
 * Superiors are found from each org's long number in the org structure view. They are ordered by
 * level, and the use orgs are appended after them. Setting the custom parameter isCustom to true
 * skips all of this filtering.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Title: AsstactTypeController
 */

public class AsstactTypeController  extends AbstractBasedataController {
    public AsstactTypeController() {
    }

    /**
     * 构建辅助资料主数据过滤条件, 多业务组织隔离
     * @param e   事件对象
     *
     */
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {
        super.buildBaseDataCoreFilter(e);
        ListShowParameter parameter = e.getListShowParameter();
        //自定义参数isCustom为true时不过滤
        Boolean isCustom = (Boolean)parameter.getCustomParam("isCustom");
        // Returns before flexid and org filters are added, so only the filters added by the
        // superclass apply.
        if (isCustom != null && true == isCustom.booleanValue()) {
            return;
        }
        List<QFilter> filters = e.getQfilters();
        filters.add(new QFilter("flexid", "=", 2));

        List<Long> useOrgIds = new ArrayList(10);
        Long orgId = parameter.getUseOrgId();
        // A non-zero single use org takes priority over the list of use orgs.
        if (orgId != 0L) {
            useOrgIds.add(orgId);
        } else {
            useOrgIds = parameter.getUseOrgIds();
        }

        if (useOrgIds != null && !useOrgIds.isEmpty()) {
            List<Long> orgIds = this.getAllSuperiorOrgIdsOrderByLevel(useOrgIds);
            QFilter allCtrl = new QFilter("ctrlstrategy", "=", "5");
            // When no superior ids are found, which includes any org whose long number has no
            // parent segment, no org or strategy filter is added at all.
            if (orgIds != null && !orgIds.isEmpty()) {
                QFilter orgFilter = new QFilter("createorg.id", "in", orgIds).and(new QFilter("ctrlstrategy", "=", "6"));
                filters.add(allCtrl.or(orgFilter));
            }
        }
    }

    /**
     * 按组织长编码取所有上级组织, 按级次排序, 最后补上传入的组织
     */
    private List<Long> getAllSuperiorOrgIdsOrderByLevel(List<Long> orgIds) {
        List<Long> ids = new ArrayList();
        if (orgIds != null && !orgIds.isEmpty()) {
            QFilter viewFilter = new QFilter("view.number", "=", "10");
            QFilter orgIdFilter = new QFilter("org", "in", orgIds);
            Set<String> orgNumbers = new HashSet(10);
            DataSet ds = QueryServiceHelper.queryDataSet("AsstactTypeController_query_longnumber", "bos_org_structure", "longnumber", new QFilter[]{viewFilter, orgIdFilter}, (String)null);
            Throwable e = null;

            try {
                String longNumber = "";

                for (Row row : ds) {
                    longNumber = row.getString("longnumber");
                    // Skips blank long numbers and those whose first character has character code
                    // 33.
                    if (StringUtils.isNotBlank(longNumber) && longNumber.indexOf(33) != 0) {
                        // Drops the last segment and keeps the rest as ancestor numbers. "A!B!C"
                        // gives A and B.
                        String[] numbers = StringUtils.substringBeforeLast(longNumber, "!").split("!");

                        for (String number : numbers) {
                            orgNumbers.add(number);
                        }
                    }
                }
            } catch (Throwable t) {
                e = t;
                throw t;
            } finally {
                // Closes the dataset on every path. A close failure after an error is added as
                // suppressed, so the original error is the one rethrown.
                if (ds != null) {
                    if (e != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeError) {
                            e.addSuppressed(closeError);
                        }
                    } else {
                        ds.close();
                    }
                }

            }

            // With no ancestor numbers, the result is empty and the input orgs are not appended.
            if (orgNumbers.isEmpty()) {
                return ids;
            } else {
                QFilter numberFilter = new QFilter("org.number", "in", orgNumbers);
                // Sorted by "level", so the ids come in the order of their level in the org
                // structure.
                DataSet orgIdDs = QueryServiceHelper.queryDataSet("AsstactTypeController_query_orgid", "bos_org_structure", "org", new QFilter[]{viewFilter, numberFilter}, "level");
                Throwable e1 = null;

                try {
                    for (Row row : orgIdDs) {
                        ids.add(row.getLong("org"));
                    }
                } catch (Throwable t) {
                    e1 = t;
                    throw t;
                } finally {
                    if (orgIdDs != null) {
                        if (e1 != null) {
                            try {
                                orgIdDs.close();
                            } catch (Throwable closeError) {
                                e1.addSuppressed(closeError);
                            }
                        } else {
                            orgIdDs.close();
                        }
                    }

                }

                // Appends the input orgs after their superiors, skipping ones already present.
                // Each id is rebuilt as a Long through its string form before the contains check.
                for(int i = 0; i < orgIds.size(); ++i) {
                    Long orgId = Long.valueOf(String.valueOf(orgIds.get(i)));
                    if (!ids.contains(orgId)) {
                        ids.add(orgId);
                    }
                }

                return ids;
            }
        } else {
            return ids;
        }
    }
}
