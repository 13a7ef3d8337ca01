/*
 * Exercises the cost center jobs via assertLog scripts, adding direct log checks where a count or
 * a pattern is needed. The areas are the cost center form with its parent and source pickers, duty
 * and reference checks on save, import handling, and field map configs with their enable and
 * disable confirmations and duplicate refusal. Source maps are checked too: their change bills
 * hand dates over from the previous map, saves validate rows and dates, and deletes clear the app
 * cache per source entry.
 */
package kd.bos.orgview.costcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Scripts.assertLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Jobs CC1-CC32: cost centers, their save plug-ins, source maps and field maps. */
class CostCenterJobsTest {
    /**
     * Confirmation raised before a field map is enabled; both list and form show it.
     */
    private static final String ENABLE_CONFIRM = "confirm: 启用配置，配置单据业务执行时将自动填充成本中心字段，是否继续？ [callback enable]";
    /**
     * Confirmation raised before a field map is disabled.
     */
    private static final String DISABLE_CONFIRM = "confirm: 禁用配置，单据的成本中心字段将停止自动填充服务，是否继续？ [callback disable]";
    /**
     * Fields locked on a stored source map until a change is started.
     */
    private static final String MAP_FIELDS = "number,name,costcenter,sourcetype,effectdate,addrow,deleterow,entryentity";

    /**
     * The picker shows only accounting orgs 101 and 102, then runs unfiltered.
     */
    @Test
    void pickerIsLimitedToTheAccountingOrgAndItsSubordinates() {
        assertLog("costcenter/controller.txt", "filter: accountorg in (101,102)", "filter: none", "filter: none",
                "row: id=1003, number=CC03, name=二厂成本中心");
    }

    /**
     * Cancelling either confirmation leaves the map as it was. A searched business object is
     * carried into a new config as its businessbill.
     */
    @Test
    void fieldMapListConfirmsEnableAndHandsTheSearchedBusinessObjectToANewConfig() {
        assertLog("costcenter/fieldmap-list.txt", ENABLE_CONFIRM, "cancel: item tblenable", "op enable: success",
                DISABLE_CONFIRM, "cancel: item tbldisable", "row: number=F01, enable=1",
                "filter: businessbill.id in ('im_otheroutbill')",
                "showForm: bos_costcenterfieldmap status=ADDNEW show=MainNewTabPage params={businessbill=im_otheroutbill}",
                "value businessbill = im_otheroutbill");
    }

    /**
     * Picking with no business object gives a tip. A chosen field fills its name, key and base
     * data type, and a reply that is not JSON raises a business exception.
     */
    @Test
    void fieldPickerShowsTheBaseDataFieldTreeAndFillsThePickedField() {
        List<String> log = assertLog("costcenter/fieldmap-edit.txt", "tip: 业务对象为空，请先选择业务对象。",
                "value costcenterfieldname = [成本中心]", "value costcenterfield = [costcenter]",
                "value sourcefieldname = [部门]", "value sourcefield = [org]", "value sourcefieldtype = [bos_adminorg]",
                "value sourcefieldtype = [bos_costcenter]",
                "exception: KDBizException: 返回的数据解析失败：illegal input, offset 1, char n 参数：notjson");
        // Exactly three tree pickers are opened in this script: cost center field twice and source
        // field once.
        List<String> trees = log.stream().filter(l -> l.startsWith("showForm: cad_colstree_select")).collect(Collectors.toList());
        assertEquals(3, trees.size());
        // The first tree includes entry-level cost center fields and org but leaves creator out.
        assertTrue(trees.get(0).contains("caption=请选择成本中心字段 show=Modal params={p_jsontree={") && trees.get(0).contains(
                "\"id\":\"billentry.ecostcenter\"") && trees.get(0).contains("\"id\":\"org\"") && !trees.get(0).contains("creator"));
        // Sub-entry fields are nested under their entry as children, two levels deep.
        assertTrue(trees.get(0).contains("{\"children\":[{\"id\":\"billentry.subentry.scostcenter\"")
                && trees.get(0).contains("{\"children\":[{\"id\":\"billentry2.subentry2.s2costcenter\""), trees.get(0));
        // The second cost center tree omits the field already used and returns to its own
        // callback.
        assertTrue(!trees.get(1).contains("billentry.ecostcenter") && trees.get(1).endsWith("callback=costCenterFieldNameCol"));
        assertTrue(trees.get(2).contains("caption=请选择取值字段") && trees.get(2).contains("billentry.ecostcenter"));
        // The malformed reply must be the last thing logged.
        assertTrue(log.get(log.size() - 1).startsWith("exception: KDBizException: 返回的数据解析失败："));
    }

    /**
     * A source field of the wrong type clears the name, key, type and cost center field. Enabling
     * flips enable to 1 and disabling back to 0. A second config for the same business object
     * names F01 in its refusal.
     */
    @Test
    void fieldMapClearsWrongFieldsConfirmsEnableAndRefusesADuplicateConfig() {
        assertLog("costcenter/fieldmap-save.txt", "value sourcefield = [org]", "value sourcefieldname = [null]",
                "value sourcefield = [null]", "value sourcefieldtype = [null]", "value costcenterfield = [null]",
                "op save: success", ENABLE_CONFIRM, "cancel: item bar_enable", "op enable: success", "row: number=F01, enable=1",
                DISABLE_CONFIRM, "op disable: success", "row: number=F01, enable=0",
                "value costcenterfield = []", "tip: 保存失败。当前业务对象与取值配置单【F01/出库取值】重复。", "cancel: save",
                "op save: success");
    }

    /**
     * The parent F7 excludes CC01 itself and every longnumber under "CC!CC01!". Sources need a
     * type first, and picking three data rows spreads them over three rows of type 11.
     */
    @Test
    void parentPickerExcludesTheSubtreeAndSourcePicksSpreadOverRows() {
        assertLog("costcenter/form-pickers.txt",
                "f7 parent filter: longnumber != 'CC!CC01' and longnumber not like 'CC!CC01!%'", "f7 parent rows: 100000, 1003, 1004",
                "tip: 请先选择来源类型", "cancel: f7 data", "value sourcetypeobj = [bos_adminorg, bos_adminorg]",
                "f7 data rows: 201, 202, 203", "value sourcetype = [11, 11, 11]", "value data = [201, 202, 203]",
                "tip: 请选中要添加来源数据的行", "cancel: f7 data");
    }

    /**
     * Links are loaded from the link table into the entry. The parent is required until the node
     * is found to be the root, which is then locked with id 100000.
     */
    @Test
    void formLoadsSourcesFromTheLinkTableAndLocksTheRootParent() {
        assertLog("costcenter/form-bind.txt", "mustInput true: accountorg", "enable true: parent", "mustInput true: parent",
                "value entryid = [5001]", "value sourcetype = [11]", "value sourcetypeobj = [bos_adminorg]", "value data = [201]",
                "enable false: parent", "mustInput false: parent",
                "enable false: parent", "mustInput false: parent", "value id = 100000");
    }

    /**
     * Save checks the map's cost center, records a duty change in the cache and refuses a type
     * change once cost objects exist. It also rejects source data held by another center. A
     * passing save rewrites links 203 and 202 and creates a map valid from 2000-01-01 to
     * 2999-12-31.
     */
    @Test
    void saveChecksDutyAndSourcesThenRewritesLinksAndCreatesTheMap() {
        assertLog("costcenter/form-save.txt", "tip: 联查映射配置的成本中心不能为空。",
                "value cache.changeFiled = true", "value cache.orgdutychange = null", "value cache.orgdutychange = true",
                "tip: 保存失败，成本中心已存在成本核算对象，不允许修改成本中心类型。", "cancel: save",
                "showForm: null bill=bos_costcentersourcemap status=ADDNEW show=MainNewTabPage params={costCenterMapIds=[8001, 8002]}",
                "tip: 当前成本中心未关联有成本中心映射配置。",
                "tip: 保存失败。业务信息中第2行行政组织所选的来源数据已经被成本中心（一厂成本中心） 引用，请重新选择。", "cancel: save",
                "op save: success", "row: costcenter=1003, sourcetype=11, data=203", "row: costcenter=1003, sourcetype=11, data=202",
                "row: number=CC03, costcenter=1003, effectdate=2000-01-01, expdate=2999-12-31 23:59:59, "
                        + "entryentity.sourcetype=bos_adminorg, entryentity.sourcedata=203", "value data = [301]");
    }

    /**
     * Once name versions are on, a cost center that has business is refused on save.
     */
    @Test
    void referencedCostCenterMayNotBeEditedWhenNameVersionsAreOn() {
        assertLog("costcenter/form-reference.txt", "op save: success", "tip: 保存失败。有业务发生的成本中心不允许修改。",
                "cancel: save", "op save: success");
    }

    /**
     * Imported rows receive source type 11. A root-less row without a parent fails, and data
     * already held by CC01 fails both before and after the successful import.
     */
    @Test
    void importedRowsGetTheirSourceTypeAndAreChecked() {
        // Refusal for source data already linked to CC01, expected twice.
        String used = "op save: failed: 所选的来源数据已经被成本中心（CC01） 引用，请重新选择。";
        assertLog("costcenter/form-import.txt", "import: {number=CC03, addtype=execl}", used,
                "op save: failed: 非根节点数据，上级为必录项。", "op save: success", "value sourcetype = [11]",
                "row: costcenter=1003, sourcetype=11, data=202", "row: costcenter=1003, entryentity.sourcedata=202", used);
    }

    /**
     * A new map presets the center and date and excludes centers already mapped. A stored map
     * shows only the change button and locks its fields. Source names follow the picked data, and
     * imported work centres are narrowed to the manufacturing org.
     */
    @Test
    void sourceMapFormPresetsLocksFillsNamesAndNarrowsImportedWorkCentres() {
        assertLog("costcenter/map-form.txt", "value costcenter = 1003", "value effectdate = 2000-01-01",
                "f7 costcenter filter: id not in (1001,1002,1004)",
                "visible false: bar_save,bar_delete", "visible true: bar_change", "enable false: " + MAP_FIELDS,
                "visible true: bar_save,bar_delete", "value sourcedataname = [一号线, 一号线]", "value manuorg = [101, 103]",
                "value sourcedata = [301, null]", "value sourcedataname = [一号线, null]", "value sourcedataname = [一号线, 喷涂部]",
                "value sourcedataname = [一号线, null]",
                "import sourcedata: [302]", "import sourcedata: [301]", "import sourcedata: [301, 302]");
    }

    /**
     * Duplicate rows 1 and 2, a taken source and a missing date are reported. A passing save
     * removes the cache entry for source 301. A change dated before M02 or inside a period with
     * business is refused.
     */
    @Test
    void sourceMapSaveValidatesRowsAndDatesAndDropsHalfFilledRows() {
        assertLog("costcenter/map-save.txt", "op save: failed: 保存失败。明细信息中第 1，2 行数据重复，请重新选择。",
                "op save: failed: 保存失败。明细信息中第2行行政组织所选的来源数据已经被成本中心（一厂成本中心） 引用，请重新选择。",
                "op save: failed: 保存失败。明细信息中第2行行政组织所选的来源数据已经被成本中心（一厂成本中心） 引用，请重新选择。; "
                        + "保存失败，请填写生效日期。",
                "appcache macc remove: costcenter:301@mpdm_workcentre", "op save: success",
                "row: entryentity.sourcetype=mpdm_workcentre, entryentity.sourcedata=301",
                "op save: failed: 保存失败，当前变更单据的生效日期小于上一张单【M02】的生效日期，请调整生效日期。",
                "op save: failed: 保存失败。明细信息中第1行工作中心所选的来源数据已经被成本中心（三厂成本中心） 引用，请重新选择。; "
                        + "保存失败，变更单据的成本中心在当前生效时间段已经发生业务，请调整生效日期。");
    }

    @Test
    void changeBillTakesOverFromThePreviousMapAndDropsThePendingOne() {
        // Today's date in yyyy-MM-dd is expected both as the new effect date and as the previous
        // map's expiry.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        List<String> log = assertLog("costcenter/map-change.txt", "op change: success", "enable false: number,name,costcenter",
                "value number = M01-3", "value changer = 1", "value effectdate = " + today,
                "appcache macc remove: costcenter:201@bos_adminorg", "op save: success",
                "row: number=M01, effectdate=2000-01-01, expdate=" + today + ", changer=0, longnumber=, parent=0",
                "row: number=M01-3, effectdate=" + today + ", expdate=2999-12-31 23:59:59, changer=1, longnumber=CC!CC01, parent=100000");
        // The pending change M01-2 is dropped once M01-3 takes over.
        assertTrue(log.stream().noneMatch(l -> l.startsWith("row: number=M01-2")));
    }

    /**
     * A map whose center has business cannot be deleted; other deletes remove one cache entry per
     * source and refresh the list.
     */
    @Test
    void sourceMapDeleteIsRefusedAfterBusinessElseClearsTheCache() {
        List<String> log = assertLog("costcenter/map-delete.txt", "op new_delete: failed: 单据对应的成本中心已发生业务，不允许删除。",
                "appcache macc remove: costcenter:301@mpdm_workcentre", "appcache macc remove: costcenter:302@mpdm_workcentre",
                "op new_delete: success", "success: 删除成功", "op refresh: success", "row: number=M01", "row: number=M02");
        // M03 is the deleted map, so it must not be listed after the refresh.
        assertTrue(log.stream().noneMatch(l -> l.equals("row: number=M03")));
    }
}
