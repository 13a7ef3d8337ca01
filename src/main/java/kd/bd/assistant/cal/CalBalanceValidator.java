package kd.bd.assistant.cal;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料核算余额校验：物料有期初数据或者当期已发生业务时，其核算信息不允许修改。
 * The material balances (cal_balance) hold per material and org the opening quantity and amount of the period and
 * the quantities received and issued in it.
 */
public class CalBalanceValidator {

    private static final String BALANCE_ENTITY = "cal_balance";

    /**
     * The materials with an opening balance or business in the current period: the master id of a shared material
     * (balance in any org), "createOrgId#masterId" of a private material (balance in its create org).
     */
    public static Set<Object> getNotZeroBalMaterial(Set<Long> publicMaterialIds, Map<Long, Set<Long>> privateOrg2MaterialIds) {
        Set<Object> result = new HashSet<>();
        // One id set for both kinds, so a single query covers them all.
        Set<Long> materialIds = new HashSet<>(publicMaterialIds);
        privateOrg2MaterialIds.values().forEach(materialIds::addAll);
        // No materials means no query.
        if (materialIds.isEmpty()) {
            return result;
        }
        QFilter notZero = new QFilter("periodbeginqty", "!=", 0).or("periodbeginamount", "!=", 0)
            .or("periodinqty", "!=", 0).or("periodoutqty", "!=", 0);
        QFilter filter = new QFilter("material", "in", materialIds).and(notZero);
        for (DynamicObject balance : QueryServiceHelper.query(BALANCE_ENTITY, "material,org", new QFilter[] {filter})) {
            long materialId = balance.getLong("material");
            long orgId = balance.getLong("org");
            // A shared material counts whatever org holds the balance.
            if (publicMaterialIds.contains(materialId)) {
                result.add(materialId);
            }
            // A private material counts only for a balance in an org it is listed under, e.g. org
            // 100 and material 200 give "100#200". An id in both sets can yield both keys.
            Set<Long> orgMaterialIds = privateOrg2MaterialIds.get(orgId);
            if (orgMaterialIds != null && orgMaterialIds.contains(materialId)) {
                result.add(orgId + "#" + materialId);
            }
        }
        return result;
    }
}
