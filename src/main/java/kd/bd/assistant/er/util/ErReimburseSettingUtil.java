/*
 * Reads and replaces the rows that link a user, a company and a reimbursement level. The
 * single-user reader returns company to level from a plain query; the multi-user reader loads full
 * relation objects and lets the caller's mapper pick each value. updateRelation rewrites a user's
 * rows from a form entry.
 */
package kd.bd.assistant.er.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 报销级别设置：人员在各公司的报销级别，保存在 er_reimbursesetting_rel（user, company, reimburselevel）中。
 */
public final class ErReimburseSettingUtil {
    private static final String REL = "er_reimbursesetting_rel";

    private ErReimburseSettingUtil() {
    }

    /**
     * 一个人员在给定公司中的报销级别：公司 id → 报销级别 id（无级别的公司不在其中）。
     */
    public static Map<Object, Object> getReimburseLevel(Long userId, List<Long> companyIds) {
        Map<Object, Object> levels = new HashMap<>(companyIds.size());
        QFilter[] filters = {new QFilter("user", "=", userId), new QFilter("company", "in", companyIds)};
        for (DynamicObject rel : QueryServiceHelper.query(REL, "company,reimburselevel", filters)) {
            // Should one company have two rows for the user, the later row overwrites the earlier
            // one.
            levels.put(rel.getLong("company"), rel.get("reimburselevel"));
        }
        return levels;
    }

    /**
     * 多个人员的报销级别：人员 id → (公司 id → mapper 取自关系行的值)；没有关系的人员不在其中。
     */
    public static Map<Long, Map<Long, Object>> getReimburseLevel(List<Object> userIds, Function<DynamicObject, Object> mapper) {
        Map<Long, Map<Long, Object>> levels = new HashMap<>(userIds.size());
        // Loaded rather than queried so the mapper receives the complete relation object.
        DynamicObject[] rels = BusinessDataServiceHelper.load(REL, "user,company,reimburselevel",
                new QFilter[] {new QFilter("user", "in", userIds)});
        for (DynamicObject rel : rels) {
            // The inner map is created on the user's first row; "user_id" and "company_id" give
            // the ids of the referenced records.
            levels.computeIfAbsent(rel.getLong("user_id"), k -> new HashMap<>()).put(rel.getLong("company_id"), mapper.apply(rel));
        }
        return levels;
    }

    /**
     * 以报销级别分录（company, entryreimburselevel）替换人员的报销级别关系；未选公司或级别的行不保存。
     */
    public static void updateRelation(Long userId, DynamicObjectCollection reimlevelentry) {
        // Every existing row of the user is removed first, so companies absent from the entry lose
        // their level; an empty entry leaves the user with no rows.
        DeleteServiceHelper.delete(REL, new QFilter[] {new QFilter("user", "=", userId)});
        List<DynamicObject> rels = new ArrayList<>(reimlevelentry.size());
        for (DynamicObject row : reimlevelentry) {
            DynamicObject company = row.getDynamicObject("company");
            DynamicObject level = row.getDynamicObject("entryreimburselevel");
            // A row missing either the company or the level is dropped instead of being saved half
            // filled.
            if (company != null && level != null) {
                DynamicObject rel = BusinessDataServiceHelper.newDynamicObject(REL);
                rel.set("user", userId);
                rel.set("company", company);
                rel.set("reimburselevel", level);
                rels.add(rel);
            }
        }
        SaveServiceHelper.save(rels.toArray(new DynamicObject[0]));
    }
}
