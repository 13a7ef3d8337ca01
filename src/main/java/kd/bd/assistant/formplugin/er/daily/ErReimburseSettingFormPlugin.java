/*
 * Backs the reimbursement setting bill of a user, whose entryentity lists departments with a
 * part-time flag. After binding, reimlevelentry is rebuilt with one row per distinct company of
 * those departments, and levels come from ErReimburseSettingUtil. Editing a level sets the
 * "hasChange" page-cache flag, and on a non-part-time row it also copies the level to the header.
 * The flag decides whether closing asks about unsaved changes and whether a successful save pushes
 * the level rows back through ErReimburseSettingUtil.updateRelation. During import, level numbers
 * are resolved per company rather than by the default search.
 */
package kd.bd.assistant.formplugin.er.daily;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.assistant.er.util.ErReimburseSettingUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.operate.imptapi.RowMapper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ErReimburseSettingFormPlugin extends AbstractBillPlugIn {

    /**
     * Page-cache key holding "1" once a level has been edited. propertyChanged writes it, and
     * beforeClosed and afterDoOperation read it.
     */
    private final static String HASCHANGE = "hasChange";
    private final static String REIMLEVELENTRY = "reimlevelentry";

    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        super.queryImportBasedata(e);
        Map<Long, DynamicObject> companyAndReimburse = null;
        Object reimlevelentry = null;
        // The reimlevelentry array is read from the parent row mapper's source when there is one,
        // otherwise from this mapper's own source.
        RowMapper source = (RowMapper) e.getSource();
        RowMapper parent = source.getParent();
        if (parent != null) {
            reimlevelentry = parent.getSourceObj().get(REIMLEVELENTRY);
        } else {
            reimlevelentry = source.getSourceObj().get(REIMLEVELENTRY);
        }
        // When the array is not present as a JSONArray, companyAndReimburse stays null and the
        // search results are left as the default search made them.
        if (reimlevelentry instanceof JSONArray) {
            JSONArray reimLevelEntry = (JSONArray) reimlevelentry;
            // Two import rows for the same company id make the import fail (duplicate key). A level
            // that is not found or is disabled maps to null (a HashMap, as Collectors.toMap takes no null).
            companyAndReimburse = reimLevelEntry.stream()
                    .collect(HashMap::new, (map, v) -> {
                        Long companyId = ((JSONObject) v).getJSONObject("company").getLong("id");
                        // Searches only levels visible to that company under its base-data filter,
                        // matching the row's level number and requiring enable='1'.
                        DynamicObject dyn = BusinessDataServiceHelper.loadSingle("er_reimburselevel", "number",
                                new QFilter[]{BaseDataServiceHelper.getBaseDataFilter("er_reimburselevel", companyId),
                                        QFilter.of("number=? and enable='1'", ((JSONObject) v).getJSONObject("entryreimburselevel").getString("number"))});
                        if (map.containsKey(companyId)) {
                            throw new IllegalStateException("Duplicate key " + companyId);
                        }
                        map.put(companyId, dyn);
                    }, HashMap::putAll);
        }
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        for (Map.Entry<BasedataItem, List<Object>> item : searchResult.entrySet()) {
            if ("entryreimburselevel".equals(item.getKey().getFieldKey())) {
                if (companyAndReimburse != null) {
                    List<Object> value = item.getValue();
                    // Clearing first means at most one id remains. For example, org 100 mapped to
                    // a level with primary key 5 leaves the list as [5], whatever the default
                    // search found.
                    value.clear();
                    // With no enabled level for this org id (or no row for it), nothing is found.
                    DynamicObject level = companyAndReimburse.get(item.getKey().getOrgId());
                    if (level != null) {
                        value.add(level.getPkValue());
                    }
                }

            }
        }

    }

    /**
     * Example: entries dept A (part-time) and dept B (not part-time) give orgs [B, A]. If both
     * belong to company C, a single row for C is built with partjob false, taken from B.
     */
    @Override
    public void afterBindData(EventObject e) {
        DynamicObjectCollection orgEntrys = getModel().getEntryEntity("entryentity");
        if (orgEntrys.isEmpty()) {
            return;
        }
        LinkedList<OrgInfo> orgs = getOrgs(orgEntrys);

        List<OrgInfo> companys = getCompanys(orgs);

        if (companys.isEmpty()) {
            return;
        }
        Map<Object, Object> reimburseLevelMap = ErReimburseSettingUtil.getReimburseLevel((Long) getModel().getDataEntity().getPkValue(), companys.stream().map(OrgInfo::getOrgId).collect(Collectors.toList()));
        Iterator<OrgInfo> companyIter = companys.iterator();
        getModel().beginInit();
        // Stored rows are deleted first, so the rebuild replaces them instead of appending. The
        // setValue calls run between beginInit and endInit, and updateView then refreshes the
        // grid.
        getModel().deleteEntryData(REIMLEVELENTRY);
        // One new row per company, so companyIter.next() is called exactly as many times as there
        // are elements.
        int[] newRows = getModel().batchCreateNewEntryRow(REIMLEVELENTRY, companys.size());
        for (int i : newRows) {
            OrgInfo company = companyIter.next();
            getModel().setValue("company", company.getOrgId(), i);
            getModel().setValue("partjob", company.ispartjob(), i);
            // A company missing from the map keeps an empty level.
            Object reimburseLevel = reimburseLevelMap.get(company.getOrgId());
            if (reimburseLevel != null) {
                getModel().setValue("entryreimburselevel", reimburseLevel, i);
            }
        }
        getModel().endInit();
        getView().updateView(REIMLEVELENTRY);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Container container = this.getControl("advconap");
        container.setCollapse(false);
    }

    /**
     * Maps each department to its company, using 0L when no "id" is returned. OrgInfo equality
     * compares only the id, so the first department reaching a company decides its part-time flag.
     * Because getOrgs puts non-part-time departments first, any full-time department marks its
     * company non-part-time.
     */
    private List<OrgInfo> getCompanys(LinkedList<OrgInfo> orgs) {

        List<OrgInfo> companys = new ArrayList<>(orgs.size());
        orgs.forEach(org -> {
            Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyfromOrg(org.getOrgId());
            Long companyId = (Long) companyByOrg.getOrDefault("id", 0L);
            OrgInfo orgInfo = new OrgInfo(companyId, org.ispartjob());
            if (companys.contains(orgInfo)) {
                return;
            }
            companys.add(orgInfo);
        });
        return companys;
    }

    /**
     * addFirst reverses the order of non-part-time entries. For example, N1, N2, P1 become [N2,
     * N1, P1].
     */
    private LinkedList<OrgInfo> getOrgs(DynamicObjectCollection orgEntrys) {
        LinkedList<OrgInfo> orgs = new LinkedList<>();
        orgEntrys.forEach(entry -> {
            //兼职放到最后
            boolean ispartJob = entry.getBoolean("ispartjob");
            OrgInfo info = new OrgInfo(entry.getLong("dpt.id"), ispartJob);
            if (!ispartJob) {
                orgs.addFirst(info);
            } else {
                orgs.add(info);
            }
        });
        return orgs;
    }

    /**
     * Equality and hashCode use only orgId, and partjob plays no part. Two infos with the same id
     * but different flags are therefore equal.
     */
    private static class OrgInfo {
        private Long orgId;

        private boolean partjob;

        public OrgInfo(Long orgId, boolean ispartjob) {
            this.orgId = orgId;
            this.partjob = ispartjob;
        }

        public Long getOrgId() {
            return orgId;
        }

        public boolean ispartjob() {
            return partjob;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            return ((OrgInfo) obj).getOrgId().equals(this.getOrgId());
        }

        @Override
        public int hashCode() {
            return this.getOrgId().intValue();
        }
    }

    /**
     * The unsaved-change prompt stays only when the page cache marks a level edit. Any other
     * change closes without asking.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        if (!"1".equals(getPageCache().get(HASCHANGE))) {
            e.setCheckDataChange(false);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // updateRelation runs only after a successful Save, with level rows present and the flag
        // set. The flag is not cleared here, so later successful saves on the same page call it
        // again.
        if (afterDoOperationEventArgs.getSource() instanceof Save && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            DynamicObjectCollection reimburselevelentry = this.getModel().getDataEntity(true).getDynamicObjectCollection(REIMLEVELENTRY);
            if (!reimburselevelentry.isEmpty() && "1".equals(getPageCache().get(HASCHANGE))) {
                ErReimburseSettingUtil.updateRelation((Long) getModel().getDataEntity().getPkValue(), reimburselevelentry);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("entryreimburselevel".equalsIgnoreCase(e.getProperty().getName())) {
            getPageCache().put(HASCHANGE, "1");//记录数据发生了修改
            //找到行号 isPartJob == false 就改掉 reimburselevel
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            // Only the first entry of the change set is read. Boolean.FALSE.equals copies only on
            // rows explicitly marked non-part-time, so a null flag or a part-time row leaves the
            // header reimburselevel unchanged.
            if (Boolean.FALSE.equals(getModel().getValue("partjob", rowIndex))) {
                getModel().setValue("reimburselevel", e.getChangeSet()[0].getNewValue());
            }

        }
    }
}
