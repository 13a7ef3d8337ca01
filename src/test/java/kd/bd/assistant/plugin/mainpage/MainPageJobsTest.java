/*
 * Checks that main page tiles and workbench widgets open the right forms through assertLog. Tiles
 * open lists, plain forms and tree views in a new sub-tab, and widgets open the main page and
 * their lists in the tabap target.
 */
package kd.bd.assistant.plugin.mainpage;

import static standin.Scripts.assertLog;

import org.junit.jupiter.api.Test;

/** Jobs MP1-MP6: the main page tiles and the workbench widgets. */
class MainPageJobsTest {
    /**
     * Suffix shared by tiles that open in a new tab under the sub-main tab; list tiles appear with
     * a null form id and a bill name.
     */
    private static final String TAB = " status=ADDNEW show=NewTabPage target=_submaintab_";

    /**
     * List tiles log a null form id, direct forms log their own id, and view tiles add the bound
     * bill and a caption.
     */
    @Test
    void tilesAndTheirImagesOpenListsFormsAndViews() {
        assertLog("mainpage/tiles.txt",
                "showForm: null bill=bd_material" + TAB, "showForm: null bill=bd_currency" + TAB,
                "showForm: null bill=sch_schedule" + TAB, "showForm: null bill=clbxd_demo_v1" + TAB,
                "showForm: null bill=gl_accsysconfig" + TAB,
                "showForm: bos_userviewlist" + TAB, "showForm: perm_userperm_direct" + TAB, "showForm: bos_org_yzjdiff" + TAB,
                "showForm: bd_bddefctrlstrtgy_dyform" + TAB, "showForm: bd_workcalendar_edit" + TAB,
                "showForm: bos_orgunitview bill=bos_org status=ADDNEW caption=组织单元视图 show=NewTabPage target=_submaintab_",
                "showForm: bos_usertreelistview bill=bos_user status=ADDNEW caption=人员 show=NewTabPage target=_submaintab_",
                "showForm: bos_orgviewlist bill=bd_orgtree_addorg status=ADDNEW caption=行政组织视图 show=NewTabPage target=_submaintab_",
                "showForm: bos_maindatactlview bill=bd_orgtree_addorg status=ADDNEW caption=主数据控制视图 show=NewTabPage "
                        + "target=_submaintab_",
                "showForm: bd_admindivisionlist bill=bd_admindivision status=ADDNEW caption=行政区划(树) show=NewTabPage "
                        + "target=_submaintab_");
    }

    /**
     * The main page opens once and a later click only activates it; each list widget opens its own
     * list in the same target.
     */
    @Test
    void widgetsOpenTheMainPageOnceAndTheirLists() {
        assertLog("mainpage/widgets.txt", "showForm: bd_pcmainpage_s status=ADDNEW show=MainNewTabPage target=tabap",
                "[bd_pcmainpage_s] activate: bd_pcmainpage_s",
                "showForm: bos_list bill=bd_currency status=ADDNEW show=MainNewTabPage target=tabap",
                "showForm: bos_list bill=basedata_period status=ADDNEW show=MainNewTabPage target=tabap");
    }
}
