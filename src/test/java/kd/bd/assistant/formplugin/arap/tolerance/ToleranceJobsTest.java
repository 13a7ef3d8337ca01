/*
 * Each test runs one tolerance script through assertLog with the log lines expected from it.
 * Together they cover tolerance type combos and saving, the scheme form's rule grid, dimension
 * pickers, entry operations and the save validator. The tests share only the caption constant, and
 * each uses its own script file.
 */
package kd.bd.assistant.formplugin.arap.tolerance;

import static standin.Scripts.assertLog;

import org.junit.jupiter.api.Test;

/** Jobs TOL1-TOL20: tolerance types, tolerance schemes and the rules validator of a scheme's save. */
class ToleranceJobsTest {
    /**
     * Caption expected on the first dimension column when it holds the organization dimension.
     */
    private static final String ORG_CAPTION = "caption s_dimension1 = 容差维度-组织";

    @Test
    void itemCombosOfferTheDecimalFieldsAndTheChosenCaptionIsKept() {
        // Both combos start empty and are later filled with key:caption pairs, with an entry field
        // prefixed by its entry; the last line expects controlitem to be reset to null after its
        // combo is refilled.
        assertLog("tolerance/type-items.txt", "comboItems controlitem = []", "comboItems contrastitem = []",
                "comboItems controlitem = [amount:金额, qty:数量, e_amount:明细.应付金额]", "value controlitemname = 数量",
                "comboItems contrastitem = [applyamount:申请金额]", "value contrastitemname = 申请金额",
                "value controlitemname = 明细.应付金额", "comboItems controlitem = [applyamount:申请金额]", "value controlitem = null");
    }

    @Test
    void typeSaveChecksFieldTypesAndDuplicatesThenClosesAndUsedTypesAreLocked() {
        // Duplicate-combination refusal, expected twice, each time followed by a cancelled save.
        String duplicate = "error: 保存失败。存在相同的管控方、管控项、对比方、对比项的组合，请检查。";
        // A field-type mismatch cancels the first save, and two duplicates are refused before a
        // save succeeds; saved type T09 then reopens with its identifying fields disabled, and it
        // still saves.
        assertLog("tolerance/type-save.txt", "error: 保存失败。管控项与对比项的字段类型不一致，请修改。", "cancel: save",
                duplicate, "cancel: save", duplicate, "cancel: save", "op save: success", "close",
                "row: number=T09, controller=ap_payapply, controlitem=applyamount, contraster=ap_finapbill, contrastitem=amount",
                "enable false: number,name,controller,contraster,controlitem,contrastitem",
                "comboItems contrastitem = [applyamount:申请金额]", "comboItems controlitem = [amount:金额, qty:数量, e_amount:明细.应付金额]",
                "op save: success", "close");
    }

    @Test
    void focusedRuleShowsItsDimensionsAndNewSchemeHidesTheTextColumns() {
        // A new scheme shows the editable limit column and one org dimension; the focused rule
        // then shows org names, and afterwards all ten dimension columns are hidden with the limit
        // text 不控制.
        assertLog("tolerance/scheme-bind.txt", "visible false: s_limittolerancetext", "visible true: s_limittolerance",
                ORG_CAPTION, "visible true: s_dimension1", "visible false: s_dimension2", "updateView: subentry",
                "value s_dimension1 = [Org A,Org B]", "visible true: s_limittolerancetext", "visible false: s_limittolerance",
                "visible false: s_dimension1,s_dimension2,s_dimension3,s_dimension4,s_dimension5,s_dimension6,s_dimension7,"
                        + "s_dimension8,s_dimension9,s_dimension10",
                "value s_limittolerancetext = [不控制]", "visible false: s_limittolerancetext", "visible false: s_uptolerancetext");
    }

    @Test
    void ruleTypeF7AndSideChangesThatAskBeforeClearingTheRules() {
        // The rule type F7 allows only enabled types of the chosen controller and contraster,
        // excluding ids 51 and 52 and leaving 54; changing either side first asks for confirmation
        // through clearToleranceEntry.
        assertLog("tolerance/scheme-header.txt",
                "f7 e_tolerancetypeid filter: controller = 'ap_finapbill' and contraster = 'ap_payapply' and enable = true "
                        + "and id not in (51,52)",
                "f7 e_tolerancetypeid rows: 54",
                "confirm: 删除、切换管控方会清空所有容差规则，是否继续？ [callback clearToleranceEntry]", "updateView: controller",
                "value controller = ap_finapbill", "confirm: 删除、切换对比方会清空所有容差规则，是否继续？ [callback clearToleranceEntry]",
                "value e_tolerancetypeid = []");
    }

    @Test
    void ruleFieldsMapDimensionsAndSetBounds() {
        // Mapping material to column 1 and org to column 2 stores each field and its _pk twin as
        // JSON in e_dimensionmap. A quantity control item rejects numerical tolerance, and both up
        // types stay percent.
        assertLog("tolerance/scheme-rules.txt", "caption s_dimension1 = 容差维度-物料", "caption s_dimension2 = 容差维度-组织",
                "visible true: s_dimension2", "visible false: s_dimension3",
                "value e_dimensionmap = [{\"s_dimension1\":\"bd_material\",\"s_dimension1_pk\":\"bd_material_pk\","
                        + "\"s_dimension2_pk\":\"bos_org_pk\",\"s_dimension2\":\"bos_org\"}, ]",
                "value s_dimension2 = [Org A,Org B]", "value s_dimension2_pk = [301,302]", "value s_dimension1_pk = [null]",
                "value s_dimension2_pk = [null]", "value e_dimensionmap = [null, ]", "value s_dimension1 = []",
                "value s_limittolerance = [0]", "value s_limittolerancetext = [不控制]",
                "value e_ispreinsert = [true, false]", "value e_limittolerancetype = [percent, notctrl]",
                "value e_uptolerancetype = [percent, percent]", "error: 管控项为数量类型时，容差控制方式不支持数值。",
                "value e_uptolerancetype = [percent, percent]", "value e_ispreinsert = [false, false]");
    }

    @Test
    void dimensionColumnOpensItsPickerAndKeepsThePickedMasters() {
        // The org column opens a modal F7 with 301 and 302 preselected; the material F7 returns
        // 402, yet the column keeps row 401 and its name.
        assertLog("tolerance/scheme-pick.txt",
                "showForm: bos_listf7 bill=bos_org filter=fisaccounting = true selected=[301, 302] status=ADDNEW show=Modal "
                        + "callback=s_dimension1",
                "showForm: bos_listf7 bill=bd_material filter=id = masterid and status = 'C' and enable = true status=ADDNEW "
                        + "show=Modal callback=s_dimension1",
                "row: id=401, number=M1, name=Mat 1", "returnData: [402]", "value s_dimension1 = [Mat 1]", "value s_dimension1_pk = [401]");
    }

    @Test
    void entryOperationsAreCheckedAndRowsFollowTheFocusedRule() {
        // New rows are refused until both sides are chosen, and child rows are refused until a
        // rule row is focused. A duplicate side pair cancels the save, and deleting a row leaves
        // rule types 52 and null.
        assertLog("tolerance/scheme-ops.txt", "error: 请先选择管控方与对比方。", "cancel: newentry", "error: 请先选择容差规则分录。",
                "cancel: newentry4son", "op newentry: success", "visible true: s_limittolerancetext", "op newentry4son: success",
                "error: 保存失败。存在相同管控方、对比方的组合，请检查。", "cancel: save", "op newentry: success",
                "value e_limittolerancetype = [numerical, notctrl, notctrl]", "visible false: s_dimension1,s_dimension2,s_dimension3,"
                        + "s_dimension4,s_dimension5,s_dimension6,s_dimension7,s_dimension8,s_dimension9,s_dimension10",
                "op deleteentry: success", "value e_tolerancetypeid = [52, null]", "skipNoField true", "close");
    }

    @Test
    void rulesValidatorRefusesSchemesWithoutRulesOrRanges() {
        // Each empty tolerance range is reported by its 1-based row number, several messages are
        // joined with "; ", and a scheme with no rules is refused.
        assertLog("tolerance/scheme-validate.txt", "op save: failed: 容差规则第1行的容差范围不允许为空。",
                "op save: failed: 容差规则不能为空。", "op save: failed: 容差规则不能为空。",
                "op save: failed: 容差规则第1行的容差范围不允许为空。; 容差规则第2行的容差范围不允许为空。",
                "op deleteentry: success", "op save: failed: 容差规则第1行的容差范围不允许为空。", "op newentry4son: success",
                "op save: success");
    }
}
