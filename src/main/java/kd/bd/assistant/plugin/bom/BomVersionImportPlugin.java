/*
 * Before each imported row is saved, turns a BOM version given as rule plus version number into
 * the version's internal id. The row is cancelled when no rule is supplied or the rule's types
 * lack the row's type. beforeImportData first hands the row's rule value to
 * BomVersionImportConst.loadRule. replaceVersionToID then reads that class's static maps:
 * bomVersionRuleIDMap is keyed by "<number>_number" or "<name>_name", and bomVersionIDMap is keyed
 * by "<rule>:<version>".
 */
package kd.bd.assistant.plugin.bom;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.constant.BomVersionImportConst;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;

/**
 * bd_bomversion单据，导入数据的插件
 */
public class BomVersionImportPlugin extends AbstractBillPlugIn {
    /**
     * 导入数据前事件
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        // The rule named by the row (and its versions) is read into the lookup maps that
        // replaceVersionToID uses.
        BomVersionImportConst.loadRule(sourceData.get("bomversionrule"));
        this.replaceVersionToID(e, sourceData);
    }

    /**
     * 版本名称，通过版本规则类型+版本号，替换为版本内码。
     * 当类型或版本规则有误时，导入数据时取消导入，并提示。
     */
    public void replaceVersionToID(BeforeImportDataEventArgs e, Map<String, Object> sourceData) {
        // With no source data there is nothing to resolve or cancel.
        if (sourceData == null) {
            return;
        }
        // 版本
        Object versionNameObj = sourceData.get("versionname");
        // Only a JSON object value is handled; any other form of versionname passes through
        // unchanged.
        if (versionNameObj instanceof JSONObject) {
            JSONObject versionNameJson = (JSONObject) versionNameObj;
            Object versionID = versionNameJson.get("id");
            // A version id that is already given ends the method, so neither the rule check nor
            // the type check runs for that row.
            if (versionID != null) {
                return;
            }
            // 版本规则
            Object bomVersionRuleObj = sourceData.get("bomversionrule");
            if (bomVersionRuleObj instanceof JSONObject) {
                JSONObject bomVersionRuleJson = (JSONObject) bomVersionRuleObj;
                // 版本号
                String version = versionNameJson.getString("version");
                // 版本规则+版本号组成的查找键
                StringBuilder ruleKey = new StringBuilder();
                // 规则编码
                String ruleNumber = bomVersionRuleJson.getString("number");
                // 规则名称
                String ruleNname = bomVersionRuleJson.getString("name");

                // The rule number wins over the rule name; when both are empty, ruleKey stays
                // empty and rule stays null, so the type check is skipped.
                DynamicObject rule = null;
                if (StringUtils.isNotEmpty(ruleNumber)) {
                    // 根据版本规则编码+版本号，确定唯一的版本
                    ruleKey.append(ruleNumber).append(':').append(version);
                    // Example: number "R01" and version "V2" give the key "R01:V2", and the rule
                    // is read under "R01_number"; a null version is appended as the text "null".
                    rule = (DynamicObject) BomVersionImportConst.bomVersionRuleIDMap.get(ruleNumber + "_number");
                } else if (StringUtils.isNotEmpty(ruleNname)) {
                    // 根据版本规则名称+版本号，确定唯一的版本
                    ruleKey.append(ruleNname).append(':').append(version);
                    rule = (DynamicObject) BomVersionImportConst.bomVersionRuleIDMap.get(ruleNname + "_name");
                }

                // 判断版本规则类型
                if (rule != null && sourceData.containsKey("type")) {
                    // A type column that is present but null is treated as "A".
                    String type = sourceData.get("type") == null ? "A" : sourceData.get("type").toString();
                    // multype is a comma-separated list with empty parts dropped, so "A,,C"
                    // becomes {A, C}, and type "B" then cancels the row.
                    Set<String> multypes = Arrays.stream(rule.getString("multype").split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
                    if (!multypes.contains(type)) {
                        // 若类型没有添加，则在导入时取消该单据导入，并点亮单据提示。
                        e.setCancel(true);
                        e.setCancelMessage(String.format(ResManager.loadKDString("版本规则“%1$s”的规则类型不包含本次导入的类型。", "BomVersionImportPlugin_1",
                                "bd-assistant-formplugin", new Object[0]), rule.getString("number")));
                        e.setFireAfterImportData(false);
                        return;
                    }
                }

                // When no id is found, or it is not positive, versionname is left without an id
                // and the row is not cancelled here.
                Long versionPk = (Long) BomVersionImportConst.bomVersionIDMap.get(ruleKey.toString());
                if (versionPk != null && versionPk > 0) {
                    // importprop is set to "id" so that the id just written is the value the row
                    // is imported by.
                    versionNameJson.put("importprop", "id");
                    versionNameJson.put("id", versionPk);
                }
            } else {
                // 版本规则不能为空
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("请按要求填写“版本规则”。", "BomVersionImportPlugin_0",
                        "bd-assistant-formplugin", new Object[0]));
                e.setFireAfterImportData(false);
            }
        }
    }
}
