/*
 * Runs scripted jobs against the cost-center tree list and the quick add form, and checks each
 * run's log through Scripts.assertLog. Each test names a script under costcenter/ in the test
 * resources and lists the lines its log must hold, in that order. Other lines may fall between the
 * expected lines, but any "exception:" line the test does not expect fails it. Some tests keep the
 * returned log so they can count lines or rule out a prefix, which the in-order match alone cannot
 * check. Expected lines used more than once are kept in constants so every match is exact.
 */
package kd.bos.orgview.costcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static standin.Scripts.assertLog;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs CC33-CC49: the cost-center tree list and the quick add form. */
class CostCenterTreeJobsTest {
    /**
     * Exact expected value of cache._deleteNode_ once center 1001 is removed: it holds 1001 and
     * its child 1007, each with longnumber, id, text and parentid. Both remove scripts must end
     * with this same line, so a node added and then deleted in the second script leaves nothing
     * new in it.
     */
    private static final String STAGED_CC01 = "value cache._deleteNode_ = {\"1007\":{\"longnumber\":\"CC!CC01!CC07\",\"id\":\"1007\","
            + "\"text\":\"一组 -CC07\",\"parentid\":\"1001\"},\"1001\":{\"longnumber\":\"CC!CC01\",\"id\":\"1001\",\"text\":\"一厂 -CC01\",\"parentid\":\"100000\"}}";
    /**
     * Id of the top node of the list's tree; it heads the lazy "children" lines and the focus line
     * after a reload.
     */
    private static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    /**
     * Log line for opening the quick add form as a modal whose callback is the form itself; kept
     * whole so tests can count exact matches of it.
     */
    private static final String QUICK_ADD = "showForm: bos_costcenter_quickadd status=ADDNEW caption=快速新增 show=Modal callback=bos_costcenter_quickadd";

    @Test
    void newCenterStartsUnderTheFocusedNodeOnlyWhileItIsEnabled() {
        // Lines match exactly, so the second opening must carry no params at all: after the
        // disable succeeds, New no longer passes tree_parent_id 1001.
        assertLog("costcenter/tree-new.txt",
                "showForm: bos_costcenter status=ADDNEW show=MainNewTabPage params={tree_parent_id={value=1001}}",
                "op disable: success", "showForm: bos_costcenter status=ADDNEW show=MainNewTabPage");
    }

    @Test
    void quickAddNeedsTheNewPermissionAndAReportedChangeReloadsTheTree() {
        // The reload shows up as a focus on the top node followed by a fresh listing of its
        // children.
        List<String> log = assertLog("costcenter/tree-quickadd.txt", QUICK_ADD,
                "tree treeview focus: " + ROOT, "children " + ROOT + ": 100000 集团");
        // Counting over the whole log catches cases the in-order match cannot: the form opens
        // exactly once and the tree is focused exactly once, so no other step in the script opens
        // or reloads anything.
        assertEquals(1, log.stream().filter(QUICK_ADD::equals).count());
        assertEquals(1, log.stream().filter(l -> l.startsWith("tree treeview focus")).count());
    }

    @Test
    void searchUpListsTheMapsOfTheSelectedCenters() {
        // The tip must come before the map form opens with costCenterMapIds=[8001].
        assertLog("costcenter/tree-searchup.txt", "tip: 所选成本中心未关联有成本中心映射配置。",
                "showForm: null bill=bos_costcentersourcemap status=ADDNEW show=MainNewTabPage params={costCenterMapIds=[8001]}");
    }

    @Test
    void linksOfCentersWithoutEntryRowsBecomeEntryRows() {
        // Synced rows are numbered in order: CC03 gets seq 1 for source type 11 and seq 2 for
        // source type 12. A later sync must then report that nothing is left to sync.
        assertLog("costcenter/tree-sync.txt", "success: 同步分录数据操作成功。", "op refresh: success",
                "row: number=CC03, entryentity.sourcetype=11, entryentity.data=202, entryentity.seq=1",
                "row: number=CC03, entryentity.sourcetype=12, entryentity.data=301, entryentity.seq=2",
                "message: 无需同步分录数据。");
    }

    @Test
    void longNumbersAndFullNamesAreRebuiltFromTheRoots() {
        // Long numbers join numbers with "!" from the root CC down, and full names join the names
        // the same way; e.g. CC02 under CC01 gives CC!CC01!CC02 and 集团!一厂!一车间.
        assertLog("costcenter/tree-longnumber.txt", "success: 长编码更新成功。", "op refresh: success",
                "row: number=CC01, longnumber=CC!CC01, fullname=集团!一厂",
                "row: number=CC02, longnumber=CC!CC01!CC02, fullname=集团!一厂!一车间");
    }

    @Test
    void treeShowsEnabledCentersLazilyWithTheSourceNamesAndALookupKeepsTheAncestorsOfItsMatches() {
        // The first expand of 100000 lists 1001 and 1003. The lookup's second pass lists only
        // 1001, so 1003, which leads to no match, is dropped. The final $tree value nests 100000 >
        // 1001 > 1002, with 1002 marked as a leaf.
        assertLog("costcenter/tree-lazy.txt", "children " + ROOT + ": 100000 集团",
                "row: number=CC02, orgduty=2, entryentity.id=1000003, entryentity.sourcetype.number=mpdm_workcentre, "
                        + "entryentity.data.number=null, entryentity.data.name=null",
                "row: number=CC03, orgduty=2, entryentity.id=null, entryentity.sourcetype.number=null, "
                        + "entryentity.data.number=null, entryentity.data.name=null",
                "cell sourcedata [row 1] = 装配部", "cell sourcedata [row 2] = 一号线", "cell sourcedata [row 3] = 一号线",
                "children 100000: 1001 一厂, 1003 二厂", "children 1001: 1002 一车间",
                "children " + ROOT + ": 100000 集团", "children 100000: 1001 一厂", "children 1001: 1002 一车间",
                "value $tree = " + ROOT + " 成本中心 [100000 集团 [1001 一厂 [1002 一车间 (leaf)]]]");
    }

    @Test
    void exportedWorkbookIsRewrittenInPlaceAtEachExport() {
        // One export's workbook lines: a header of "key#field" cells, then data rows whose cells
        // are joined by " | ". One row has blank number and type cells and carries only entry
        // columns.
        String[] filled = {
            "xlsx: number#number | 类型#orgduty | id#id | sourcetype.number#sourcetype.number | data.number#data.number | data.name#data.name",
            "xlsx: CC | 基本生产", "xlsx: CC03 | 辅助生产 |  | bos_adminorg | D202 | 喷涂部",
            "xlsx: CC01 | 基本生产 | 1000001 | bos_adminorg | D201 | 装配部", "xlsx:  |  | 1000002 | mpdm_workcentre | W01 | 一号线",
            "xlsx: CC02 | 辅助生产 | 1000003 | mpdm_workcentre"};
        // Because the match runs in order, listing the six lines twice means both exports must
        // each write all six. A single export would fail at the seventh expected line.
        String[] twice = new String[filled.length * 2];
        System.arraycopy(filled, 0, twice, 0, filled.length);
        System.arraycopy(filled, 0, twice, filled.length, filled.length);
        assertLog("costcenter/tree-export.txt", twice);
    }

    @Test
    void quickAddShowsTheOrgTreeAndTheCostCenterTreeLazily() {
        // Disabled and sealed orgs appear on later loads with a （禁用） or （封存） prefix on their text.
        List<String> log = assertLog("costcenter/quickadd-trees.txt", "tree bizunittree add: 100 集团 -G", "tree bizunittree focus: 100",
                "tree bizunittree add: 101 一厂 -F1", "tree bizviewtree add: 100000 集团 -CC",
                "tree bizviewtree add: 1001 一厂 -CC01, 106 三车间 -CC06", "tree bizunittree add: 102 一车间 -W1, 105 二车间 -W2, 106 三车间 -W3",
                "tree bizunittree add: 101 一厂 -F1, 103 （封存）二厂 -F2",
                "tree bizunittree add: 101 一厂 -F1, 103 （封存）二厂 -F2, 104 （禁用）三厂 -F3",
                "tree bizviewtree add: 1001 一厂 -CC01, 1004 （禁用）三厂 -CC04, 106 三车间 -CC06",
                "search orgsearchap = ", "search viewsearchap = ", "op new: success");
        // Counted over the whole log: the org tree is cleared exactly three times.
        assertEquals(3, log.stream().filter("tree bizunittree cleared"::equals).count());
    }

    @Test
    void checkingAnOrgWithItsChildrenChecksAllDescendantsAndTheButtonsUncheck() {
        // Checking 101 with its children first checks 102, 105 and 106. Later checks and unchecks
        // include the clicked node itself.
        List<String> log = assertLog("costcenter/quickadd-check.txt", "tree bizunittree add: 102 一车间 -W1, 105 二车间 -W2, 106 三车间 -W3",
                "tree bizunittree check: 102,105,106", "tree bizunittree uncheck: 101,102,105,106",
                "tree bizunittree check: 101,102,105,106", "tree bizunittree uncheck: 100,101,102,105,106",
                "tree bizviewtree uncheck: 1001");
        // The children-only check may happen once; a second identical line would mean a click
        // checked the descendants again.
        assertEquals(1, log.stream().filter("tree bizunittree check: 102,105,106"::equals).count());
    }

    @Test
    void searchShowsOneHitAnEnterThenStartsOver() {
        // Each Enter checks and focuses the next hit: 102, 105, then 106. After the last hit a tip
        // says the search starts over, and the cost-center tree then cycles the same way.
        assertLog("costcenter/quickadd-search.txt", "tree bizunittree expand: 101", "tree bizunittree check: 102",
                "tree bizunittree focus: 102", "tree bizunittree check: 105", "tree bizunittree focus: 105",
                "tree bizunittree check: 106", "tree bizunittree focus: 106",
                "success: 已展示全部搜索结果，将重新开始循环搜索", "tree bizviewtree expand: 100000",
                "tree bizviewtree check: 1001", "tree bizviewtree focus: 1001", "success: 已展示全部搜索结果，将重新开始循环搜索");
    }

    @Test
    void addingOrgsNeedsOneParentAndUsableOrgsThenStagesThem() {
        // Each refusal is followed by a cancel of the click. Staged nodes go into cache._addNode_
        // as JSON keyed by org id with text and parentid; e.g. 105 is added under 101 and joins
        // 101 and 102 there.
        assertLog("costcenter/quickadd-add.txt", "tip: 请从成本中心树选择一个成本中心作为上级", "cancel: click btn_addnode",
                "tip: 请从成本中心树选择一个成本中心作为上级，当前已选数量：2", "cancel: click btn_addnode",
                "tip: 二厂 -F2已封存或已禁用，不允许新增成本中心。", "cancel: click btn_addnode",
                "tree bizviewtree add: 101 一厂 -F1", "tree bizviewtree add: 102 一车间 -W1",
                "value cache._addNode_ = {\"101\":{\"text\":\"一厂 -F1\",\"parentid\":\"1001\"},"
                        + "\"102\":{\"text\":\"一车间 -W1\",\"parentid\":\"101\"}}",
                "tree bizviewtree add: 105 二车间 -W2", "value cache._addNode_ = {\"101\":{\"text\":\"一厂 -F1\",\"parentid\":\"1001\"},"
                        + "\"102\":{\"text\":\"一车间 -W1\",\"parentid\":\"101\"},\"105\":{\"text\":\"二车间 -W2\",\"parentid\":\"101\"}}");
        // Without a root, the org tree's lookup throws a KDBizException that the test names, so it
        // does not count as an unexpected exception.
        assertLog("costcenter/quickadd-noroot.txt", "tip: 请从左树选择要添加的成本中心", "cancel: click btn_addnode",
                "exception: KDBizException: 获取行政组织根节点失败，请退出并重新打开当前页面", "tip: 没有根节点，请手工增加一个成本中心做为根节点", "cancel: click btn_addnode");
    }

    @Test
    void removingNeedsACheckedCenterThePermissionAndNotTheRoot() {
        // Deleting 101 empties cache._addNode_, so its value becomes null. Removing 1001 then
        // stages it, with its child 1007, in cache._deleteNode_.
        assertLog("costcenter/quickadd-remove.txt", "tip: 请从成本中心树选择需要移除的成本中心", "cancel: click btn_deletenode",
                "error: 没有禁用操作权限，不允许移除成本中心", "cancel: click btn_deletenode",
                "tip: 一级成本中心不允许移除", "cancel: click btn_deletenode", "tree bizviewtree delete: 101",
                "tree bizviewtree delete: 1001", "value cache._addNode_ = null",
                STAGED_CC01);
        // 106 is added and deleted again, and cache._deleteNode_ must still read exactly
        // STAGED_CC01.
        assertLog("costcenter/quickadd-reremove.txt", "tree bizviewtree add: 106 三车间 -W3", "tree bizviewtree delete: 106", STAGED_CC01);
    }

    @Test
    void orgPatternChecksItsOrgsOnceTheirAncestorsAreLoaded() {
        // 102 and 105 are checked only after 101's children have been added to the tree.
        assertLog("costcenter/quickadd-pattern.txt", "tree bizunittree uncheck: 101",
                "tree bizunittree add: 102 一车间 -W1, 105 二车间 -W2, 106 三车间 -W3", "tree bizunittree check: 102,105");
    }

    @Test
    void saveViewDisablesRemovedCentersAndMakesCentersOfAddedOrgsThenTheListReloads() {
        // The first save with no change is cancelled and returns null data. After real changes,
        // 1001 and its child 1007 are disabled, and new centers F1 and W1 are made with ids
        // 1000008 and 1000009. Each new center gets a mapping row to its org, 101 or 102. The form
        // returns ischanged=true, which refocuses and reloads the list.
        List<String> log = assertLog("costcenter/quickadd-save.txt", "row: number=CC", QUICK_ADD,
                "tip: 当前数据无变化，不需要执行保存", "cancel: saveview",
                "returnData: null", "close", QUICK_ADD, "tree bizviewtree add: 1000008 一厂 -F1, 1000009 一车间 -W1",
                "op saveview: success", "success: 保存成功！",
                "row: number=CC01, name=一厂, parent=100000, longnumber=CC!CC01, fullname=集团!一厂, level=2, accountorg=0, orgduty=0, enable=false",
                "row: number=CC07, name=一组, parent=1001, longnumber=CC!CC01!CC07, fullname=, level=3, accountorg=0, orgduty=0, enable=false",
                "row: number=F1, name=一厂, parent=100000, longnumber=CC!F1, fullname=集团!一厂, level=2, accountorg=101, orgduty=1, enable=true",
                "row: number=W1, name=一车间, parent=1000008, longnumber=CC!F1!W1, fullname=集团!一厂!一车间, level=3, accountorg=101, orgduty=4, enable=true",
                "row: costcenter=1000008, sourcetype=708643427767573504, data=101",
                "row: costcenter=1000009, sourcetype=708643427767573504, data=102",
                "returnData: {ischanged=true}", "close", "tree treeview focus: " + ROOT, "row: number=W1",
                "children 100000: 106 三车间, 1000008 一厂");
        // No "cell sourcedata" line may appear anywhere in the save run.
        assertFalse(log.stream().anyMatch(l -> l.startsWith("cell sourcedata")));
    }

    @Test
    void aRemovedCenterWhoseOrgIsAddedUnderAnotherParentIsMovedNotMadeAgain() {
        // Node 106 stays out of the added nodes and is kept as an update under parent 1001. Saving
        // then moves CC06 to CC!CC01!CC06 at level 3, still enabled.
        List<String> log = assertLog("costcenter/quickadd-move.txt", "value cache._addNode_ = null",
                "value cache._updateNode_ = {\"106\":{\"text\":\"三车间 -CC06\",\"parentid\":\"1001\"}}", "success: 保存成功！",
                "row: number=CC06, name=三车间, parent=1001, longnumber=CC!CC01!CC06, fullname=集团!一厂!三车间, level=3, enable=true");
        // Moving must create nothing: no W3 center row and no mapping row may be written.
        assertFalse(log.stream().anyMatch(l -> l.startsWith("row: number=W3") || l.startsWith("row: costcenter=")));
    }
}
