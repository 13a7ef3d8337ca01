/*
 * Drives the expense item jobs through assertLog scripts and verifies the rows written, the forms
 * opened and the app log entries. It covers the icon picker and bill-type settings, child
 * numbering from the parent, and list trees that keep ancestors of matches. It also covers the
 * department and cost-center relation editors, viewers and copy dialog. Where a test needs one
 * part of the log, it slices the returned list by the positions of marker lines and checks the
 * rows inside each slice.
 */
package kd.bd.assistant.plugin.er.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Scripts.assertLog;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs ER27-ER68: expense items, their bill types, icons, and their links to cost centers and departments. */
class ExpenseItemJobsTest {
    /**
     * The save toast shared by the settings, center and department editors.
     */
    private static final String SAVED = "success: 保存成功";

    /**
     * Matches by prefix only, because the expected app log text stops at the org and the rest of
     * the line is not checked; on failure the whole log is shown.
     */
    private static void assertAppLog(List<String> log, String prefix) {
        assertTrue(log.stream().anyMatch(l -> l.startsWith(prefix)), "no line starting " + prefix + " in " + log);
    }

    /**
     * The picker lists the icons in the current colour, then recolours all of them when a colour
     * is chosen. Confirming with nothing clicked raises an error. The clicked icon with its colour
     * is returned and written into expenseitemicon.
     */
    @Test
    void iconPickerListsRecoloursAndReturnsTheClickedIcon() {
        assertLog("expitem/pic.txt",
                "showForm: er_expenseitempic status=ADDNEW caption=费用项目图标 show=Modal callback=er_expenseitempic",
                "value iconfield = [http://127.0.0.1/ierp/icons/pc/plane.png,#6286F5, /images/car.png,#6286F5]",
                "value iconfield = [http://127.0.0.1/ierp/icons/pc/plane.png,#2EC6C8, /images/car.png,#2EC6C8]",
                "value color = #2EC6C8", "error: 请选择图标！",
                "returnData: /images/car.png,#2EC6C8", "close",
                "value expenseitemicon = /images/car.png,#2EC6C8",
                "close", "value expenseitemicon = /images/car.png,#2EC6C8",
                "returnData: http://127.0.0.1/ierp/icons/pc/plane.png,#F4984E",
                "returnData: http://127.0.0.1/ierp/icons/pc/plane.png,#6286F5");
    }

    /**
     * For items 10 and 11 the linked bill type 1 is ticked and 2 is not; the save writes one row
     * per item and bill type pair and stamps modifier 1 on both items. The related-bill list opens
     * unfiltered first and later with useorg 100.
     */
    @Test
    void settingsTickTheLinkedBillTypesAndSaveTheTickedOnes() {
        List<String> log = assertLog("expitem/setting.txt",
                "showForm: er_expenseitem_setting status=EDIT show=MainNewTabPage params={formId=er_expenseitem_setting, id=[10, 11]} callback=er_expenseitem_setting",
                "text expenseitemlabel = E01,差旅费; E01.01,机票; ",
                "value billtype = [1, 2]", "value bizappid = [7, 7]", "value setrelate = [true, false]",
                "value setrelate = [true, false]", SAVED,
                "row: expenseitem=10, billtype=1", "row: expenseitem=10, billtype=2",
                "row: expenseitem=11, billtype=1", "row: expenseitem=11, billtype=2",
                "row: id=10, modifier=1", "row: id=11, modifier=1",
                "showForm: bos_list bill=er_billtype status=ADDNEW caption=设置费用可关联单据 show=MainNewTabPage target=_submaintab_ callback=er_billtype",
                "filter: none", "row: id=3, number=B03, name=停用单", "close", "value setrelate = [true, true]", "close",
                "filter: useorg.id in ('100')");
        // The settings save must leave a relation-save entry for user 1 in org 100.
        assertAppLog(log, "applog: 保存: 费用项目关联单据 (user 1, org 100");
    }

    /**
     * A new child takes its parent's number plus a dot (E01. then E01.01.). A number whose prefix
     * has no parent raises an error, while E01.01.05 resolves parent 11. Clearing the number drops
     * the parent and raises the empty-code error.
     */
    @Test
    void newChildIsNumberedAfterItsParentAndTheNumberFindsTheParent() {
        assertLog("expitem/edit.txt",
                "enable false: billtypeentry", "value number = E01.", "value parent = 10", "value ctrlstrategy = 5",
                "value setrelate = [true, false]",
                "showForm: bos_list bill=er_billtype status=ADDNEW caption=费用单据类型 show=MainNewTabPage target=_submaintab_ callback=er_billtype",
                "value number = E01.01.", "value setrelate = [true, false]",
                "value parent = 11", "value ctrlstrategy = 5",
                "error: 父节点不存在, 请重新设置", "value number = E01.01.05", "value parent = 11",
                "value parent = null", "error: 编码不能为空", "error: 编码不能为空", "value number = E02.",
                "op save: success", "value level = 2", "row: billtype=1", "row: billtype=2");
    }

    /**
     * An item saved with a blank icon receives the default mobile icon; a root gets level 1 and
     * its child level 2.
     */
    @Test
    void saveGivesABlankIconTheDefaultAndSetsTheLevel() {
        assertLog("expitem/save.txt", "op save: success",
                "value expenseitemicon = /icons/mobile/shortcut_entrance/icon_more_80_80.png,#fffff", "value level = 1",
                "op save: success", "value level = 2");
    }

    /**
     * Search keeps the matching rows 11 and 21 and also keeps their parents 10 and 20 so the tree
     * still connects.
     */
    @Test
    void filteredListKeepsTheMatchesWithTheirAncestorsInTheTree() {
        assertLog("expitem/list.txt", "children 0: 10 差旅费, 20 招待费",
                "row: id=11, number=E01.01, name=机票", "row: id=21, number=E02.01, name=宴请", "children 10: 11 机票");
    }

    /**
     * The first tree lists all three roots. A use org narrows it, and use org 200 leaves only 10
     * (差旅费); clearing the org removes the filter.
     */
    @Test
    void useOrgTreeHoldsTheItemsTheOrgMayUse() {
        assertLog("expitem/filtertree.txt", "visible false: flexpanel_treebtn",
                "children 0: 10 差旅费, 30 办公费, 20 招待费", "children 10: 11 机票", "children 20: 21 宴请",
                "children 0: 10 差旅费, 20 招待费", "filter: useorg.id in (200)", "children 0: 10 差旅费", "filter: none");
    }

    /**
     * The department button needs a selection and refuses items created by another org. After the
     * merge confirmation is accepted, each relation form opens in a new tab with the same item ids
     * and org.
     */
    @Test
    void listButtonsNeedOwnItemsAndOpenTheRelationForms() {
        // Both %s are filled by String.format: the form id and an optional suffix, so passing ",
        // reldeptnew=true" ends the map with "org=100, reldeptnew=true".
        String params = "params={formId=%s, id=[10, 11], expitems=[10, 11], org=100%s}";
        assertLog("expitem/listops.txt", "filter: useorg.id in ('100') and level = 1 and enable = true",
                "row: id=10, number=E01, name=差旅费", "row: id=20, number=E02, name=招待费", "row: id=30, number=E03, name=办公费",
                "tip: 请选择数据。", "cancel: item bar_reldept", "tip: 不能修改非本组织创建的数据", "cancel: item bar_reldept",
                "op multimodify: success", "tip: 执行完成", "value $option = {createorg=100}",
                "confirm: 此按钮适用于对关联部门完全相同的费用项目批量操作。如果勾选的费用项目关联部门不同，系统会自动将关联部门范围合并，与费用项目重新关联，并基于重新关联的部门数据进行增加或移除。请确认是否继续？ [callback reldept]",
                "cancel: reldept", "cancel: reldept",
                "showForm: bd_expitemreldeptedit status=ADDNEW show=MainNewTabPage " + String.format(params, "bd_expitemreldeptedit", ""),
                "showForm: bd_expitemreldeptview status=ADDNEW show=MainNewTabPage " + String.format(params, "bd_expitemreldeptview", ""),
                "showForm: bd_expitemreldeptedit status=ADDNEW show=MainNewTabPage "
                        + String.format(params, "bd_expitemreldeptedit", ", reldeptnew=true"),
                "showForm: bd_expitemrelcenteredit status=ADDNEW show=MainNewTabPage " + String.format(params, "bd_expitemrelcenteredit", ""),
                "showForm: bd_expitemrelcenterview status=ADDNEW show=MainNewTabPage " + String.format(params, "bd_expitemrelcenterview", ""));
    }

    /**
     * Saving center links 61 and 62 for item 10 also writes them for its sub-items 11 and 12,
     * giving six rows, before the view refreshes and closes.
     */
    @Test
    void centerEditorListsTheLinkedCentersAndSavesThemForTheSubItemsToo() {
        List<String> log = assertLog("expitem/centeredit.txt",
                "tree tree_allcenter add: 60 总部", "tree tree_allcenter add: 61 销售", "tree tree_allcenter add: 62 研发",
                "tree tree_allcenter check: 61", "value expitems = [10]", "value centerid = [61]",
                "value centerid = [61, 62]", "value centernumber = [C1, C2]", "value centername = [销售, 研发]", SAVED,
                "row: expenseitem=10, relcenter=61", "row: expenseitem=10, relcenter=62",
                "row: expenseitem=11, relcenter=61", "row: expenseitem=11, relcenter=62",
                "row: expenseitem=12, relcenter=61", "row: expenseitem=12, relcenter=62", "updateView", "close");
        assertAppLog(log, "applog: 保存: 保存成功 (user 1, org 100");
    }

    /**
     * Clicking an item lists its centers, and clicking a center lists its items: item 10 shows
     * center 61 and center 62 shows item 10.
     */
    @Test
    void centerViewerShowsTheLinksOfTheClickedItemOrCenter() {
        assertLog("expitem/centerview.txt", "activeTab tabap: expitemview", "value expitem = [10, 11]",
                "value expcenter = [61]", "value center = [61, 62]", "value expcenter = [62]",
                "value relexpitem = [10]", "value relexpitem = [11]");
    }

    /**
     * Release asks for confirmation and needs selected rows; releasing by department and releasing
     * by item each keep only the links shown afterwards. Adding links opens F7s limited to the
     * chosen department's use org or to the listed orgs. Copying refuses a department with no
     * linked items.
     */
    @Test
    void departmentViewerShowsReleasesAndAddsLinks() {
        assertLog("expitem/deptview.txt", "value orgorg = [100, 110, 120, 130, 111]", "value expitem = [10, 11]",
                "value org = [110, 111]", "value admin = [2110, 2111]", "value relexpitem = []",
                "value relexpitem = [10]", "value org = []",
                "confirm: 即将解除费用项目与部门间关联关系 [callback releaseorg]", "tip: 未选中 费用项目 或 部门 分录行",
                "message: 解除成功", "row: expenseitem=10, relorg=110", "row: expenseitem=20, relorg=120",
                "confirm: 即将解除费用项目与部门间关联关系 [callback releaseexpitem]", "message: 解除成功",
                "row: expenseitem=10, relorg=110",
                "message: 请勾选 部门 后重试", "cancel: addrelexpitem",
                "showForm: bos_listf7 bill=er_expenseitemedit filter=id in (SELECT fdataid FROM t_er_expenseitemedit_U WHERE fuseorgid = 110) and enable = true status=ADDNEW show=Modal callback=expitemlist",
                "success: 添加关联成功", "value relexpitem = [10, 20]",
                "showForm: bos_listf7 bill=bos_adminorg filter=enable = true and id in (100,110,120,130,111) status=ADDNEW show=Modal callback=orglist",
                "success: 添加关联成功", "value org = [111, 120]", "value admin = [2111, 2120]",
                "tip: 选择的部门未关联费用项目，不能进行复制关联。",
                "showForm: bd_expitemcopyrelorg status=ADDNEW show=Modal params={sourceorg=110} callback=orgrelatecopy");
    }

    /**
     * The copy dialog checks its source and targets. The first copy merges links into the new
     * departments; the second replaces them. The departments added are then returned as an
     * org-to-admin map.
     */
    @Test
    void copyDialogCopiesTheSourceLinksAndReturnsTheDepartments() {
        String copied = "success: 复制成功";
        List<String> log = assertLog("expitem/copy.txt", "tip: 源关联组织获取失败", "tip: 未选中源关联组织",
                "value sourceorg = 110", "tip: 请添加要关联的部门",
                "showForm: bos_listf7 bill=bos_adminorg filter=enable = true status=ADDNEW show=Modal callback=addorgs",
                "value org = [120, 210]", "value admin = [2120, 2210]", copied, copied,
                "returnData: {210=2210, 120=2120}", "close", "value orgorg = [100, 110, 120, 130, 111, 210]");
        // The union slice runs from the first success toast to the second, so it holds the rows of
        // the merging copy only.
        List<String> union = log.subList(log.indexOf(copied), log.lastIndexOf(copied));
        // The cover slice starts at the second success toast and runs to the end of the log.
        List<String> cover = log.subList(log.lastIndexOf(copied), log.size());
        // A merging copy keeps item 20's existing link to 120 and adds item 10 to both 120 and
        // 210.
        assertTrue(union.containsAll(List.of("row: expenseitem=20, relorg=120", "row: expenseitem=10, relorg=120",
                "row: expenseitem=10, relorg=210")));
        // The covering copy replaces the target departments' links with the source's, so item 20's
        // link to 120 must not reappear.
        assertTrue(cover.containsAll(List.of("row: expenseitem=10, relorg=120", "row: expenseitem=10, relorg=210")));
        assertFalse(cover.contains("row: expenseitem=20, relorg=120"));
    }

    /**
     * The tree lists top orgs and then loads children on expand; a department already linked is
     * ticked. After editing, 110 is dropped and 111 and 120 are saved for items 10 and 11, with
     * modifier 1 stamped on both.
     */
    @Test
    void departmentEditorTicksListsAndSavesTheListedDepartments() {
        List<String> log = assertLog("expitem/deptedit.txt",
                "tree tree_allorg add: 100 总公司", "tree tree_allorg add: 200 分公司", "tree tree_allorg add: 110 财务部, 120 销售部",
                "tree tree_allorg check: 110", "tree tree_allorg expand: 100", "value expitems = [10]",
                "value orgid = [110, 111]", "value orgnumber = [O1.01, O1.01.01]", "value orgname = [财务部, 会计科]",
                "tree tree_allorg add: 111 会计科", "tree tree_allorg check: 111", "close",
                "tree tree_allorg add: 111 会计科", "tree tree_allorg check: ", "value orgid = [110]",
                "value orgid = [110, 111, 120]", "value orgnumber = [O1.01, O1.01.01, O1.02]",
                "value orgname = [财务部, 会计科, 销售部]", SAVED,
                "row: expenseitem=10, relorg=111", "row: expenseitem=20, relorg=120", "row: expenseitem=10, relorg=120",
                "row: expenseitem=11, relorg=120", "row: expenseitem=11, relorg=111",
                "row: id=10, modifier=1", "row: id=11, modifier=1", "value orgid = []", "updateView", "close");
        // The covering save removes the link from item 10 to department 110.
        assertFalse(log.contains("row: expenseitem=10, relorg=110"));
        assertAppLog(log, "applog: 保存: 费用项目关联部门覆盖 (user 1, org 100");
        // The add mode appends department links to item 20 without removing its existing link to
        // 120, and logs under its own action name.
        assertAppLog(assertLog("expitem/deptadd.txt", "value orgid = []", SAVED, "row: expenseitem=20, relorg=120",
                "row: expenseitem=20, relorg=100", "row: expenseitem=20, relorg=110", "row: expenseitem=20, relorg=111"),
                "applog: 保存: 费用项目添加关联部门 (user 1, org 100");
    }
}
