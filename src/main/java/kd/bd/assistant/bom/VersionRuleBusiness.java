/*
 * Keeps each of the three rule types (BOM, routing, formula) marked as the default of at most one
 * enabled version rule, by clearing the flag on other rules when one takes it.
 * checkHasOtherDefault only reads: for each flag the rule wants, it collects one confirmation
 * sentence per other enabled rule that already holds that flag. updateDefault writes all three
 * flags on the stored rule and saves it in one call together with the other rules whose matching
 * flag it cleared. Both paths walk TYPES, DEFAULT_FIELDS and a local boolean array by the same
 * index.
 */
package kd.bd.assistant.bom;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 版本规则默认值：每种规则类型（A BOM、B 工艺路线、C 配方）只有一个可用的版本规则是默认规则。
 */
public class VersionRuleBusiness {
    private static final String ENTITY_RULE = "bd_bomversionrule_new";
    /**
     * TYPES and DEFAULT_FIELDS are parallel: index 0 pairs multype "A" with isdefault, 1 pairs "B"
     * with isdefaultroute, 2 pairs "C" with isdefaultprograme, and every loop below relies on this
     * order.
     */
    private static final String[] TYPES = {"A", "B", "C"};
    private static final String[] DEFAULT_FIELDS = {"isdefault", "isdefaultroute", "isdefaultprograme"};

    /** 已保存的版本规则要设的默认值是否已被其他可用规则占用；返回确认提示，没有则为空。 */
    public String checkHasOtherDefault(Long ruleId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, ENTITY_RULE, "number,isdefault,isdefaultroute,isdefaultprograme");
        // A rule id that no longer loads gives the empty string, meaning nothing to confirm rather
        // than an error.
        return rule == null ? "" : checkHasOtherDefault(rule);
    }

    /** 同上，按界面上（可能未保存）的版本规则。 */
    public String checkHasOtherDefault(DynamicObject rule) {
        return checkHasOtherDefault(rule.getLong("id"), rule.getString("number"), rule.getBoolean(DEFAULT_FIELDS[0]),
                rule.getBoolean(DEFAULT_FIELDS[1]), rule.getBoolean(DEFAULT_FIELDS[2]));
    }

    public String checkHasOtherDefault(long ruleId, String ruleNumber, boolean isDefault, boolean isDefaultRoute, boolean isDefaultPrograme) {
        boolean[] defaults = {isDefault, isDefaultRoute, isDefaultPrograme};
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < TYPES.length; i++) {
            if (!defaults[i]) {
                continue;
            }
            // Flags that are false are skipped, so clearing a default never asks; two other rules
            // holding flag "A" yield two sentences.
            for (DynamicObject other : otherDefaults(ruleId, DEFAULT_FIELDS[i])) {
                msg.append(String.format(ResManager.loadKDString("“%1$s”的默认版本规则已是“%2$s”，确定改为“%3$s”吗？",
                        "VersionRuleBusiness_0", "bd-assistant-formplugin", new Object[0]),
                        typeName(TYPES[i]), other.getString("number"), ruleNumber));
            }
        }
        // An empty string tells the caller no other enabled rule holds any of the requested flags.
        return msg.toString();
    }

    /** 写入版本规则的默认值，其他规则的同类默认随之取消；返回错误提示，成功为空。 */
    public String updateDefault(long ruleId, boolean isDefault, boolean isDefaultRoute, boolean isDefaultPrograme) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, ENTITY_RULE, "number,isdefault,isdefaultroute,isdefaultprograme");
        if (rule == null) {
            return ResManager.loadKDString("版本规则不存在，可能已被删除。", "VersionRuleBusiness_1", "bd-assistant-formplugin", new Object[0]);
        }
        boolean[] defaults = {isDefault, isDefaultRoute, isDefaultPrograme};
        // Keyed by pk in insertion order, so a rule that holds two flags is loaded twice but kept
        // once; putIfAbsent keeps the first instance and the next line clears the flag on that
        // same object.
        Map<Object, DynamicObject> changed = new LinkedHashMap<>();
        for (int i = 0; i < TYPES.length; i++) {
            // False values are written as well, so this call also removes flags the rule held
            // before.
            rule.set(DEFAULT_FIELDS[i], defaults[i]);
            if (defaults[i]) {
                for (DynamicObject other : otherDefaults(ruleId, DEFAULT_FIELDS[i])) {
                    changed.putIfAbsent(other.getPkValue(), other);
                    changed.get(other.getPkValue()).set(DEFAULT_FIELDS[i], false);
                }
            }
        }
        // Safe to add last without a key clash, because otherDefaults excludes ruleId.
        changed.put(rule.getPkValue(), rule);
        SaveServiceHelper.save(changed.values().toArray(new DynamicObject[0]));
        return "";
    }

    /**
     * Only enabled rules holding the flag, other than this one, are found; a disabled rule keeps
     * its flag.
     */
    private DynamicObject[] otherDefaults(long ruleId, String defaultField) {
        return BusinessDataServiceHelper.load(ENTITY_RULE, "number,isdefault,isdefaultroute,isdefaultprograme", new QFilter[] {
            new QFilter(defaultField, "=", "1"), new QFilter("enable", "=", "1"), new QFilter("id", "!=", ruleId)});
    }

    private String typeName(String type) {
        // The display name comes from the multype combo items; an unknown code is returned as it
        // is.
        ComboProp multype = (ComboProp) EntityMetadataCache.getDataEntityType(ENTITY_RULE).findProperty("multype");
        for (ValueMapItem item : multype.getComboItems()) {
            if (type.equals(item.getValue())) {
                return item.getName().toString();
            }
        }
        return type;
    }
}
