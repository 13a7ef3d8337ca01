/*
 * Opens the PC main page form bd_pcmainpage_s as a main tab in the container tabap when the
 * labelapbase control is clicked. The page id of that tab is kept in the page cache, so later
 * clicks reactivate the same tab instead of opening another.
 */
package kd.bd.assistant.plugin.mainpage;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 工作台-> pc端主页
 */
public class WidgetPCShowBasePlugin extends AbstractFormPlugin{
	
	@Override
	public void initialize() {
		this.addClickListeners(new String[] { "labelapbase" });
	}
	
	@Override
	public void click(EventObject evt) {
		Control btn = (Control) evt.getSource();
		if ("labelapbase".equalsIgnoreCase(btn.getKey())){
			showExpenseTab();
		}
	}
	
	private void showExpenseTab() {
		String pageId = null;
		// Before the first click nothing is cached under pageId, so the lookup starts from a null
		// id.
		pageId = this.getPageCache().get("pageId");
		IFormView childView = this.getView().getView(pageId);
		// A null view, as before any id is stored, leads to opening a new tab. A found view is
		// reused.
		if (childView == null) {
			FormShowParameter para = new FormShowParameter();
			para.getOpenStyle().setTargetKey("tabap");
			para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			para.setFormId("bd_pcmainpage_s");
			// The page id is taken from the parameter and cached before showForm. The next click
			// can then look up exactly the view opened here.
			this.getPageCache().put("pageId",para.getPageId());
			this.getView().showForm(para);
		} else {
			// Activation alone changes only the server-side view. sendFormAction then passes the
			// child view on through the parent view.
			childView.activate();
			this.getView().sendFormAction(childView);
		}
	}
}
