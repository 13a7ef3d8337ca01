/*
 * Exercises the expense-side settings jobs through assertLog, inspecting the returned log list
 * where the required order or count cannot be stated as plain expected lines. The areas covered
 * are bill type list filtering and delete refusal, and expense item save refusals that depend on
 * existing quota and standard data. They also include the leaf flag of a parent once a child is
 * saved, the F7 diagnosis reports written to temp files, and invoice-cloud sync that reports
 * repeats.
 */
package kd.bd.assistant.plugin.er;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Scripts.assertLog;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Jobs ER20-ER26 and ER69: bill types, expense item saving rules, F7 diagnosis, tree leaves, invoice-cloud sync. */
class ErBillTypeJobsTest {
    /**
     * The list first filters by billformid, then with no filter; deleting a referenced type fails,
     * and B01 remains afterwards.
     */
    @Test
    void billTypeListHasNoDefaultFilterAndUsedTypesStay() {
        assertLog("ersetting/billtype.txt", "filter: billformid in ('er_dailyreimbursebill')", "filter: none",
                "row: id=12, number=B02, name=差旅报销单", "op delete: failed: 该单据已被引用，不能删除", "op delete: success",
                "row: number=B01");
    }

    /**
     * Each failed save joins its refusal reasons with "; " in person, department, standard order,
     * so a reason absent from a line means that kind of data does not exist for the item.
     */
    @Test
    void quotaControlCannotChangeOverExistingData() {
        String person = "当前项目额度控制已经在个人额度单中有数据了,不允许修改";
        String dept = "当前项目额度控制已经在部门额度单中有数据了,不允许修改";
        String standard = "当前项目费用标准控制已经在费用标准中有数据了,不允许修改";
        assertLog("ersetting/expenseitem.txt", "op save: success", "row: number=E03, longnumber=E03",
                "op save: failed: 当前项目额度控制方法已经在个人额度单中有数据了,不允许修改; 当前项目额度控制方法已经在部门额度单中有数据了,不允许修改",
                "op save: failed: " + person + "; " + dept + "; " + standard,
                "op save: failed: " + person + "; " + standard,
                "op save: failed: " + person + "; " + dept);
    }

    /**
     * A child save that passes flips the parent's isleaf from true to false.
     */
    @Test
    void savedChildTurnsItsParentIntoABranch() {
        assertLog("ersetting/treeleaf.txt", "op save: failed: 当前项目额度控制方法已经在个人额度单中有数据了,不允许修改; 当前项目额度控制方法已经在部门额度单中有数据了,不允许修改",
                "row: isleaf=true", "op saveandnew: success", "row: isleaf=false");
    }

    @Test
    void mobileListAndF7DiagnosisUseTheGivenFilters() {
        List<String> log = assertLog("ersetting/f7util.txt", "filter: number like 'E01%'", "row: id=22, number=E0101, name=机票",
                "openUrl: tempfile/1/f7util.txt", "filter: none", "openUrl: tempfile/2/f7util.txt");
        // The E02 row may only appear after the filter has been dropped, which proves the first
        // listing was narrowed to 'E01%'.
        assertTrue(log.indexOf("row: id=23, number=E02, name=招待费") > log.indexOf("filter: none"));
        // Temp files are keyed by the opened URL path and stored as bytes, so they are decoded as
        // UTF-8 before the report sections (listeners, list filters, base data) are searched.
        String report = new String(Host.get().tempFiles().get("tempfile/1/f7util.txt"), StandardCharsets.UTF_8);
        assertTrue(report.contains("#beforeF7SelectListeners \na.F7Plugin\nb.F7Plugin") && report.contains(kd.bd.assistant.plugin.er.mobile.ExpenseItemListPlugin.class.getName())
                && report.contains("[number like 'E01%']") && report.contains("#basedata \nnumber\nE0101\n"), report);
        // The second report is built with no list filter, so its filter section is an empty list.
        String byNumber = new String(Host.get().tempFiles().get("tempfile/2/f7util.txt"), StandardCharsets.UTF_8);
        assertTrue(byNumber.contains("#listFilters \n[]") && byNumber.contains("#basedata \n"), byNumber);
    }

    @Test
    void invoiceCloudConfigsAreSyncedWithoutRepeats() {
        List<String> log = assertLog("ersetting/invoicecloud.txt", "confirm: 将以覆盖模式同步全部发票云配置资料，确定是否继续？ [callback baritemsyncconfigid]",
                "confirm: 将以覆盖模式同步全部发票云配置资料，确定是否继续？ [callback baritemsyncconfigid]", "success: 成功同步数据1条，重复数据2条。",
                "row: id=71, number=O100001, name=总部001, createorg=100, ctrlstrategy=7, sync=1, status=C, reimed_ci=1",
                "row: fdataid=71, fcreateorgid=100, fuseorgid=100", "error: 成功同步数据0条，重复数据2条。");
        // Both confirmations are answered, yet only the first sync succeeds (1 synced, 2 repeats);
        // the second reports 0 synced and 2 repeats as an error.
        assertEquals(1, log.stream().filter(l -> l.startsWith("success:")).count());
        // the use register holds no row of 71: nothing between the use-org row and the next command's result
        assertEquals("result: 0", log.get(log.indexOf("row: fdataid=71, fcreateorgid=100, fuseorgid=100") + 1));
    }
}
