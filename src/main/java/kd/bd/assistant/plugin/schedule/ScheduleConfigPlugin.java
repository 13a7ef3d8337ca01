/*
 * Drives the edit form of one scheduled-task configuration, which either targets a bill entity
 * with a filter or names an interface service. Field changes reset dependent fields and toggle
 * required marks. beforeBindData rebuilds the filter grid for the chosen bill entity and refills
 * it from the saved JSON. The save operation copies the schedule's number and name and stores both
 * the filter's JSON and its query text. selbillfilter_tag holds the JSON for redisplay, and
 * selbillfilter holds the generated filter string.
 */
package kd.bd.assistant.plugin.schedule;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.util.StringUtils;

/**
 * kd.bd.assistant.plugin.schedule.ScheduleConfigPlugin
 * 
 * @Description: 定时任务配置（单据/接口）
 */
public class ScheduleConfigPlugin extends AbstractBasePlugIn {

	private static final String FILTERGRID = "filtergrid";
	private static final String BILL_NUMBER = "number";
	private static final String SELBILL = "selbill";
	private static final String EXETYPE = "exetype";
	private static final String INTERFACE = "interface";
	private static final String SCH_SCHEDULE = "schschedule";
	/**
	 * Query text built from the filter grid on save; cleared whenever the bill entity, schedule or
	 * execution type changes.
	 */
	public static final String SELBILLFILTER = "selbillfilter";
	/**
	 * Serialized FilterCondition JSON, read back by loadFilterGrid to refill the grid.
	 */
	public static final String SELBILLFILTER_TAG = "selbillfilter_tag";

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 获取变更数据
		ChangeData changeData = e.getChangeSet()[0];
		// Only the first change in the set is handled.
		Object newValue = changeData.getNewValue();
		// A field set to null, as the handlers below do with selbill, never reaches
		// billEntityOnChanged.
		if (newValue == null) {
			return;
		}
		switch (e.getProperty().getName()) {
		case SELBILL:
			billEntityOnChanged();
			break;
		case SCH_SCHEDULE:
			schJobOnChanged();
			break;
		case EXETYPE:
			exeTypeOnChanged((String) newValue);
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		//绑定数据前，根据数据初始化过滤
		this.initBillFilterGrid();
		IDataModel model = this.getModel();
		// Must follow initBillFilterGrid, which sets the grid's entity and an empty condition that
		// this then replaces with the saved one.
		loadFilterGrid(this.getView(), (String) model.getValue(SELBILLFILTER_TAG));
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate op = (AbstractOperate) args.getSource();
		switch (op.getOperateKey()) {
		case "save":
			beforeDoSave(args);
			break;
		default:
			break;
		}
	}

	/**
	 * 保存前，将单据实体和过滤生成sql
	 * @param args
	 */
	private void beforeDoSave(BeforeDoOperationEventArgs args) {
		IDataModel model = this.getModel();
		//保存前将定时任务编码，定时任务名称作为配置编码和名称
		DynamicObject dataEntity = model.getDataEntity();
		// The schedule must be set; its number and name become the config's own.
		DynamicObject schedule =dataEntity.getDynamicObject(SCH_SCHEDULE);
		model.setValue(BILL_NUMBER, schedule.getString("number"));
		model.setValue("name", schedule.getString("name"));
		model.setValue("status", "A");
		//清空字段
		model.setValue(SELBILLFILTER_TAG, null);
		// Both filter fields are cleared first so a save without a grid condition stores no
		// leftover filter.
		model.setValue(SELBILLFILTER, "");
		DynamicObject selEntity = dataEntity.getDynamicObject(SELBILL);
		String exeType = dataEntity.getString(EXETYPE);
		switch (exeType) {
		case "bill":
			//校验单据实体
			if (selEntity == null) {
				args.setCancel(true);
				return;
			}
			model.setValue(INTERFACE,"");
			FilterGrid filterGrid = this.getView().getControl(FILTERGRID);
			FilterGrid.FilterGridState filterState = filterGrid.getFilterGridState();
			//设置过滤表
			if (filterState != null && filterState.getFilterCondition() != null) {
				//将过滤配置信息（原始数据）存入字段
				model.setValue(SELBILLFILTER_TAG, SerializationUtils.toJsonString(filterState.getFilterCondition()));
				// 将过滤配置信息构建成 QFilter，并设置到models 中
				String entityName = selEntity.getString(BILL_NUMBER);
				FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityName), filterState.getFilterCondition(),
						true);
				fb.buildFilter(true);
				if (fb.getQFilter() != null) {
					model.setValue(SELBILLFILTER, fb.getQFilter().toString());
				}
			}
			break;
		case INTERFACE:
			String inteface = dataEntity.getString(INTERFACE);
			// Interface mode needs a non-empty service name of exactly four dot-separated parts,
			// e.g. "a.b.c.d" passes and "a.b.c" is rejected with a tip.
			if (StringUtils.isEmpty(inteface)) {
				args.setCancel(true);
				return;
			}
			//检验服务
			if (inteface.split("\\.").length != 4) {
				this.getView().showTipNotification(ResManager.loadKDString("微服务格式错误","ScheduleConfigPlugin_01","bd-assistant-formplugin"));
				args.setCancel(true);
				return;
			}
			// Interface configs keep no bill entity.
			dataEntity.set(SELBILL, null);
			break;
		default:
			// Any other execution type blocks the save.
			args.setCancel(true);
		}
	}

	/**
	 * 初始化单据过滤表
	 */
	private void initBillFilterGrid() {
		DynamicObject billEntity = (DynamicObject)this.getModel().getValue(SELBILL);
		// Without a chosen bill the grid is left unchanged.
		this.initFilterGrid(this.getView(), billEntity != null ? billEntity.getString(BILL_NUMBER) : null);
	}

	/**
	 * 单据变更后，更新单据过滤词
	 */
	private void billEntityOnChanged() {
		// Resets the grid to the new entity with an empty condition and drops the old filter and
		// interface values, which belong to the previous choice.
		initBillFilterGrid();
		IDataModel model = this.getModel();
		model.setValue(SELBILLFILTER, "");
		model.setValue(SELBILLFILTER_TAG,null);
		model.setValue(INTERFACE, "");
		this.getView().updateView();
	}
	
	/**
	 * 定时任务变更后，清空单据实体
	 */
	private void schJobOnChanged() {
		IDataModel model = this.getModel();
		// A new schedule clears the chosen bill and its filter.
		model.setValue(SELBILL,null);
		model.setValue(SELBILLFILTER, "");
		model.setValue(SELBILLFILTER_TAG,null);
		this.getView().updateView();
	}

	/**
	 * 执行类型变更后，调整各个字段是否必须
	 * @param exeType
	 */
	private void exeTypeOnChanged(String exeType) {
		IDataModel model = this.getModel();
		switch (exeType) {
		case "bill":
			// Bill mode requires selbill and drops the interface value; interface mode does the
			// reverse and also clears the bill filter.
			model.setValue(INTERFACE,null);
			// 设置单据必录
			setMustInput(SELBILL, true);
			// 清空取消接口地址必录
			setMustInput(INTERFACE, false);
			break;
		case INTERFACE:
			model.setValue(SELBILL,null);
			model.setValue(SELBILLFILTER, "");
			model.setValue(SELBILLFILTER_TAG,null);
			// 取消单据必录
			setMustInput(SELBILL, false);
			// 设置接口服务必录
			setMustInput(INTERFACE, true);
			break;
		default:
			break;
		}
		this.getView().updateView();
	}
	
	/**
	 * 设置字段是否必录
	 * @param propName 字段名称
	 * @param mustInput true 是
	 */
	private void setMustInput(String propName,boolean mustInput) {
		// The control key is the same as the field name.
		FieldEdit fieldEdit = this.getView().getControl(propName);
		fieldEdit.setMustInput(mustInput);
	}

	/**
	 * 初始化过滤表
	 * @param formView
	 * @param entityNumber
	 */
    private void initFilterGrid(IFormView formView, String entityNumber) {        
        if (StringUtils.isEmpty(entityNumber)) {
        	return;
        }
        
        FilterGrid filterGrid = formView.getControl(FILTERGRID);
        filterGrid.setEntityNumber(entityNumber);
        // A fresh empty condition, so no condition for the previous entity remains.
        filterGrid.SetValue(new FilterCondition());
        formView.updateView(FILTERGRID);
    }
    
    /**
     * 加载主表的过滤配置信息到查询面板（界面展现用）
     * @param formView
     * @param filterTag
     */
    private void loadFilterGrid(IFormView formView, String filterTag) {
        
        if (StringUtils.isEmpty(filterTag)) {
        	return;
        }
        
        FilterGrid filterGrid = formView.getControl(FILTERGRID);
        // A null result leaves the grid with the empty condition set by initFilterGrid.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
        if (null != filterCondition) {
            filterGrid.SetValue(filterCondition);
        }
    }
}
