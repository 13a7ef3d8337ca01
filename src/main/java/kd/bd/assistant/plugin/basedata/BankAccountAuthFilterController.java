/*
 * Hides bank accounts of certain organizations when the bank account list or lookup is opened for
 * one or more selected organizations. buildBaseDataCoreFilter hands off to
 * addInnerAccountIsolateFilter, which works out the selected organization ids from the list
 * parameters, filters or page cache. It may first drop accounts whose transfer view organization
 * entry matches those ids. Then, outside the ifm and fca apps, it reads each organization's am
 * parameters and excludes accounts with finorgtype "1" owned by organizations whose
 * isshowinternalaccount is false. Every exclusion is added to the event as an extra QFilter.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.model.BankAccountModel;
import kd.bos.algo.DataSet;
import kd.bos.base.AbstractBasedataController;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 银行账户多组织内部账户隔离
 */
public class BankAccountAuthFilterController extends AbstractBasedataController {

    private static Log logger = LogFactory.getLog(BankAccountAuthFilterController.class);

    /**
     * 操作来源为筛选组件传转账收入和支出组织生成过滤条件,需要进行过滤
     */
    private static final String FILTER_TRANSFER_VIEW_ORG = "filterTransferViewOrg";

    /**
     * Runs only when the list already carries a filter list, because getSelectOrgIds streams that
     * list without a null check.
     */
    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        ListShowParameter listShowParameter = event.getListShowParameter();
        List<QFilter> billListFilters = listShowParameter.getListFilterParameter().getQFilters();

        if (billListFilters != null) {
            addInnerAccountIsolateFilter(event, listShowParameter);
        }
    }

    // 内部账户隔离
    private void addInnerAccountIsolateFilter(BaseDataCustomControllerEvent event, ListShowParameter listShowParameter) {
        String formId = listShowParameter.getBillFormId();
        // Only the bd_accountbanks and am_accountbank list forms are isolated; any other form id
        // gets no extra filter.
        if (!(Objects.equals(formId, "bd_accountbanks") || Objects.equals(formId, "am_accountbank"))) {
            return;
        }
        // 当前组织ID
        List<Long> selectOrgIds = getSelectOrgIds(event.getListShowParameter().getPageId(), listShowParameter);
        // With no resolvable organization nothing is added, not even the transfer view
        // organization filter below.
        if (CollectionUtils.isEmpty(selectOrgIds)) {
            return;
        }

        // 排除收支组织为当前组织的账户
        if (listShowParameter.getCustomParam(FILTER_TRANSFER_VIEW_ORG) != null
                || StringUtils.isNotEmpty(listShowParameter.getParentFormId()) && BankAccountModel.CAS_FILTER_VIEW_ORG_BILL_ENTITY.contains(listShowParameter.getParentFormId())) {
            // Builds the key transfervieworgentry.transfervieworg; the filter keeps rows where
            // that entry organization is empty or is not one of the selected ids.
            String entryOrgKey = String.join(".", "transfervieworgentry", "transfervieworg");
            event.addQFilter(new QFilter(entryOrgKey, "is null", null).or(entryOrgKey, "not in", selectOrgIds));
        }

        // ifm、fca 应用不按内部账户显示参数过滤
        if (Objects.equals(getAppId(event), "ifm") || Objects.equals(getAppId(event), "fca")) {
            // The transfer view filter above has already been added before this early return, so
            // ifm and fca lists still get it.
            return;
        }

        // 根据组织,组装对应组织显示内部账户 参数
        Map<String, Map<String, Object>> orgParamMap = loadBatchAppParameterByOrg(selectOrgIds);
        // 根据选中隔离参数isshowinternalaccount过滤组织
        List<Long> queryOrg = orgParamMap.entrySet()
                .stream()
                .filter(entry -> {
                    // An organization is kept only when its parameter map exists and
                    // isshowinternalaccount is explicitly false; a missing map or a null value
                    // means its accounts stay visible.
                    Map<String, Object> value = entry.getValue();
                    if (value == null) {
                        return false;
                    }
                    Boolean showInnerAccount = (Boolean) value.get("isshowinternalaccount");
                    return showInnerAccount != null && !showInnerAccount;
                })
                .map(s -> Long.parseLong(s.getKey()))
                .collect(Collectors.toList());

        // No organization hides these accounts, so the bank account query is skipped.
        if (queryOrg.size() == 0) {
            return;
        }

        // Collects ids of accounts with finorgtype "1" whose company is one of the hiding
        // organizations; these ids feed the final "not in" filter.
        Set<Long> acctBankIdNotNeed = new HashSet<>(16);
        QFilter filter = new QFilter("finorgtype", "=", "1");
        // try-with-resources closes the DataSet even if reading a row fails.
        try (
                DataSet ds = QueryServiceHelper.queryDataSet("queryBankAcct", "bd_accountbanks", "id", new QFilter[]{new QFilter("company", "in", queryOrg), filter}, null)
        ) {
            while (ds.hasNext()) {
                acctBankIdNotNeed.add(ds.next().getLong("id"));
            }
        }
        // The filter is added only when at least one account matched, so an empty "not in" list is
        // never built.
        if (acctBankIdNotNeed.size() > 0) {
            event.addQFilter(new QFilter("id", "not in", acctBankIdNotNeed));
        }
    }

    /**
     * 根据组织,组装对应组织显示内部账户参数
     */
    private Map<String, Map<String, Object>> loadBatchAppParameterByOrg(List<Long> selectCompanyIds) {
        // Parameters are always read from the am application with view type "08", whatever app
        // opened the list; the result is keyed by organization id as a string.
        AppParam param = new AppParam();
        param.setViewType("08");
        param.setAppId(AppMetadataCache.getAppInfo("am").getId());
        return SystemParamServiceHelper.loadBatchAppParameterByOrg(param, selectCompanyIds);
    }

    /**
     * 获取选中的组织
     */
    private List<Long> getSelectOrgIds(String pageId, ListShowParameter listShowParameter) {
        // Picks organizations in this order: an explicit use organization, then a company.id
        // filter, then a parsed id filter, and finally createOrg from the page cache.
        List<QFilter> billListFilters = listShowParameter.getListFilterParameter().getQFilters();
        long selectOrg = 0L;
        List<Long> selectOrgIds = new ArrayList<>();
        // 列表Id过滤
        boolean isContainsIdFilter = billListFilters.stream()
                .filter(Objects::nonNull)
                .map(QFilter::getProperty)
                .anyMatch(p -> p.equals("id"));
        // 2.1 切换组织的情况，显式设定使用组织，生效
        if (listShowParameter.getUseOrgId() > 0L) {
            selectOrgIds.add(listShowParameter.getUseOrgId());
        } else {
            //  2.2 列表页以选中组织为准
            boolean isContainsCompanyFilter = billListFilters.stream().filter(Objects::nonNull).map(QFilter::getProperty)
                    .anyMatch(p -> p.equals("company.id"));

            // A company.id filter wins over an id filter when both are present.
            if (isContainsCompanyFilter) {
                List<Long> orgIds = getSelectOrgFilterPanel(billListFilters);
                if (!CollectionUtils.isEmpty(orgIds)) {
                    selectOrgIds.addAll(orgIds);
                }
            } else if (!CollectionUtils.isEmpty(billListFilters) && isContainsIdFilter) {
                // Replaces the empty list with the ids parsed from the id filter text.
                selectOrgIds = getSelectOrg(billListFilters);
            } else {
                // 从页面缓存获取创建组织
                String createOrg = new PageCache(pageId).get("createOrg");
                logger.info("页面缓存中获取到的createOrg = {}", createOrg);
                // createOrg must be a numeric string; values of zero or below are ignored.
                if (StringUtils.isNotEmpty(createOrg)) {
                    selectOrg = Long.parseLong(createOrg);
                    if (selectOrg > 0) {
                        selectOrgIds.add(selectOrg);
                    }
                }
            }
        }
        return selectOrgIds;
    }

    // 如果设定的是通过主页过滤面板的组织
    private List<Long> getSelectOrgFilterPanel(List<QFilter> billListFilters) {
        // Returns the value of the first non-null company.id filter as a list of ids, or an empty
        // list when there is none.
        for (QFilter billListFilter : billListFilters) {
            if (Objects.isNull(billListFilter)) {
                continue;
            }
            if (Objects.equals("company.id", billListFilter.getProperty())) {
                return (List<Long>) billListFilter.getValue();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Falls back when the list has no app id: a base data field takes the app id of its model's
     * entity type, and a bill list takes the parent form id.
     */
    private String getAppId(BaseDataCustomControllerEvent event) {
        String appId = event.getListShowParameter().getAppId();
        // 高级过滤时，appId为空
        if (StringUtils.isEmpty(appId)) {
            // 基础资料高级过滤AppId为空，需要获取基础资料的AppId
            if (event.getSource() instanceof BasedataEdit || event.getSource() instanceof MulBasedataEdit) {
                appId = ((FieldEdit) event.getSource()).getModel().getDataEntityType().getAppId();
            }
            // 单据条件过滤时，
            else if (event.getSource() instanceof BillList) {
                // 取parentFormId作为appId
                appId = event.getListShowParameter().getParentFormId();
            }
        }
        logger.info("event.getSource()类型 = {}，appId = {}", event.getSource().getClass().getName(), appId);
        return appId;
    }

    // 从列表id过滤条件中解析使用组织ID
    private List<Long> getSelectOrg(List<QFilter> qFilters) {
        // Only id filters whose text mentions t_bd_accountbanks_U are parsed, and the ids from
        // each one are appended in turn.
        List<Long> selectOrgId = new ArrayList<>(8);
        for (QFilter qFilter : qFilters) {
            if (Objects.isNull(qFilter)) {
                continue;
            }
            // 只处理含银行账户使用组织表的id过滤条件
            if (Objects.equals("id", qFilter.getProperty()) && qFilter.toString().contains("t_bd_accountbanks_U")) {
                String s = qFilter.toString();
                List<Long> orgList = buildOrgs(s);
                if (orgList != null && orgList.size() > 0) {
                    selectOrgId.addAll(orgList);
                }
            }
        }
        return selectOrgId;
    }

    /**
     * 从过滤条件字符串中解析fuseorgid的值
     *
     * @param arg 过滤条件字符串
     * @return 组织ID列表
     */
    private List<Long> buildOrgs(String arg) {
        // Parses use organization ids out of the filter text: after spaces are removed, "fuseorgid
        // in (101, 102)" becomes "fuseorgidin(101,102)", the split leaves the segment "101,102)",
        // and that yields [101, 102].
        List<Long> list = new ArrayList<>(8);
        if (StringUtils.isBlank(arg)) {
            return list;
        }

        String moreOrgF = "fuseorgidin(";
        String oneOrgF = "fuseorgid=";
        // Removing spaces turns both "fuseorgid in (" and "fuseorgid = " into the fixed markers
        // searched for below.
        arg = arg.replaceAll(" ", "");
        // When the "in" form is present, "=" forms in the same text are not parsed.
        if (arg.indexOf(moreOrgF) >= 0) {
            String[] sp = arg.split("fuseorgidin\\(");
            for (String s : sp) {
                // Searching starts at index 1, so a segment must hold at least one character
                // before a closing parenthesis to be read.
                int index = s.indexOf(')', 1);
                if (index > 0) {
                    String userorgidStr = s.substring(0, index).trim();
                    String[] userorgids = userorgidStr.split(",");
                    for (String userorgid : userorgids) {
                        list.add(Long.parseLong(userorgid));
                    }
                }
            }
        } else if (arg.indexOf(oneOrgF) >= 0) {
            // For "fuseorgid=101)" the segment "101)" gives 101; a value with no closing
            // parenthesis after it is skipped.
            String[] sp = arg.split(oneOrgF);
            for (String s : sp) {
                int index = s.indexOf(')', 1);
                if (index > 0) {
                    String userorgidStr = s.substring(0, index).trim();
                    list.add(Long.parseLong(userorgidStr));
                }
            }
        }
        return list;
    }

}
