package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static standin.Scripts.assertLog;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs PR1-PR5, PR19 and PR41: the project, project kind and project status edit forms. */
class ProjectBaseJobsTest {
    private static final String DATES_TIP = "tip: 计划完成日期不能早于计划开始日期。";

    @Test
    void planEndBeforeBeginIsRefusedForEachSavingOperation() {
        assertLog("project/base-dates.txt",
                DATES_TIP, "cancel: save", DATES_TIP, "cancel: saveandnew", DATES_TIP, "cancel: submit",
                "op save: success", "op save: success",
                "row: number=P02, planbegindate=2026-03-01, planenddate=null");
    }

    @Test
    void parentMayNotBeTheProjectItselfNorBelowIt() {
        assertLog("project/base-parent.txt",
                "tip: 不能选择本身作为上级。。", "cancel: save",
                "tip: 不能选择下级节点作为上级。", "cancel: save",
                "op save: success");
    }

    @Test
    void statusOperationsRefreshTheForm() {
        List<String> log = assertLog("project/base-refresh.txt", "op save: success",
                "op submit: success", "op refresh: success", "op unsubmit: success", "op refresh: success",
                "op audit: success", "op refresh: success", "op unaudit: success", "op refresh: success");
        assertFalse(log.get(log.indexOf("op save: success") + 1).startsWith("op refresh"));
    }

    @Test
    void groupChangeClearsParentOfOtherGroupAndCreateOrgIsCopied() {
        assertLog("project/base-fields.txt", "value parent = 100", "value parent = null",
                "value useorg = 101", "value org = 101");
    }

    @Test
    void newKindKeepsTheParentOfTheKindShown() {
        assertLog("project/kind-new.txt", "op new: success", "value $status = ADDNEW", "value parent = 10",
                "op new: success", "value parent = null");
    }

    @Test
    void savedStatusIsNotifiedOnTheParentView() {
        assertLog("project/status-save.txt", "op save: success", "[bd_project] success: 保存成功");
    }
}
