/*
 * Form plugin for a batch-update dialog. When new data is created, and again whenever combofield
 * changes, it makes the same three helper calls in the same order against the view and model.
 * Clicking btnok runs the helper's batchUpdate inside a trace span. Lookups on updatevaluef7 are
 * handed to the helper's filter method. The plugin keeps no state of its own: every call passes
 * the current view, and the model where needed, into static helper methods.
 */
package kd.bd.assistant.plugin.cal;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * Description 物料维度档案单据批量更新，批量更新界面的插件类
 * <p>
 */
public class CalInfoBatchUpdFieldFormPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

	private static final Log log = LogFactory.getLog(CalInfoBatchUpdFieldFormPlugin.class);

	/**
	 * 打开页面，初始化更新值动态表单
	 * 
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {

		super.afterCreateNewData(e);

		// These three calls, in this order, are repeated in propertyChanged, so the dialog is set
		// up the same way on open as after a change of combofield.
		CalInfoBatchUpdFieldHelper.setUpdValVisibility(this.getView());

		CalInfoBatchUpdFieldHelper.setUpdValProp(this.getView(), this.getModel());

		CalInfoBatchUpdFieldHelper.setUpdValOptions(this.getView(), this.getModel());

	}

	/**
	 * 更新字段改变，切换更新值动态表单
	 * 
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);

		String key = e.getProperty().getName();

		// Only combofield triggers a refresh; a change to any other field, including the update
		// value itself, leaves the dialog as it is.
		if ("combofield".equals(key)) {

			CalInfoBatchUpdFieldHelper.setUpdValVisibility(this.getView());

			CalInfoBatchUpdFieldHelper.setUpdValProp(this.getView(), this.getModel());

			CalInfoBatchUpdFieldHelper.setUpdValOptions(this.getView(), this.getModel());
		}
	}

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);

		this.addClickListeners("btnok");

		// The cast assumes updatevaluef7 is a basedata field on this form, and registering here is
		// what routes its lookups to beforeF7Select below.
		BasedataEdit updatevaluef7 = this.getControl("updatevaluef7");
		updatevaluef7.addBeforeF7SelectListener(this);
	}

	@Override
	public void click(EventObject evt) {

		super.click(evt);

		// Keys are lower-cased before matching, so a control key of BTNOK still reaches the btnok
		// case.
		String key = ((Control) evt.getSource()).getKey().toLowerCase();

		switch (key) {
		case "btnok":
			// Try-with-resources closes the span even when batchUpdate throws.
			try (TraceSpan span = Tracer.create("bd CalInfoBatchUpdFieldFormPlugin", "click:CalInfoBatchUpdFieldHelper.batchUpdate")) {
				// 执行批量更新
				log.info("click ok button, execute bd CalInfoBatchUpdFieldHelper.batchUpdate");
				CalInfoBatchUpdFieldHelper.batchUpdate(this.getView(), this.getModel());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent f7Event) {

		BasedataEdit edit = (BasedataEdit) f7Event.getSource();

		// updatevaluef7 is the only field this plugin registers itself for, so other keys fall
		// through to the empty default.
		switch (edit.getKey()) {
		case "updatevaluef7":
			CalInfoBatchUpdFieldHelper.updValF7Filter(f7Event, this.getView());
			break;
		default:
			break;
		}
	}

}
