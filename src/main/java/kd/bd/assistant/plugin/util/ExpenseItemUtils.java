/*
 * Maintains the rows that pair expense items with bill types in er_expenseitembill, walks the item
 * hierarchy through its parent field, and opens forms for a plug-in. Relation rows are written by
 * saveRelation and removed by deleteRelation4ExpenseItem; saveRelation leaves existing rows
 * untouched.
 */
package kd.bd.assistant.plugin.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 费用项目工具类：费用项目与单据类型的关联（er_expenseitembill）、下级费用项目、打开页面
 */
public class ExpenseItemUtils {
    private static final String ITEM = "er_expenseitemedit";
    private static final String ITEM_BILL = "er_expenseitembill";

    /**
     * 删除费用项目与单据类型的关联
     */
    public static void deleteRelation4ExpenseItem(Object[] expenseItemPks) {
        // A null or empty array returns before any delete, so no "in" filter with an empty list is
        // sent.
        if (expenseItemPks == null || expenseItemPks.length == 0) {
            return;
        }
        DeleteServiceHelper.delete(ITEM_BILL, new QFilter[]{new QFilter("expenseitem", "in", expenseItemPks)});
    }

    /**
     * 保存费用项目与单据类型的关联：每个费用项目与每个单据类型一行
     */
    public static void saveRelation(Object[] expenseItemPks, Object[] billTypePks) {
        if (expenseItemPks == null || billTypePks == null) {
            return;
        }
        List<DynamicObject> relations = new ArrayList<>();
        // Cross product: two items and three bill types give six rows; duplicates are not checked.
        for (Object expenseItemPk : expenseItemPks) {
            for (Object billTypePk : billTypePks) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(ITEM_BILL);
                relation.set("expenseitem", expenseItemPk);
                relation.set("billtype", billTypePk);
                relations.add(relation);
            }
        }
        // Empty arrays pass the null check but produce no rows, and the save is skipped.
        if (!relations.isEmpty()) {
            SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 所有下级费用项目的ID（逐级查询）
     */
    public static List<String> getSubLevle(String expenseItemId) {
        List<String> subIds = new ArrayList<>();
        Set<Object> level = new HashSet<>();
        // A non-numeric id throws NumberFormatException here.
        level.add(Long.valueOf(expenseItemId));
        // Breadth first, one query per level: if A has children B and C and B has child D, rounds
        // find {B, C}, then {D}, then nothing; the start id itself is not returned.
        while (!level.isEmpty()) {
            Set<Object> next = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query(ITEM, "id", new QFilter[]{new QFilter("parent", "in", level)})) {
                // An id already collected is not queued again, so a loop in parent links still
                // ends.
                if (!subIds.contains(row.getString("id"))) {
                    subIds.add(row.getString("id"));
                    next.add(row.get("id"));
                }
            }
            level = next;
        }
        return subIds;
    }

    /**
     * 上级费用项目关联的单据类型
     */
    public static Set<Object> getParentExpenseItemType(Object pk) {
        Set<Object> billTypes = new HashSet<>();
        DynamicObject item = QueryServiceHelper.queryOne(ITEM, "parent", new QFilter[]{new QFilter("id", "=", pk)});
        // A missing item or one without a parent yields an empty set; only the direct parent is
        // read, not further ancestors.
        if (item == null || item.get("parent") == null) {
            return billTypes;
        }
        for (DynamicObject row : QueryServiceHelper.query(ITEM_BILL, "billtype",
                new QFilter[]{new QFilter("expenseitem", "=", item.get("parent"))})) {
            // Relation rows with no bill type are skipped.
            if (row.get("billtype") != null) {
                billTypes.add(row.get("billtype"));
            }
        }
        return billTypes;
    }

    /**
     * 打开页面：formId、formName（标题）、showType；needCallBack 时以 formId 为关闭回调标识
     */
    public static void showPage(Map<String, Object> params, AbstractFormPlugin plugin) {
        // The casts expect a String formId and formName and a ShowType; wrong types throw
        // ClassCastException.
        String formId = (String) params.get("formId");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCaption((String) params.get("formName"));
        showParameter.getOpenStyle().setShowType((ShowType) params.get("showType"));
        // Only Boolean.TRUE adds a callback, whose action id is the formId so the plug-in can tell
        // which form closed.
        if (Boolean.TRUE.equals(params.get("needCallBack"))) {
            showParameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        plugin.getView().showForm(showParameter);
    }
}
