/*
 * Scripted BOM scenarios are run through assertLog or run and matched against their log lines.
 * They cover version rule defaults and edits, version import, production groups, BOM version forms
 * and automatic creation, configured code features and log entries. Some tests check the returned
 * log further. They count occurrences, match a date computed at run time, deserialize a Base64
 * lookup payload, or drop timestamps before an exact comparison.
 */
package kd.bd.assistant.plugin.bom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Scripts.assertLog;
import static standin.Scripts.run;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;

/** Jobs BOM1-BOM32 (BOM version rules and versions, production groups), CFG1-CFG3 (configured code), UT1 (LogUtils). */
class BomJobsTest {
    /**
     * The %s is filled with the operation word (修改 or 删除). The trailing newline is part of the
     * expected text.
     */
    private static final String USED = "第1行分录: 存在引用不能被%s: [BOM版本]的字段[版本]引用了此资料数据。\n";
    private static final String ALL_USED = "error: 该版本规则下的所有版本在组织：总部、物料：M01下都已存在。";

    @Test
    void defaultsAreSetFromTheListForOneUsableRuleAfterAskingAboutTheOtherDefault() {
        // Setting a default is refused for several ticked rows and for the unusable rule R3. For
        // R2 the dialog opens with rule id and number and asks before replacing the current
        // default R1. After confirming, R1 loses both default flags and R2 gains them. Enabling or
        // submitting rules that clash over the route default asks first, and the cancelled steps
        // are logged.
        assertLog("bom/defaults.txt",
                "tip: 默认值设置只支持对单条数据设置，请重新勾选。", "cancel: setdefault",
                "tip: 默认值设置只支持对单条数据设置，请重新勾选。", "cancel: setdefault",
                "tip: 版本规则编码“R3”不处于可用状态，不允许设置默认值。", "cancel: setdefault",
                "showForm: bd_versionrule_defset status=ADDNEW show=Modal params={ruleid=201, rulenumber=R2} callback=setdefault",
                "enable true: isdefault", "enable false: isdefaultroute", "enable true: isdefaultprograme",
                "confirm: “物料清单”的默认版本规则已是“R1”，确定改为“R2”吗？ [callback checkOk]",
                "returnData: {isupdate=true}", "close", "row: id=201, number=R2, name=规则二",
                "row: number=R1, isdefault=false, isdefaultprograme=false", "row: number=R2, isdefault=true, isdefaultprograme=true",
                "confirm: “工艺路线”的默认版本规则已是“R4”，确定改为“R3”吗？\r\n [callback enable]", "cancel: enable",
                "op enable: success", "row: number=R3, enable=1",
                "confirm: “工艺路线”的默认版本规则已是“R3”，确定改为“R4”吗？\r\n“工艺路线”的默认版本规则已是“R4”，确定改为“R3”吗？\r\n [callback submit]",
                "cancel: submit");
    }

    @Test
    void defaultDialogNeedsPermissionWritesAtOnceWithoutConflictAndReportsAVanishedRule() {
        List<String> log = assertLog("bom/defaults-checks.txt", "tip: 您没有版本规则修改的权限。",
                "returnData: {isupdate=true}", "close", "row: number=R1, isdefaultroute=false",
                "value isdefault = false", "value isdefaultroute = false", "value isdefaultprograme = true",
                "op delete: success", "close", "tip: 版本规则不存在，可能已被删除。");
        // The dialog must return {isupdate=true} exactly once in the whole scenario.
        assertEquals(1, Collections.frequency(log, "returnData: {isupdate=true}"));
    }

    @Test
    void ruleFormKeepsStatusCAsksAboutDefaultsGuardsUsedVersionsAndCopiesKeys() {
        // Saving forces status C. Changing a default asks first and clears the F7 cache for key
        // 2011. Editing a used version row errors. Deleting one used row out of two reports 1
        // success and 1 failure and keeps V1 and V3. New rows get key 00.
        List<String> log = assertLog("bom/rule-form.txt", "op save: success", "row: number=R9, status=C",
                "confirm: “物料清单”的默认版本规则已是“R1”，确定改为“R2”吗？ [callback save]", "cancel: save",
                "op save: success", "cache remove: bd_bomversionruleentry_f7 [2011]", "row: number=R2, isdefault=true",
                "error: " + String.format(USED, "修改"), "value version = [V1, V8, V3]",
                "enable false: isdefault", "enable false: isdefaultroute", "enable true: isdefaultprograme",
                "value isdefault = false", "value isdefaultroute = false",
                "message: 执行成功：1条，失败：1条。 | " + String.format(USED, "删除"), "value version = [V1, V3]",
                "message: 执行成功：0条，失败：1条。 | " + String.format(USED, "删除"), "value version = [V1, V3]",
                "value key = [00, 00]", "message: 执行成功：2条。", "value version = []",
                "enable false: advconbaritemap", "enable false: advconbaritemap1", "enable false: bar_save");
        // The save button is disabled only once, and only the edit of a used version logs an
        // error. Refused deletes report through messages instead.
        assertEquals(1, Collections.frequency(log, "enable false: bar_save"));
        assertEquals(1, log.stream().filter(l -> l.startsWith("error: ")).count());
    }

    @Test
    void importedVersionGetsTheIdOfItsRuleVersion() {
        // A missing rule, or a rule type that does not cover the import type, cancels the row.
        // Otherwise the version name gets importprop=id and the id of the rule's version, for
        // example V2 maps to 2002.
        assertLog("bom/import.txt", "cancel: import: 请按要求填写“版本规则”。",
                "cancel: import: 版本规则“R2”的规则类型不包含本次导入的类型。",
                "import: {versionname={version=V2, importprop=id, id=2002}, bomversionrule={number=R1}, type=A}",
                "import: {versionname={version=V3, importprop=id, id=2003}, bomversionrule={number=R1, name=R1}, type=A}",
                "import: {versionname={version=V1, importprop=id, id=2011}, bomversionrule={name=规则二}, type=null}",
                "import: {versionname={version=V7}, bomversionrule={number=R1}}",
                "import: {versionname={id=2001, version=V9}, bomversionrule=R1}");
    }

    @Test
    void productionGroupsAndTheBomVersionLookup() {
        // The material grid is filled from material 10. The version lookup filters by type A, then
        // by the type list B, then by nothing.
        assertLog("bom/prodgroup.txt", "visible false: flexpanel_treebtn",
                "value materialnum = [10]", "value materialname = [螺钉]", "value unit = [个]", "value materialproperty = [10030]",
                "filter: type = 'A'", "row: id=300, number=M01-R1-bom-V1, name=V1", "filter: type in ('B')", "filter: none");
    }

    @Test
    void newBomVersionFollowsMaterialRuleAndType() {
        // In the expected numbers, material (or material group), rule number, type and version
        // name are joined with '-', for example M01-R1-bom-V2 and G01-R4-route-V1. Choosing a
        // group rule makes the material optional and enables the group field.
        assertLog("bom/version-new.txt", "value bomversionrule = 200", "value createorg = 100",
                "f7 versionname filter: ruleid = 200", "f7 bomversionrule filter: multype like '%A%'",
                "value versionname = 2002", "value name = V2", "value number = M01-R1-bom-V2",
                "value name = V3", "value number = M01-R1-bom-V3",
                "mustInput false: material", "enable false: materialgroup", "value bomversionrule = 203",
                "value versionname = 2031", "value name = V1", "value number = M01-R4-route-V1",
                "enable true: materialgroup", "enable false: material", "value number = G01-R4-route-V1",
                "mustInput true: material", "error: \u8be5\u7248\u672c\u89c4\u5219\u4e0b\u7684\u6240\u6709\u7248\u672c\u7269\u6599\uff1aM02\u4e0b\u90fd\u5df2\u5b58\u5728\u3002",
                "value versionname = null", "value name = ", "value number = null",
                "error: \u8bf7\u5148\u586b\u5199\u7248\u672c\u89c4\u5219\u3002", "cancel: f7 versionname",
                "op save: success", "close", "value name = V2", "value number = null");
    }

    @Test
    void bomVersionBuildsAVersionSavesAsStatusCAndCopiesWithoutChangeBill() {
        // The build action needs org, material and rule. A built version is saved with status C
        // and the locked fields. A copy clears both the change bill number and the version.
        assertLog("bom/version-new-ops.txt",
                "error: \u8bf7\u5148\u586b\u5199\u521b\u5efa\u7ec4\u7ec7\uff0c\u7269\u6599\u548c\u7248\u672c\u89c4\u5219\u3002",
                "success: \u81ea\u52a8\u751f\u6210\u7248\u672c\u6210\u529f\u3002", "value name = V2",
                "error: \u8be5\u7248\u672c\u89c4\u5219\u4e0b\u7684\u6240\u6709\u7248\u672c\u5728\u7ec4\u7ec7\uff1a\u603b\u90e8\u3001\u7269\u6599\uff1aM02\u4e0b\u90fd\u5df2\u5b58\u5728\u3002",
                "op save: success", "enable false: number", "enable false: createorg", "enable false: btnbuildversion",
                "row: number=M02-R1-bom-V3, name=V3, status=C, ecnbillno=ECN-01",
                "op copy: success", "value ecnbillno = null", "value versionname = null");
    }

    @Test
    void olderBomVersionFormNeedsOrgAndMaterialAndTakesTheFirstFreeVersion() {
        // Picking a rule before org and material is cancelled. The first free version, V2, is
        // taken, and once every version is used the build reports ALL_USED.
        assertLog("bom/version-old.txt", "enable true: btnbuildversion",
                "error: 请先填写创建组织和物料。", "cancel: f7 bomversionrule", "value name = V2", ALL_USED,
                "op buildversion: success", ALL_USED, "error: 请先填写创建组织，物料和版本规则。",
                "op save: success", "enable false: number", "enable false: createorg", "enable false: material",
                "enable false: bomversionrule", "enable false: btnbuildversion", "value ecnbillno = null");
    }

    @Test
    void bomVersionsAreCreatedWithFreeVersionsUntilNoneIsLeft() {
        // Formatted with the local default time zone, to match the effect date of a version
        // created during this run.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        List<String> log = assertLog("bom/autocreate.txt",
                "row: name=V2, type=A, status=C, enable=1, ctrlstrategy=5, effectdate=2026-01-01, invaliddate=2999-12-31, bomversionrule=200, createorg=100",
                "exception: KDBizException: 不存在可用版本号，不允许创建BOM版本！", "exception: KDBizException: 创建组织为空，不允许创建BOM版本！",
                "exception: KDBizException: 物料为空，不允许创建BOM版本！", "exception: KDBizException: 版本规则为空，不允许创建BOM版本！");
        // The V3 row must take today as its effect date and 2027-12-31 as its invalid date.
        assertTrue(log.stream().anyMatch(l -> l.startsWith("row: name=V3, type=A, status=C, enable=1, ctrlstrategy=5, effectdate=" + today)
                && l.contains("invaliddate=2027-12-31")));
        // Exactly two rows whose number starts with "Item-" are logged.
        assertEquals(2, log.stream().filter(l -> l.startsWith("row: number=Item-")).count());
    }

    @Test
    void configuredCodeListsItsFeaturesAndTracesOneDownstream() {
        List<String> log = assertLog("bom/configcode.txt", "value featurenumberid = [600]", "value featureid = [F01]",
                "value featurename = [颜色]", "value featurevalue = [red]", "value featurevaluename = [红色]",
                "skipNoField true", "close", "visible false: entryentity", "visible false: entryentity");
        // orElseThrow fails the test when the lookup tracker form was never shown.
        String shown = log.stream().filter(l -> l.startsWith("showForm: botp_lookuptracker status=ADDNEW show=Modal params={lookuptype=lookdown, linknodes="))
                .findFirst().orElseThrow();
        // Skips the 10 characters of "linknodes=" and drops the closing brace, then deserializes
        // the remaining Base64 text.
        Object nodes = SerializationUtils.deSerializeFromBase64(shown.substring(shown.indexOf("linknodes=") + 10, shown.length() - 1));
        // The deserialized map links one all-null source node to one target node holding ids 90001
        // and 600.
        assertEquals("[[null, null, null, null] -> [[90001, 600, 90001, 600]]]", nodes.toString());
    }

    @Test
    void logEntryNamesUserAppEntityAndOrgFallingBackToTheContextOrg() {
        // The regex strips a trailing ", time …)" down to ")", so the comparison does not depend
        // on when the entries were written.
        List<String> log = run("bom/logutils.txt").stream().map(l -> l.replaceAll(", time [^)]*\\)$", ")"))
                .collect(Collectors.toList());
        String tail = ", entity bd_bomversionrule_new, client web, ip 127.0.0.1)";
        // The first three entries carry the same app id. The third switches to org 101, and the
        // last has an empty app.
        assertEquals(List.of("result: 修改: 已修改 (user 1, org 100, app 1LOG0SX0KW+S" + tail,
                "result: 修改: 已修改 (user 1, org 100, app 1LOG0SX0KW+S" + tail,
                "result: 删除: 已删除 (user 1, org 101, app 1LOG0SX0KW+S" + tail,
                "result: 修改: 已修改 (user 1, org 101, app  " + tail), log);
    }
}
