/*
 * Serves as a click launcher for the web main page. initialize registers pairs of controls, a text
 * key and an image key, and click maps either key of a pair to one target form. Each target opens
 * through one of three helpers, and each helper builds a show parameter that places the form as a
 * new tab page in the container _submaintab_. showListForm opens an entity's list, showDynamicForm
 * opens a form by its own id, and showAttachBillEntityForm opens a named list layout over an
 * entity with a localized caption. Clicks on keys that match no branch do nothing.
 */
package kd.bd.assistant.plugin.mainpage;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * Implementing ClickListener lets the plugin itself receive the click events of the controls
 * registered in initialize.
 */
public class WebMainPagePlugin extends AbstractFormPlugin implements ClickListener {

	/**
	 * 初始化插件
	 */
	@Override
	public void initialize() {
		// Each array pairs a label key with its image key, and click has a branch that accepts
		// both keys of the pair. Adding an entry here therefore needs a matching branch there, or
		// the click does nothing.
		this.addClickListeners(new String[] { "bos_orgunitview", "tripreqimg3" });
		// tripreqimg42 is registered here and again for bos_userviewlist below. In click the
		// bos_usertreelistview branch comes first, so it handles this image.
		this.addClickListeners(new String[] { "bos_usertreelistview", "tripreqimg42" });
		
		this.addClickListeners(new String[] { "perm_admin", "tripreqimg2" });
		this.addClickListeners(new String[] { "bos_orgviewlist", "tripreqimg4" });
		// The image key repeats the one registered for bos_usertreelistview, so in click it never
		// reaches the bos_userviewlist branch.
		this.addClickListeners(new String[] { "bos_userviewlist", "tripreqimg42" });
		this.addClickListeners(new String[] { "bos_maindatactlview", "tripreqimg43" });
		this.addClickListeners(new String[] { "bos_org_position", "tripreqimg431" });
		this.addClickListeners(new String[] { "bos_org_positioncategory", "tripreqimg4311" });
		this.addClickListeners(new String[] { "bos_org_diff", "tripreqimg43111" });
		this.addClickListeners(new String[] { "perm_permitem", "tripreqimg5" });
		this.addClickListeners(new String[] { "perm_functionperm", "tripreqimg6" });
		this.addClickListeners(new String[] { "perm_userperm_direct", "tripreqimg5111" });
		this.addClickListeners(new String[] { "perm_roleadmin", "tripreqimg51111" });
		this.addClickListeners(new String[] { "perm_userassignperm", "tripreqimg521" });
		this.addClickListeners(new String[] { "perm_operationrule_edit", "tripreqimg5211" });
		this.addClickListeners(new String[] { "perm_operationruleassign", "tripreqimg5212" });
		
		this.addClickListeners(new String[] { "bd_bizpartner", "tripreqimg22" });
		this.addClickListeners(new String[] { "bd_customer2", "tripreqimg_customer2" });
		this.addClickListeners(new String[] { "bd_supplier2", "tripreqimg_supplier2" });
		this.addClickListeners(new String[] { "bos_bizpartneruser", "tripreqimg221" });
		
		this.addClickListeners(new String[] { "bd_material", "tripreqimg14" });
		this.addClickListeners(new String[] { "bd_settlementtype", "tripreqimg15" });
		this.addClickListeners(new String[] { "bd_accountingitems", "tripreqimg17" });
		this.addClickListeners(new String[] { "bd_measureunits", "tripreqimg18" });
		this.addClickListeners(new String[] { "bd_measureunitsgroup", "tripreqimg181" });
		this.addClickListeners(new String[] { "bd_finorg_tree", "tripreqimg20" });
		this.addClickListeners(new String[] { "bd_country", "tripreqimg21" });
		this.addClickListeners(new String[] { "bd_admindivisionlist", "tripreqimg2212" });
		
		// The keys in this group and the bas_ pairs below follow their own naming rather than a
		// numbered tripreqimg key, and click tests them by these exact names.
		this.addClickListeners(new String[] { "bd_trip_demo", "bd_trip_demo_img" });
		this.addClickListeners(new String[] { "bd_bddefctrlstrtgy", "tripreqimg222" });
		this.addClickListeners(new String[] { "bd_bdctrlstrtgy_dyform", "tripreqimg223" });
		this.addClickListeners(new String[] { "bd_bebank", "tripreqimg2213" });
		this.addClickListeners(new String[] { "bd_workcalendar", "tripreqimg22131" });
		this.addClickListeners(new String[] { "bd_periodoutline_tree", "tripreqimg23" });
		this.addClickListeners(new String[] { "bd_currency", "tripreqimg24" });
		this.addClickListeners(new String[] { "bd_exrate_tree", "tripreqimg25" });
		this.addClickListeners(new String[] { "bd_accountbooks", "tripreqimg26" });
		this.addClickListeners(new String[] { "bd_accountbookstype", "tripreqimg27" });
		this.addClickListeners(new String[] { "bd_accounttable", "tripreqimg28" });
		this.addClickListeners(new String[] { "bd_account", "tripreqimg29" });
		this.addClickListeners(new String[] { "accsysconfig", "tripreqimg30" });
		this.addClickListeners(new String[] { "bd_exratetable", "tripreqimg251" });
		
		this.addClickListeners(new String[] { "bos_coderule", "tripreqimg231" });
		this.addClickListeners(new String[] { "bos_coderule_list", "tripreqimg2314" });
		
		this.addClickListeners(new String[] { "sch_schedule", "tripreqimg2311" });
		this.addClickListeners(new String[] { "sch_job", "tripreqimg2312" });
		this.addClickListeners(new String[] { "sch_task", "tripreqimg2313" });
		
		this.addClickListeners(new String[] { "bas_externalsys", "bas_externalsysimg" });
		this.addClickListeners(new String[] { "bas_datatype", "bas_datatypeimg" });
	}

	/**
	 * 单击控件事件
	 */
	@Override
	public void click(EventObject evt) {
		// The event source is cast to Control so its key can be read. Every registered key is
		// compared as a string below.
		Control c = (Control) evt.getSource();
		// Lowercasing makes the match ignore case, because every literal below is lowercase. For
		// example, a control keyed BD_Material still opens bd_material.
		String key = c.getKey().toLowerCase();

		// The chain is tested from top to bottom and stops at the first match, so a key listed in
		// two branches always goes to the earlier one.
		if ("bos_orgunitview".equals(key) || "tripreqimg3".equals(key)) {
			// Opens the layout bos_orgunitview over the entity bos_org, with its caption loaded by
			// resource id WebMainPagePlugin_0.
			showAttachBillEntityForm("bos_orgunitview", "bos_org",ResManager.loadKDString("组织单元视图", "WebMainPagePlugin_0", "bd-assistant-formplugin"));
		} else if ("bos_usertreelistview".equals(key) || "tripreqimg42".equals(key)) {
			showAttachBillEntityForm("bos_usertreelistview", "bos_user",ResManager.loadKDString("人员", "WebMainPagePlugin_1", "bd-assistant-formplugin"));
		} else if ("perm_admin".equals(key) || "tripreqimg2".equals(key)) {
			this.showListForm("perm_admin");
		} else if ("bos_orgviewlist".equals(key) || "tripreqimg4".equals(key)) {
			// This branch and the bos_maindatactlview branch open different layouts over the same
			// entity bd_orgtree_addorg, each with its own caption.
			this.showAttachBillEntityForm("bos_orgviewlist", "bd_orgtree_addorg",ResManager.loadKDString("行政组织视图", "WebMainPagePlugin_2", "bd-assistant-formplugin"));
		} else if ("bos_userviewlist".equals(key) || "tripreqimg42".equals(key)) {
			// Reached only through the bos_userviewlist key, because the earlier branch already
			// matches tripreqimg42 and opens the person list.
			this.showDynamicForm("bos_userviewlist");
		} else if ("bos_maindatactlview".equals(key) || "tripreqimg43".equals(key)) {
			this.showAttachBillEntityForm("bos_maindatactlview", "bd_orgtree_addorg",ResManager.loadKDString("主数据控制视图", "WebMainPagePlugin_3", "bd-assistant-formplugin"));
		} else if ("bos_org_position".equals(key) || "tripreqimg431".equals(key)) {
			this.showListForm("bos_org_position");
		} else if ("bos_org_positioncategory".equals(key) || "tripreqimg4311".equals(key)) {
			this.showListForm("bos_org_positioncategory");
		} else if ("bos_org_diff".equals(key) || "tripreqimg43111".equals(key)) {
			// Here the opened form id differs from the control key: bos_org_diff opens
			// bos_org_yzjdiff.
			this.showDynamicForm("bos_org_yzjdiff");
		} else if ("perm_permitem".equals(key) || "tripreqimg5".equals(key)) {
			this.showListForm("perm_permitem");
		} else if ("perm_functionperm".equals(key) || "tripreqimg6".equals(key)) {
			this.showListForm("perm_functionperm");
		} else if ("perm_userperm_direct".equals(key) || "tripreqimg5111".equals(key)) {
			this.showDynamicForm("perm_userperm_direct");
		} else if ("perm_roleadmin".equals(key) || "tripreqimg51111".equals(key)) {
			this.showListForm("perm_roleadmin");
		} else if ("perm_userassignperm".equals(key) || "tripreqimg521".equals(key)) {
			this.showDynamicForm("perm_userassignperm");
		} else if ("perm_operationrule_edit".equals(key) || "tripreqimg5211".equals(key)) {
			this.showDynamicForm("perm_operationrule_edit");
		} else if ("perm_operationruleassign".equals(key) || "tripreqimg5212".equals(key)) {
			this.showDynamicForm("perm_operationruleassign");
		} else if ("bd_bizpartner".equals(key) || "tripreqimg22".equals(key)) {
			this.showListForm("bd_bizpartner");
		} else if ("bd_customer2".equals(key) || "tripreqimg_customer2".equals(key)) {
			this.showListForm("bd_customer2");
		} else if ("bd_supplier2".equals(key) || "tripreqimg_supplier2".equals(key)) {
			this.showListForm("bd_supplier2");
		} else if ("bos_bizpartneruser".equals(key) || "tripreqimg221".equals(key)) {
			this.showListForm("bos_bizpartneruser");
		} else if ("bd_material".equals(key) || "tripreqimg14".equals(key)) {
			this.showListForm("bd_material");
		} else if ("bd_settlementtype".equals(key) || "tripreqimg15".equals(key)) {
			this.showListForm("bd_settlementtype");
		} else if ("bd_accountingitems".equals(key) || "tripreqimg17".equals(key)) {
			this.showListForm("bd_accountingitems");
		} else if ("bd_measureunits".equals(key) || "tripreqimg18".equals(key)) {
			this.showListForm("bd_measureunits");
		} else if ("bd_measureunitsgroup".equals(key) || "tripreqimg181".equals(key)) {
			this.showListForm("bd_measureunitsgroup");
		} else if ("bd_finorg_tree".equals(key) || "tripreqimg20".equals(key)) {
			this.showListForm("bd_finorg_tree");
		} else if ("bd_country".equals(key) || "tripreqimg21".equals(key)) {
			this.showListForm("bd_country");
		} else if ("bd_admindivisionlist".equals(key) || "tripreqimg2212".equals(key)) {
			// Opens the layout bd_admindivisionlist over the entity bd_admindivision, with the
			// caption from resource WebMainPagePlugin_4.
			this.showAttachBillEntityForm("bd_admindivisionlist", "bd_admindivision",ResManager.loadKDString("行政区划(树)", "WebMainPagePlugin_4", "bd-assistant-formplugin"));
		} else if ("bd_trip_demo".equals(key) || "bd_trip_demo_img".equals(key)) {
			// The demo keys open the list of the entity clbxd_demo_v1, whose id shares nothing
			// with the control keys.
			this.showListForm("clbxd_demo_v1");
		} else if ("bd_bddefctrlstrtgy".equals(key) || "tripreqimg222".equals(key)) {
			// The key bd_bddefctrlstrtgy opens a dynamic form with the _dyform suffix, the same
			// form id the next branch opens by its own key.
			this.showDynamicForm("bd_bddefctrlstrtgy_dyform");
		} else if ("bd_bdctrlstrtgy_dyform".equals(key) || "tripreqimg223".equals(key)) {
			this.showDynamicForm("bd_bdctrlstrtgy_dyform");
		} else if ("bd_bebank".equals(key) || "tripreqimg2213".equals(key)) {
			this.showListForm("bd_bebank");
		} else if ("bd_workcalendar".equals(key) || "tripreqimg22131".equals(key)) {
			// The calendar keys open the form bd_workcalendar_edit, not a form named after the
			// key.
			this.showDynamicForm("bd_workcalendar_edit");
		} else if ("bd_periodoutline_tree".equals(key) || "tripreqimg23".equals(key)) {
			this.showListForm("bd_periodoutline_tree");
		} else if ("bd_currency".equals(key) || "tripreqimg24".equals(key)) {
			this.showListForm("bd_currency");
		} else if ("bd_exrate_tree".equals(key) || "tripreqimg25".equals(key)) {
			this.showListForm("bd_exrate_tree");
		} else if ("bd_accountbooks".equals(key) || "tripreqimg26".equals(key)) {
			this.showListForm("bd_accountbooks");
		} else if ("bd_accountbookstype".equals(key) || "tripreqimg27".equals(key)) {
			this.showListForm("bd_accountbookstype");
		} else if ("bd_accounttable".equals(key) || "tripreqimg28".equals(key)) {
			this.showListForm("bd_accounttable");
		} else if ("bd_account".equals(key) || "tripreqimg29".equals(key)) {
			this.showListForm("bd_account");
		} else if ("accsysconfig".equals(key) || "tripreqimg30".equals(key)) {
			// The key accsysconfig maps to the list of gl_accsysconfig, so the prefix is added
			// here.
			this.showListForm("gl_accsysconfig");
		} else if ("bd_exratetable".equals(key) || "tripreqimg251".equals(key)) {
			this.showListForm("bd_exratetable");
		} else if ("bos_coderule".equals(key) || "tripreqimg231".equals(key)) {
			this.showListForm("bos_coderule");
		} else if ("bos_coderule_list".equals(key) || "tripreqimg2314".equals(key)) {
			this.showDynamicForm("bos_coderule_list");
		} else if ("sch_schedule".equals(key) || "tripreqimg2311".equals(key)) {
			this.showListForm("sch_schedule");
		} else if ("sch_job".equals(key) || "tripreqimg2312".equals(key)) {
			this.showListForm("sch_job");
		} else if ("sch_task".equals(key) || "tripreqimg2313".equals(key)) {
			this.showListForm("sch_task");
		} else if ("bas_externalsys".equals(key) || "bas_externalsysimg".equals(key)) {
			this.showListForm("bas_externalsys");
		} else if ("bas_datatype".equals(key) || "bas_datatypeimg".equals(key)) {
			// This is the last branch. There is no else, so any other key falls through silently.
			this.showListForm("bas_datatype");
		}
	}

	/**
	 * 通过形态打开列表界面
	 * 
	 * @param fid
	 *            列表界面编码
	 */
	private void showListForm(String fid) {
		// Only the bill form id is set, so the list layout stays whatever ListShowParameter
		// defaults to. showAttachBillEntityForm is the helper that names the layout.
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId(fid);
		// All three helpers use the target _submaintab_ with NewTabPage, so every form opened from
		// this page lands in that one container.
		parameter.getOpenStyle().setTargetKey("_submaintab_");
		parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
		getView().showForm(parameter);
	}

	/**
	 * 通过形态打开动态表单界面
	 * 
	 * @param fid
	 *            表单界面编码
	 */
	private void showDynamicForm(String fid) {
		// Here the id is set as the form id rather than a bill form id, so fid must name a form
		// that can open on its own, not an entity to be listed.
		FormShowParameter para = new FormShowParameter();
		para.getOpenStyle().setTargetKey("_submaintab_");
		para.getOpenStyle().setShowType(ShowType.NewTabPage);
		para.setFormId(fid);
		getView().showForm(para);
	}
	/**
	 * fid names the list layout, BillEntityId names the entity it lists, and caption becomes the
	 * tab title. click uses this for tree views and for entities shown through more than one
	 * layout.
	 */
	private void showAttachBillEntityForm(String fid,String BillEntityId,String caption){
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId(fid);
		parameter.setBillFormId(BillEntityId);
		parameter.setCaption(caption);
		parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
		parameter.getOpenStyle().setTargetKey("_submaintab_");
		getView().showForm(parameter);
	}
}
