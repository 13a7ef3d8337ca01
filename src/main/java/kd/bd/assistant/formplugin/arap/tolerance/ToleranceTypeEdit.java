/*
 * Backs the edit form of a tolerance type, which pairs a numeric field of one bill entity (the
 * controller) with a numeric field of another (the contraster). Picking an entity rebuilds that
 * side's combo from the entity's metadata with its decimal filter fields, and picking a field
 * copies its caption into a matching name field. Saving is cancelled when the two fields have
 * different property classes or when another record already has the same four values. A successful
 * save closes the form. After loading, the key fields are locked once any tolerance scheme entry
 * refers to this type.
 */
package kd.bd.assistant.formplugin.arap.tolerance;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ToleranceTypeEdit extends AbstractBillPlugIn {

    /**
     * Rebuilds both combos from the stored entities so that saved item values show with their
     * captions when the form opens.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
       //管控项字段显示
        setContrastFieldValues("controller", "controlitem");
        //对比项字段显示
        setContrastFieldValues("contraster", "contrastitem");
    }

    /**
     * A new entity makes the old field name meaningless, so its item is cleared after the options
     * are rebuilt. A new item only refreshes its caption.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        switch (key) {
            case "controller":
                setContrastFieldValues(key, "controlitem");
                model.setValue("controlitem", null);
                break;
            case "contraster":
                setContrastFieldValues(key, "contrastitem");
                model.setValue("contrastitem", null);
                break;
            case "controlitem":
                setConFiledName( "controller", key, "controlitemname");
                break;
            case "contrastitem":
                setConFiledName( "contraster", key, "contrastitemname");
                break;
            default:
            	 break;
        }
    }

    /**
     * Looks up the selected entity's metadata by its "id" string and scans its filter fields for
     * one whose name equals the selected item. The first match writes its caption into the name
     * field. With no entity, an empty item or no match, the name field is left as it was.
     */
    private void setConFiledName(String contraer, String conItem, String conItemName){
    	DynamicObject controller = (DynamicObject) this.getModel().getValue(contraer);
        String controlitem = (String) this.getModel().getValue(conItem);
        if(controller != null) {
        	MainEntityType entityType = EntityMetadataCache.getDataEntityType(controller.getString("id"));
        	List<FilterField> filterFields = EntityTypeUtil.getInstance().getFilterFields(entityType);
            for (FilterField field : filterFields) {
                String fieldName = field.getFieldName();
                if (fieldName.equals(controlitem)) {
                	this.getModel().setValue(conItemName, field.getCaption());
            		return;
	            }
	        }
        }
    }

    /***
     *
     * @param billFormFiled 单据类型字段
     * @param billItem 下拉项
     */
    public void setContrastFieldValues(String billFormFiled, String billItem) {

        // A blank number means no entity is chosen, so the combo gets an empty list instead of a
        // metadata lookup.
        if (StringUtils.isBlank(getBillEntityNumber(billFormFiled)))
        {
            ComboEdit amtFieldCombo = (ComboEdit) this.getControl(billItem);
            amtFieldCombo.setComboItems(new ArrayList<>(10));
            return;
        }
        // Keeps only decimal filter fields that findProperty can resolve on the entity itself.
        // beforeDoOperation uses that same lookup, so every offered item can be checked at save.
        List<ComboItem> billItems = new ArrayList<>(10);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(getBillEntityNumber(billFormFiled));
        List<FilterField> filterFields = EntityTypeUtil.getInstance().getFilterFields(entityType);
        for (FilterField field : filterFields) {
            IDataEntityProperty fieldProp = field.getFieldProp();
            if (fieldProp instanceof DecimalProp) {
                String fieldName = field.getFieldName();
                if (entityType.findProperty(fieldName) == null) {
                    continue;
                }
                LocaleString caption = field.getCaption();
                // The caption is what the user sees. The field name is the stored value that
                // setConFiledName and the save check match against.
                ComboItem item = new ComboItem(caption, fieldName);
                billItems.add(item);
	        }
	    }
	    ComboEdit amtFieldCombo = (ComboEdit) this.getControl(billItem);
	    amtFieldCombo.setComboItems(billItems);
	}

    /**
     * Only "save" is checked. With either entity empty the checks are skipped and the save goes on
     * uncancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        AbstractOperate op = (AbstractOperate) e.getSource();
        String key = op.getOperateKey();
        if ("save".equals(key)) {
            DynamicObject controller = (DynamicObject) this.getModel().getValue("controller");
            DynamicObject contraster = (DynamicObject) this.getModel().getValue("contraster");
            if(controller == null || contraster == null) {
            	return;
            }
            String controllerPk = controller.getString("id");
            String controlItem = (String) this.getModel().getValue("controlitem");

            String contrasterPk = contraster.getString("id");
            String contrastItem = (String) this.getModel().getValue("contrastitem");

            MainEntityType controllerType = EntityMetadataCache.getDataEntityType(controllerPk);
            MainEntityType contrasterType = EntityMetadataCache.getDataEntityType(contrasterPk);

            IDataEntityProperty controllerProp = controllerType.findProperty(controlItem);
            IDataEntityProperty contrasterProp = contrasterType.findProperty(contrastItem);
            // Both items must use the same property class. For example, two DecimalProp fields
            // pass, but any mismatch cancels the save. An item left empty has no property to compare.
            if (controllerProp != null && contrasterProp != null && controllerProp.getClass() != contrasterProp.getClass()) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。管控项与对比项的字段类型不一致，请修改。", "ToleranceTypeEdit_0", "bd-assistant-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            // Leaving out the record's own id lets an edited record be saved again without
            // matching itself.
            Long id = (Long) this.getModel().getValue("id");
            // Any other tolerance type with the same controller, contraster and both items, for
            // example the same entity pair and the same two field names, cancels the save.
            boolean existsSameType = QueryServiceHelper.exists("ap_tolerancetype",
                    new QFilter[]{new QFilter("controller", "=", controllerPk),
                            new QFilter("contraster", "=", contrasterPk),
                            new QFilter("controlitem", "=", controlItem),
                            new QFilter("contrastitem", "=", contrastItem),
                            new QFilter("id", "!=", id)});
            if (existsSameType) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。存在相同的管控方、管控项、对比方、对比项的组合，请检查。", "ToleranceTypeEdit_1", "bd-assistant-formplugin", new Object[0]));
                e.setCancel(true);
            }
        }

    }

    /**
     * Closes only when the save succeeds, so a failed save leaves the form open with its messages.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        if ("save".equals(operateKey)) {
            OperationResult operationResult = e.getOperationResult();
            if (operationResult.isSuccess()) {
                this.getView().close();
            }
        }
    }



    /**
     * Returns an empty string when the field holds nothing, and otherwise the primary key of the
     * selected entity as text. setContrastFieldValues treats blank as "no entity chosen".
     */
    public String getBillEntityNumber(String filed) {
        String billEntityNumber = "";
        DynamicObject billEntityDo = (DynamicObject) this.getModel().getValue(filed);
        if (billEntityDo == null) {
            return billEntityNumber;
        }
        billEntityNumber = String.valueOf(billEntityDo.getPkValue());
        return billEntityNumber;
    }

    /**
     * A type already used in a scheme entry keeps its number, name, both entities and both items,
     * because all six are disabled. A new record with a null id skips the lookup.
     */
    @Override
    public void afterLoadData(EventObject e) {
        Object id = getModel().getValue("id");
        if(id != null) {
        	String[] arr = {"number","name","controller","contraster","controlitem", "contrastitem"};
            // Only "id" is loaded, since the result is used just to test whether a referencing
            // scheme exists.
            DynamicObject toScheme =  BusinessDataServiceHelper.loadSingle("ap_tolerancescheme", "id",
            		new QFilter[]{new QFilter("entry.e_tolerancetypeid.id", "=", id)});
            if(toScheme != null) {
            	getView().setEnable(false, arr);
            }
        }
    }
}
