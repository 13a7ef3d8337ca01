/*
 * Scripts for a project's WBS list and WBS form.
 */
package kd.bd.assistant.formplugin.wbs;

import static standin.Scripts.assertLog;

import org.junit.jupiter.api.Test;

/** Jobs WBS1-WBS7: the WBS list and form of a project. */
class WbsJobsTest {
    @Test
    void listDefaultsToTheFirstAuditedProjectAndItsTree() {
        // The list caches default project 100 and builds its tree; a scheme query with no project
        // filter, or an empty one, throws, and new WBS forms open for projects 100 and 102.
        assertLog("wbs/list.txt", "value cache.defprojectid = 100", "value $tree = 0 研发平台(P01) [2 立项, 1 设计, 3 施工]",
                "children 0: 2 立项, 1 设计",
                "exception: KDBizException: 方案查询未设置项目号过滤条件。", "exception: KDBizException: 方案查询项目号过滤条件值不能为空。",
                "showForm: bd_wbs status=ADDNEW show=MainNewTabPage params={project=100}",
                "showForm: bd_wbs status=ADDNEW show=MainNewTabPage params={project=102}");
    }

    @Test
    void newOrCopiedWbsTakesTheProjectAndItsKindParameters() {
        // After the edit sets isplan to false, a copy takes true again from the project kind.
        assertLog("wbs/edit.txt", "value project = 100", "value isplan = true", "value ischeck = false", "value isinvoice = true",
                "value isplan = false", "op copy: success", "value isplan = true", "value isinvoice = true");
    }
}
