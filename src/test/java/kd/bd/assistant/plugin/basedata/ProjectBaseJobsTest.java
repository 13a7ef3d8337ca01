/*
 * Scripted scenarios for project, project kind and project status forms, lists and pickers are run
 * through assertLog, each with its expected log lines. Some tests keep the returned log and make
 * further checks on it: line order, absent lines, or the content of a cached JSON kind list.
 * Expected filters show the SQL-like conditions the pickers and lists build from permitted orgs
 * and kinds.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Scripts.assertLog;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs PR1-PR41: the project, project kind and project status forms and lists. */
class ProjectBaseJobsTest {
    /**
     * Shared by the save, saveandnew and submit refusals in the first test.
     */
    private static final String DATES_TIP = "tip: 计划完成日期不能早于计划开始日期。";

    @Test
    void planEndBeforeBeginIsRefusedForEachSavingOperation() {
        // Each of the three saving operations shows the date tip and is cancelled. The two later
        // saves succeed, including a row whose plan end date is empty.
        assertLog("project/base-dates.txt",
                DATES_TIP, "cancel: save", DATES_TIP, "cancel: saveandnew", DATES_TIP, "cancel: submit",
                "op save: success", "op save: success",
                "row: number=P02, planbegindate=2026-03-01, planenddate=null");
    }

    @Test
    void parentMayNotBeTheProjectItselfNorBelowIt() {
        // The stored long number joins the chain of project numbers with '!'.
        assertLog("project/base-parent.txt",
                "tip: 不能选择本身作为上级。。", "cancel: save",
                "tip: 不能选择下级节点作为上级。", "cancel: save",
                "op save: success", "op save: success", "op save: success", "row: longnumber=P02!P01!P0");
    }

    @Test
    void statusOperationsRefreshTheForm() {
        // Each status operation (submit, unsubmit, audit, unaudit) is followed by a refresh.
        List<String> log = assertLog("project/base-refresh.txt", "op save: success",
                "op submit: success", "op refresh: success", "op unsubmit: success", "op refresh: success",
                "op audit: success", "op refresh: success", "op unaudit: success", "op refresh: success");
        // indexOf finds the first save, and the line right after it must not be a refresh. So a
        // plain save leaves the form as it is, unlike the status operations.
        assertFalse(log.get(log.indexOf("op save: success") + 1).startsWith("op refresh"));
    }

    @Test
    void groupChangeClearsParentOfOtherGroupAndCreateOrgIsCopied() {
        // After a group change, parent 100 is cleared. The use org 101 is copied into org.
        assertLog("project/base-fields.txt", "value parent = 100", "value parent = null",
                "value useorg = 101", "value org = 101");
    }

    @Test
    void newKindKeepsTheParentOfTheKindShown() {
        // The first new kind takes parent 10 from the kind on show. A second new kind has no
        // parent.
        assertLog("project/kind-new.txt", "op new: success", "value $status = ADDNEW", "value parent = 10",
                "op new: success", "value parent = null");
    }

    @Test
    void savedStatusIsNotifiedOnTheParentView() {
        // The bracketed prefix names the bd_project view that receives the save message.
        assertLog("project/status-save.txt", "op save: success", "[bd_project] success: 保存成功");
    }

    @Test
    void newProjectStartsBelowTheGivenParentOrInTheGivenKind() {
        // The prefill comes from either a parent project (parent 101, group 10) or a given kind
        // alone (group 12). With neither, the group is empty.
        assertLog("project/edit-prefill.txt", "value parent = 101", "value group = 10",
                "value parent = null", "value group = 12", "value group = null");
    }

    @Test
    void savingKeepsTheParentsLeafFlags() {
        // A refused save leaves P02 a leaf. Giving P02 a child makes it a non-leaf. Moving a child
        // clears P01's children, so P01 becomes a leaf and P03 a non-leaf.
        assertLog("project/edit-leaf.txt", "cancel: save", "row: number=P02, isleaf=true",
                "op save: success", "row: number=P02, isleaf=false",
                "op save: success", "row: number=P01, isleaf=true", "row: number=P03, isleaf=false");
    }

    @Test
    void editFormRefusesBadDatesAndParents() {
        // The same rules as the base form, but the tips here have no closing full stop. The
        // descendant check also cancels submit.
        assertLog("project/edit-checks.txt", "tip: 计划完成日期不能早于计划开始日期", "cancel: save",
                "tip: 不能选择本身作为上级", "cancel: save", "tip: 不能选择下级节点作为上级", "cancel: submit",
                "op saveandnew: success", "op save: success", "op save: success", "row: longnumber=P02!P0");
    }

    @Test
    void editFormRefreshesAfterStatusOperationsAndKeepsFieldsInStep() {
        assertLog("project/edit-fields.txt", "op submit: success", "op refresh: success", "op unsubmit: success",
                "op refresh: success", "op audit: success", "op refresh: success", "op unaudit: success", "op refresh: success",
                "value parent = 100", "value parent = null", "value useorg = 101", "value org = 101");
    }

    @Test
    void parentPickerKeepsToThePermittedOrgsKinds() {
        // With use org 100 the picker allows kinds 10 to 12. With orgs 100 and 101 it widens to
        // kinds 10, 11, 12, 13 and 15. Projects with group 0 (no kind) are only reachable through
        // the use-org table. The tree filter lists the same kind ids as the row filter.
        assertLog("project/edit-f7.txt",
                "f7 parent filter: group in (10,11,12) or (group = 0 and id in (SELECT fdataid FROM t_bd_project_U WHERE fuseorgid = 100))",
                "f7 parent tree filter: id in (10,11,12)", "f7 parent params: {ParentF7=true}",
                "f7 parent filter: group in (10,11,12,13,15) or (group = 0 and id in (SELECT fdataid FROM t_bd_project_U WHERE fuseorgid in (100,101)))",
                "f7 parent tree filter: id in (10,11,12,13,15)");
    }

    @Test
    void projectPickerLeavesOutUsedProjectsWhileAsked() {
        // While used projects are excluded, ids 100 and 101 are filtered out. Turning that off
        // removes the filter.
        assertLog("project/f7-remove.txt", "visible true: isremoveprocessed", "visible false: includeotherclouds",
                "filter: id not in (100,101)", "updateView: billlistap", "filter: none");
    }

    @Test
    void projectPickerKeepsToTheGivenIdsUpToTheMaximum() {
        // The ids 101 and 102 are kept first. A later filter keeps only 100.
        assertLog("project/f7-clouds.txt", "visible true: includeotherclouds", "filter: id in (101,102)",
                "updateView: billlistap", "filter: id in (100)");
    }

    @Test
    void projectPickerMarksAndFiltersProjectsToUpdate() {
        // P01 is marked for update and P0101 is not. The two later filters select, then exclude,
        // the ids 100 and 102.
        assertLog("project/f7-update.txt", "visible true: showupdate", "visible true: isupdate", "filter: none",
                "row: number=P01, isupdate=true", "row: number=P0101, isupdate=false",
                "filter: id in (100,102)", "filter: id not in (100,102)");
    }

    @Test
    void kindPickersOfProjectFormsOfferAuditedEnabledKinds() {
        // Only audited (status C) and enabled kinds are offered. Children are logged per tree node
        // id: the root 0 shows two kinds, and the other node shows four.
        assertLog("project/controller.txt", "f7 kind filter: id in (10,12) and status = 'C' and enable = '1'",
                "children 0: 10 研发项目, 12 工程项目", "filter: none", "children 0: 10 研发项目, 12 工程项目",
                "children 8609760E-EF83-4775-A9FF-CCDEC7C0B689: 10 研发项目, 12 工程项目, 13 市政项目, 14 新建项目",
                "f7 group filter: none");
    }

    @Test
    void kindPickerReturnsTickedKindsWithTheirDescendants() {
        // Confirming with nothing ticked only shows a message. The later returns hand back the ids
        // [13, 15] and [10].
        assertLog("project/kind-f7.txt", "message: 没有选中行", "returnData: [13, 15]", "returnData: [10]");
    }

    @Test
    void kindTreeIsOrderedByNameAndTakesGivenNodes() {
        // The sibling order 12, 13, 14, 10 differs from numeric id order. The tree value nests
        // kind 11 under kind 10.
        assertLog("project/kind-tree.txt", "children 0: 12 工程项目, 13 市政项目, 14 新建项目, 10 研发项目",
                "children 0: 12 工程项目, 13 市政项目, 14 新建项目, 10 研发项目",
                "value $tree = 0 全部 [12 工程项目, 10 研发项目 [11 研发项目一部]]");
    }

    @Test
    void kindGridAddsChildrenOnlyWhereAllowedAndOpensKinds() {
        // Example: pid pairs 15 with 13 and 11 with 10, and each child follows its parent in the
        // grid. Adding a child is refused for a multi-row selection, a disabled node, a referenced
        // node and a node at level 99. Otherwise the kind form opens with tree_parent_id 12, and
        // closing it refreshes. Opening kind 15 for edit uses a modal form.
        assertLog("project/kind-grid.txt", "value projectkindnumber = [12, 13, 15, 14, 10, 11]",
                "value pid = [0, 0, 13, 0, 0, 10]", "tip: 不能选中多行新增", "cancel: new",
                "tip: 该节点已被禁用，无法新增下级节点。", "cancel: new", "tip: 该节点已被引用，无法新增下级节点。", "cancel: new",
                "tip: 该节点级次为最大级次[99级]，无法新增下级节点。", "cancel: new",
                "showForm: bd_projectkind status=ADDNEW show=MainNewTabPage params={tree_parent_id={value=12, key=parent}} callback=projectkind_addnew",
                "value parent = 12", "close", "op refresh: success", "showForm: bd_projectkind status=EDIT pk=15 show=Modal");
    }

    @Test
    void kindsAreEnabledBelowEnabledParentsAndDisabledWithTheirChildren() {
        // A batch of two fails on both rows: one kind is already enabled and one has a disabled
        // parent. Disabling a kind with children asks first and also disables K0101. A kind
        // without children is disabled with no question.
        assertLog("project/kind-enable.txt", "tip: 请选择要执行的数据", "tip: K0301：父节点未启用。",
                "confirm: 共2张单据，成功启用0张，失败2张。 | K02：数据已为启用状态。K0301：父节点未启用。",
                "success: 启用成功", "row: number=K03, enable=1", "row: number=K0301, enable=0",
                "confirm: 禁用提示 | 选中项目分类有下级项目分类，此次禁用将禁用其所有下级项目分类，是否继续？ [callback projectkind_disable]",
                "success: 禁用成功", "row: number=K01, enable=0", "row: number=K0101, enable=0",
                "success: 禁用成功", "row: number=K02, enable=0");
    }

    @Test
    void disabledKindsAreDeletedWithTheirDescendantsAndKindPickerReturnsTheFirst() {
        // A batch delete removes one kind and refuses the enabled K02.
        List<String> log = assertLog("project/kind-delete.txt", "tip: 请选择要执行的数据",
                "confirm: 此次删除将同时删除所有下级项目分类、所有相关基础设置和基础资料，是否继续？ [callback projectkind_delete]",
                "confirm: 共2张单据，成功删除1张，失败1张。 | K02：数据已启用，不可删除。", "op refresh: success",
                "row: number=K01", "row: number=K0101", "row: number=K02", "row: number=K04", "row: projectkind=12",
                "success: 删除成功", "row: number=K03, isleaf=true",
                "message: 没有选中行", "returnData: [10]", "close");
        // After deleting the kinds, no project row with group 15 may be logged.
        assertFalse(log.contains("row: group=15"));
    }

    @Test
    void projectListShowsTheKindTreeOfTheUseOrg() {
        // Use org 101 hides the new, edit and delete buttons. Its list filter keeps groups 0, 12,
        // 13 and 15.
        List<String> log = assertLog("project/list-tree.txt", "visible false: btnnew,btnedit,btndel",
                "value $tree = 8609760E-EF83-4775-A9FF-CCDEC7C0B689 全部 [10 研发项目 [11 研发项目一部], 12 工程项目]",
                "filter: useorg.id in (101) and group in (0,12,13,15) and number like 'P%'",
                "value cache.NEED_TO_REBUILD_TREE = true", "value cache.shownumber = true",
                "value cache.PROJECT_KIND_LIST_CACHE_KEY = null");
        // Takes the first cache line that holds a kind list. get() fails the test when there is
        // none.
        String kinds101 = log.stream().filter(l -> l.startsWith("value cache.PROJECT_KIND_LIST_CACHE_KEY = [")).findFirst().get();
        // The cached list for that org includes 市政项目一部 and leaves out every 研发项目 kind. The line
        // itself is the failure message.
        assertTrue(kinds101.contains("\"text\":\"市政项目一部\"") && !kinds101.contains("研发项目"), kinds101);
        // The final log line must label a kind as number plus name, for example "K01 研发项目".
        assertTrue(log.get(log.size() - 1).contains("\"text\":\"K01 研发项目\""), log.get(log.size() - 1));
    }

    @Test
    void newProjectsGoUnderLeafKindsAndSubProjectsUnderOneProject() {
        // New needs a leaf kind. New-sub needs exactly one project: multi-row and non-project
        // selections give tips. The sub form opens with parentProId 102, so parent 102 and group
        // 10 are filled in.
        assertLog("project/list-new.txt", "tip: 请选择是叶子节点的项目分类。", "cancel: new",
                "showForm: bd_project status=ADDNEW show=MainNewTabPage params={projectKindId=12}", "value group = 12",
                "tip: 不能选中多行新增。", "tip: 请选择单个项目。", "cancel: newsub",
                "showForm: bd_project status=ADDNEW show=MainNewTabPage params={parentProId=102}",
                "value parent = 102", "value group = 10");
    }

    @Test
    void projectsWithoutKindOfTheUseOrgAreLinkedToThePickedKind() {
        // Linking is refused for P01, which already has a kind, and for P04, whose use and create
        // orgs differ. The kind picker shows only audited leaf kinds of org 100. Returning [12]
        // sets P03's group and leaves P04 at 0.
        assertLog("project/list-refkind.txt", "tip: P01：项目分类为空的数据才能关联项目分类。",
                "tip: P04：“使用组织”与“创建组织”相同时才能关联项目分类。", "op refprokind: success",
                "tip: P04：“使用组织”与“创建组织”相同时才能关联项目分类。",
                "showForm: bos_listf7 bill=bd_projectkind filter=[status = 'C', isleaf = true, id in (SELECT fdataid FROM t_bd_projectkind_U WHERE fuseorgid = 100)] status=ADDNEW show=Modal callback=refprokind",
                "returnData: [12]", "op refresh: success",
                "row: number=P03, group=12", "row: number=P04, group=0");
    }

    @Test
    void projectListFiltersByKindNodeOrgAndDataRule() {
        // The clause "1 != 1" makes the kind-13 query match no rows while keeping the number
        // condition.
        assertLog("project/list-filter.txt", "filter: group in (0,10,11,12) and number like 'P%'",
                "filter: group = 12 or group = 12 and number like 'P%'", "filter: group = 13 and 1 != 1 and number like 'P%'",
                "filter: group in (10,11,12,13,15) or (group = 0 and id in (SELECT fdataid FROM t_bd_project_U WHERE fuseorgid in (100,101)))",
                "filter: group = 13 or group = 13");
    }
}
