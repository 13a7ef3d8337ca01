/*
 * Verifies the schedule config jobs with assertLog, then reads the returned log and the exported
 * temp file for details the expected lines cannot express. The tree list groups configs by cloud
 * and then app, and each node becomes an id filter on the list. The list actions batch-create
 * configs from picked tasks, export an SQL script and audit valid configs. The edit form rebinds
 * the filter grid to the chosen bill and clears dependent fields when the bill, task or execution
 * type changes.
 */
package kd.bd.assistant.plugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Scripts.assertLog;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Jobs SC1-SC10: the schedule config tree list and edit form. */
class ScheduleJobsTest {
    /**
     * The root lists cloud C1 with no filter, and an app filters by its config ids 11 and 12. A
     * node with no configs gives an empty in-list. A later reload shows the added cloud C2.
     */
    @Test
    void treeShowsCloudsAndAppsAndNodesFilterByTheirConfigs() {
        assertLog("schedule/list-tree.txt",
                "children -1: cloud_C1 财务云", "filter: none",
                "children cloud_C1: A1 总账, A4 应收",
                "filter: id in (11,12)", "filter: id in (11,12)", "row: number=SCH2, status=A, exetype=interface",
                "filter: id in ()", "filter: none",
                "children -1: cloud_C1 财务云, cloud_C2 基础云");
    }

    /**
     * Picking tasks S1 and S3 creates one config; only SCH3, bound to S3, is written, with id
     * 1000001. Querying opens task S2 read-only.
     */
    @Test
    void batchNewAddsConfigsForPickedTasksAndQueryScheduleOpensTheTask() {
        assertLog("schedule/list-ops.txt",
                "showForm: bos_listf7 bill=sch_schedule status=ADDNEW show=Modal callback=batchnew",
                "returnData: [S1, S3]", "children -1: cloud_C1 财务云, cloud_C2 基础云",
                "filter: id in (1000001)", "row: number=SCH3, status=A, exetype=bill",
                "row: number=SCH3, name=Sched 3, status=A, enable=true, exetype=bill, creator=1, schschedule=S3",
                "showForm: sch_schedule status=VIEW pk=S2 show=MainNewTabPage");
    }

    /**
     * Verify audits SCH1 to status C while SCH2 and SCH4 stay A. Export opens the script as a temp
     * file.
     */
    @Test
    void exportWritesTheScriptAndVerifyAuditsValidConfigs() {
        List<String> log = assertLog("schedule/list-check.txt",
                "op verifyconfig: success", "row: number=SCH1, status=C, exetype=bill",
                "row: number=SCH2, status=A, exetype=interface", "row: number=SCH4, status=A, exetype=bill", "op refresh: success",
                "op verifyconfig: success");
        // The export file name carries a fourteen-digit stamp between the prefix and .sql.
        assertTrue(log.stream().anyMatch(l -> l.matches("openUrl: tempfile/1/scheduleConfig_\\d{14}\\.sql")));
        // The second verify must not be followed by a refresh.
        assertFalse(log.get(log.size() - 1).startsWith("op refresh"));
        // The exported script is read back from the first temp file entry.
        Map.Entry<String, byte[]> file = Host.get().tempFiles().entrySet().iterator().next();
        // The script deletes by fid before inserting, so rerunning it replaces the row. Single
        // quotes inside the condition are doubled, the filter tag is kept as JSON, and creator and
        // create time are NULL.
        assertEquals("DELETE FROM t_bd_scheduleconfig WHERE fid = 11;\n"
                + "INSERT INTO t_bd_scheduleconfig (fid, fnumber, fname, fstatus, fenable, fschschedule, fselbill, fexetype, "
                + "finterface, fselbillfilter, fselbillfilter_tag, fcreator, fcreatetime) VALUES (11, 'SCH1', 'Sched 1', 'A', "
                + "'1', 'S1', 'bd_project', 'bill', '', 'number = ''P01''', '{\"filterRow\":[{\"compareType\":\"=\","
                + "\"fieldName\":\"number\",\"logic\":\"and\",\"value\":[\"P01\"]}]}', NULL, NULL);\n",
                new String(file.getValue(), StandardCharsets.UTF_8));
    }

    /**
     * Binding shows the bill's entity and its saved condition. Changing the bill empties the grid,
     * and switching to interface clears the bill, its filter and tag and makes interface
     * mandatory; switching back reverses both.
     */
    @Test
    void bindShowsTheBillsEntityAndSavedConditionAndChangesOfBillTaskAndTypeClearTheDependentFields() {
        assertLog("schedule/edit-change.txt", "filtergrid filtergrid entity = bd_project", "filtergrid filtergrid = []",
                "updateView: filtergrid", "filtergrid filtergrid = [number = P01]",
                "filtergrid filtergrid entity = bos_user", "filtergrid filtergrid = []",
                "value selbillfilter = ", "value selbillfilter_tag = null", "value interface = ", "value selbill = null",
                "mustInput false: selbill", "mustInput true: interface",
                "value selbill = null", "value selbillfilter = ", "value selbillfilter_tag = null",
                "mustInput true: selbill", "mustInput false: interface", "value interface = null");
    }

    /**
     * A bill save keeps the condition text and its JSON tag. An interface save rejects a malformed
     * service name and, once valid, stores selbill 0.
     */
    @Test
    void saveKeepsTheConditionOfABillAndChecksTheServiceOfAnInterface() {
        assertLog("schedule/edit-save.txt", "cancel: save", "op save: success",
                "row: number=SCH3, name=Sched 3, status=A, selbillfilter=number = 'P01' or qty > 5, selbillfilter_tag="
                        + "{\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"number\",\"logic\":\"and\",\"value\":[\"P01\"]},"
                        + "{\"compareType\":\">\",\"fieldName\":\"qty\",\"logic\":\"or\",\"value\":[\"5\"]}]}",
                "cancel: save", "tip: 微服务格式错误", "cancel: save", "op save: success",
                "row: exetype=interface, interface=fi.gl.voucher.service, selbill=0");
    }
}
