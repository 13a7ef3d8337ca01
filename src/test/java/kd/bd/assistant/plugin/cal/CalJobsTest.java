/*
 * Checks the material costing jobs by replaying recorded UI scripts through assertLog and matching
 * the log lines each one must produce. The checks cover several areas: permission and create-org
 * gating before the batch update dialog opens, the value editor that swaps with the chosen field's
 * type, and the per-row outcome of a batch save. The rest cover F7 filters, the material copy of
 * masterid, category copy marking, and how the business-info form carries its create org from the
 * UI cache into the saved option.
 */
package kd.bd.assistant.plugin.cal;

import static standin.Scripts.assertLog;

import org.junit.jupiter.api.Test;

/** Jobs CAL1-CAL12: the material costing data list, its batch update dialog, categories and business info. */
class CalJobsTest {
    /**
     * Every switch of the batch-update field is expected to hide the text editor before the editor
     * for the new type is shown, so this line precedes each "visible true" line below, including
     * the final unsupported-type tip.
     */
    private static final String HIDE = "visible false: updatevaluetext";

    /**
     * Rows M01 and M02 fail on modify permission and are listed in one operation-result dialog
     * joined by CRLF; M03 is refused by a tip because its create org differs. Only ids 1001 and
     * 1002 reach the batch dialog, together with their id-to-number map.
     */
    @Test
    void batchUpdateOpensOnlyForRowsOfTheCreateOrgTheUserMayModify() {
        assertLog("cal/batch-open.txt",
                "tip: M03：该基础数据的创建组织与当前业务组织不一致，不允许批量修改。",
                "showForm: bos_operationresult status=ADDNEW show=Modal params={errorMsg=M01：该用户在当前业务组织下没有修改权限。\r\n"
                        + "M02：该用户在当前业务组织下没有修改权限。\r\n}",
                "showForm: bd_calbatchupdfield status=ADDNEW caption=批量修改 show=Modal params={entityNumber=bd_materialcalinfo, "
                        + "dataIds=[1001, 1002], idNumberMap={1001=M01, 1002=M02}}");
    }

    /**
     * Each field type gets its own editor: multi-combo and combo carry their items, F7 gets a name
     * display plus the item class type bos_org, and qty sets measureunit 11. Any other type ends
     * in the unsupported-type tip.
     */
    @Test
    void valueEditorFollowsTheTypeOfTheChosenField() {
        assertLog("cal/batch-fields.txt",
                HIDE, "visible true: updatevaluemulcombo", "comboItems updatevaluemulcombo = [A:存货, B:费用]",
                HIDE, "visible true: updatevaluecombo", "comboItems updatevaluecombo = [1:移动平均, 2:月加权平均]",
                HIDE, "visible true: updatevaluef7", "updateControlMetadata: updatevaluef7 {item={dsp=name}}",
                "value itemclasstypefield = bos_org",
                HIDE, "visible true: updatevaluecheckbox",
                HIDE, "visible true: updatevalueqty", "value measureunit = 11",
                HIDE, "visible true: updatevaluetext",
                HIDE, "tip: 不支持的字段类型。");
    }

    /**
     * Five rows are selected and two succeed: M02 and M04 end with valuation 2 and modifier 1. M06
     * is locked for editing and M01 and M03 have balances, so they keep valuation 1 and modifier
     * 0, and M05 is left untouched.
     */
    @Test
    void batchUpdateSavesOnlyRowsNotLockedAndWithoutBalance() {
        assertLog("cal/batch-update.txt",
                "tip: 请选择批改字段", "tip: 非出厂预置的标准产品字段，不允许批量修改。",
                "[bos_list] showForm: bos_operationresult status=ADDNEW show=Modal params={title=共5张单据，修改成功2张，失败3张。, "
                        + "errorMsg=M06：该基础数据正在编辑中，请稍后再试或联系系统管理员。\r\nM01：物料有期初数据或者当期已发生业务，不允许修改\r\n"
                        + "M03：物料有期初数据或者当期已发生业务，不允许修改\r\n}",
                "close",
                "[bos_list] success: 操作成功，共修改2张单据。", "close",
                "row: number=M01, valuation=1, modifier=0", "row: number=M02, valuation=2, modifier=1",
                "row: number=M03, valuation=1, modifier=0", "row: number=M04, valuation=2, modifier=1",
                "row: number=M05, valuation=1, modifier=0", "row: number=M06, valuation=1, modifier=0");
    }

    /**
     * A field tied to an org function passes orgFuncId 10 as a parameter. An assistant-data field
     * adds its group 7 and a subquery restricting ids to use org 100; only row 21 is listed.
     */
    @Test
    void valueF7ListsEnabledDataOfTheFieldsOrgFunctionOrAssistantGroup() {
        assertLog("cal/batch-f7.txt",
                "f7 updatevaluef7 filter: enable = '1'", "f7 updatevaluef7 params: {orgFuncId=10}",
                "f7 updatevaluef7 filter: enable = '1' and group = 7 and id in (SELECT fdataid FROM t_bos_assistantdata_detail_U "
                        + "WHERE fuseorgid = 100)",
                "f7 updatevaluef7 rows: 21");
    }

    /**
     * Picking masterid copies it into material (2), clears the changed flag, then follows it back
     * to 1; the masterid F7 admits only status 'C' rows.
     */
    @Test
    void materialFollowsMasterIdAndItsF7ListsAuditedMaterials() {
        assertLog("cal/calinfo.txt", "value material = 2", "value $changed = false", "value material = 1",
                "f7 masterid filter: status = 'C'", "f7 masterid rows: 1, 2");
    }

    /**
     * Name and remark are disabled without permission and enabled with it; a copy appends "+copy"
     * to both number and name.
     */
    @Test
    void categoryCopyIsMarkedAndNameLockedWithoutPermission() {
        assertLog("cal/category.txt", "enable false: name,remark", "enable true: name,remark",
                "value number = C01+copy", "value name = 原材料+copy");
    }

    /**
     * Opening from a material takes its masterid, use org and create org 100 and locks the listed
     * fields. Saving then moves useorg to 101, and both the cached createOrg and the returned
     * option follow it.
     */
    @Test
    void businessInfoOpenedFromMaterialTakesItsValuesAndSavesInItsCreateOrg() {
        assertLog("cal/bizinfo-material.txt",
                "controlMetas: [{id=fs_materialinfo, vi=0}, {id=materialinfo, vi=0}, {id=titleapanel, vi=0}, {id=createorg, vi=0}, "
                        + "{bc=#FFFFFF, id=conentpanel}]",
                "enable false: showcreateorg",
                "enable false: id,masterid,createorg,useorg,showcreateorg,ctrlstrategy,purchaseunit,creator,createtime",
                "value masterid = 1", "value useorg = 100", "value createorg = 100", "value showcreateorg = 100",
                "value ctrlstrategy = 7", "value purchaseunit = 11", "value creator = null", "value createtime = null",
                "value cache.createOrg = 100",
                "op save: success", "value useorg = 101", "value cache.createOrg = 101", "value $option = {useOrgID=101}");
    }

    /**
     * A stored record hides showcreateorg yet still fills it with 101 without marking the form
     * changed; after save, createOrg 101 is handed back in the option before the form closes.
     */
    @Test
    void storedBusinessInfoShowsItsCreateOrgAndHandsItToTheConversionResult() {
        assertLog("cal/bizinfo-edit.txt", "visible false: showcreateorg", "value showcreateorg = 101", "value $changed = false",
                "op save: success", "value $option = {createOrg=101}", "close", "value cache.createOrg = 101");
    }
}
