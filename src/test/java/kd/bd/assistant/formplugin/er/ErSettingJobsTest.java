/*
 * Runs reimbursement-level scripts through assertLog and checks the returned log again where order
 * or absence matters. The scripts cover the sub-account dialog, the per-company level form,
 * import, list and level filters, export with its timing file, and the user lists.
 */
package kd.bd.assistant.formplugin.er;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Scripts.assertLog;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Jobs ER1-ER19: reimbursement levels of users (form, list, export, import), user lists and sub-account names. */
class ErSettingJobsTest {
    /**
     * User U01 is listed once per company: the headquarters row with level 一级 and the branch row
     * with 三级.
     */
    private static final String USER1_HQ = "row: id=1, number=U01, dpt_id=110, companytmp.name=总部, reimburseleveltmp.name=一级";
    private static final String USER1_BRANCH = "row: id=1, number=U01, dpt_id=210, companytmp.name=分公司, reimburseleveltmp.name=三级";

    @Test
    void subAccountNamesAreEditedThroughTheDialog() {
        // Editing with nothing selected is refused. The dialog's editValue goes to two rows while
        // a third keeps 丙, an empty value blanks the name, and a failure reports a trace id.
        assertLog("ersetting/subaccount.txt",
                "tip: 请选择至少一条数据进行修改。", "cancel: item batcheditaccountname",
                "showForm: er_batchedit_accountname status=ADDNEW show=Modal callback=er_batchedit_accountname",
                "returnData: {editValue=差旅账户}", "close", "op refresh: success", "success: 修改成功。",
                "row: subaccountname=差旅账户", "row: subaccountname=差旅账户", "row: subaccountname=丙",
                "returnData: {editValue=}", "success: 修改成功。", "row: subaccountname=",
                "error: 批量修改失败,请查看traceId:trace-req-1");
    }

    @Test
    void formShowsOneLevelRowPerCompanyAndSavesEditedLevels() {
        // The form loads one level row per company (100, and 200 as a part-time job); edits set
        // hasChange to 1, and the save stores levels 53 and 52.
        List<String> log = assertLog("ersetting/setting-form.txt", "collapse false: advconap", "updateView: reimlevelentry",
                "value company = [100, 200]", "value partjob = [false, true]", "value entryreimburselevel = [51, 53]",
                "value cache.hasChange = null", "op save: success", "row: id=61", "row: id=62", "close",
                "value cache.hasChange = 1", "value reimburselevel = 51", "value reimburselevel = 53", "op save: success",
                "row: user=1, company=100, reimburselevel=53", "row: user=1, company=200, reimburselevel=52",
                "unsaved changes on close", "close");
        // The unsaved-changes prompt must come after the saved row for company 100.
        assertTrue(log.indexOf("unsaved changes on close") > log.indexOf("row: user=1, company=100, reimburselevel=53"));
    }

    @Test
    void importedLevelIsTheOneUsableByTheRowsCompany() {
        // Each imported row takes a level usable by its own company (54, 52, 51); the last row
        // finds none and gets an empty value.
        assertLog("ersetting/setting-import.txt", "import entryreimburselevel: [54]", "import entryreimburselevel: [52]",
                "import entryreimburselevel: [51]", "import entryreimburselevel: []");
    }

    @Test
    void listSyncsUsersAndShowsTheUsersOfTheDefaultCompany() {
        // The sync lists the audit statuses of users 1, 2, 3 and 9. The default company shows
        // users 1, 3 and 9, and an empty user set becomes the always-false condition 1 != 1.
        assertLog("ersetting/setting-list.txt",
                "filter: enable = '1' and id in (1,2)", USER1_HQ, USER1_BRANCH,
                "row: id=2, number=U02, dpt_id=210, companytmp.name=分公司, reimburseleveltmp.name=三级",
                "row: fid=1, fauditstatus=C", "row: fid=2, fauditstatus=A", "row: fid=3, fauditstatus=A", "row: fid=9, fauditstatus=A",
                "filter useorg.id: id in (100,200)",
                "filter: enable = '1' and id in (1,3,9)", USER1_HQ, USER1_BRANCH,
                "row: id=3, number=U03, dpt_id=110, companytmp.name=总部, reimburseleveltmp.name=null",
                "filter: enable = '1' and 1 != 1");
    }

    @Test
    void levelFiltersFollowTheChosenCompanyAndItsRelations() {
        // Prefix of the subquery that limits levels to one use org; each use closes it with the
        // org id.
        String levelsOf = "id in (SELECT fdataid FROM t_er_reimburselevel_U WHERE fuseorgid = ";
        // Switching from company 100 to 200 moves the level filter; the last filter excludes user
        // 1 from the candidates.
        List<String> log = assertLog("ersetting/setting-levels.txt",
                "filter reimburselevel.name: " + levelsOf + "100)",
                "f7 useorg.id filter: orgpattern.patterntype in ('1','2') and id in (100,200)",
                "f7 reimburselevel.name filter: " + levelsOf + "100)",
                "filter: enable = '1' and id in (1,3,9)",
                "filter: enable = '1' and id in (1)", USER1_HQ,
                "filter reimburselevel.name: " + levelsOf + "200)",
                "filter: enable = '1' and id in (1,2)", USER1_HQ,
                "filter: enable = '1' and id in (1)", "filter: enable = '1' and id in (1,3,9) and id not in (1)");
        // No list filter on reimburselevel.id may be logged; levels are filtered only by the name
        // subquery.
        assertFalse(log.stream().anyMatch(l -> l.startsWith("filter: reimburselevel.id")));
    }

    @Test
    void userWithoutPermittedCompanyIsToldAndTheListCloses() {
        // A user whose permitted orgs are not legal entities gets a message, and the list closes
        // on its ok callback.
        assertLog("ersetting/setting-nocompany.txt",
                "message: 用户授权组织的组织形态不是法人机构，报销级别设置功能无法使用，请对用户授权组织形态为法人机构的组织。 [callback ok]",
                "close");
    }

    @Test
    void exportAddsLevelRowsAndAnalyzeOpensTheTimings() {
        // Export repeats the level columns for each company: U01's second company row has a blank
        // id and number, and U03 has a null level.
        assertLog("ersetting/setting-export.txt",
                "export: number=U01, reimlevelentry.company=[100, 200], reimlevelentry.entryreimburselevel=[51, 53]",
                "export: number=U03, reimlevelentry.company=100, reimlevelentry.entryreimburselevel=null",
                "xlsx: 1 | U01 | 110", "xlsx:  |  | 210", "xlsx: 3 | U03 | 110", "openUrl: tempfile/1/logfile.log", "op refresh: success");
        // Reads the timing file from the temp store under the URL that the export script opened.
        String timings = new String(Host.get().tempFiles().get("tempfile/1/logfile.log"), StandardCharsets.UTF_8);
        // Checks only the marker texts, not any durations.
        assertTrue(timings.contains("setFilter end") && timings.contains("getData - step4") && timings.contains("TOTAL COST"), timings);
    }

    @Test
    void userListsKeepEnabledMainPostUsers() {
        // The first query keeps enabled main-post users; the second keeps only those with an open
        // id.
        List<String> log = assertLog("ersetting/users.txt",
                "filter: number != '0' and enable = '1' and entryentity.ispartjob = '0'",
                "row: id=1, number=U01", "row: id=2, number=U02", "row: id=3, number=U03",
                "row: fid=2, fauditstatus=A", "row: fid=9, fauditstatus=A",
                "filter: number != '0' and useropenid is not null and useropenid != '' and enable = 1 and entryentity.ispartjob = 0",
                "row: id=1, number=U01", "row: id=3, number=U03");
        // User 9 with number 0 must be excluded by number != '0'.
        assertFalse(log.contains("row: id=9, number=0"));
        // The last three log lines are the open-id query's rows, and U02 must be missing from
        // them.
        assertFalse(log.subList(log.size() - 3, log.size()).contains("row: id=2, number=U02"));
    }
}
