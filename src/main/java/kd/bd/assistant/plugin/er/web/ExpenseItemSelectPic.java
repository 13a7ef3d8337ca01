/*
 * Runs an icon picker that lists every stored expense item icon as a grid row. The user can
 * recolour all rows with one of seven preset colours, and the clicked row is remembered in the
 * page cache. On confirm, that icon is returned to the parent form with the chosen colour. Each
 * row value is the icon path and a colour joined by a comma, and confirm relies on that last comma
 * to swap in the colour held in the model's "color" field.
 */
package kd.bd.assistant.plugin.er.web;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.ORM;

import org.apache.commons.lang3.StringUtils;

public class ExpenseItemSelectPic extends AbstractBasePlugIn implements RowClickEventListener {

    @Override
    public void initialize() {
        super.initialize();
        //添加按钮事件
        for (int i = 0;i<18;i++) {
            this.addClickListeners("btn_confirm","btn_cancle",
                    "label_1","label_2",
                    "label_3","label_4",
                    "label_5","label_6",
                    "label_7");
        }

        // Registers this plugin for row clicks so entryRowClick can cache the picked icon.
        AbstractGrid grid = this.getView().getControl("entryentity");
        grid.addRowClickListener(this);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        ORM orm = ORM.create();
        DynamicObject expenseItemPic = orm.newDynamicObject("er_expenseitempic");
        DynamicObjectCollection entry = expenseItemPic.getDynamicObjectCollection("entryentity");

        // Loads all stored icons with no filter; paths starting with "icon" are relative and get
        // the client context path prepended, others are kept as they are.
        DynamicObjectCollection expenseItemIcons = orm.query("er_expenseitempic", "id,icon", null);
        String server = RequestContext.get().getClientFullContextPath();
        for (DynamicObject expenseItemIcon : expenseItemIcons) {
            DynamicObject entryObj = entry.addNew();
            String iconUrl = (String)expenseItemIcon.get("icon");
            if(!StringUtils.isBlank(iconUrl) && StringUtils.startsWith(iconUrl, "icon")){
                iconUrl = server + iconUrl;
            }
            // New rows start with the default colour, the same one confirm falls back to.
            String iconValue = iconUrl + ",#6286F5";
            entryObj.set("iconfield", iconValue);
        }

        e.setDataEntity(expenseItemPic);
    }

    public void changeIconBackColor(String color){
        ORM orm = ORM.create();
        IDataModel model = this.getModel();
        // Rebuilds each grid row's value from the query row at the same index, joined with the new
        // colour.
        DynamicObjectCollection expenseItemIcons = orm.query("er_expenseitempic", "id,icon", null);
        String server = RequestContext.get().getClientFullContextPath();

        for (int i = 0; i < expenseItemIcons.size(); i++) {
            DynamicObject entryObj = expenseItemIcons.get(i);
            String iconUrl = entryObj.getString("icon");
            if(!StringUtils.isBlank(iconUrl) && StringUtils.startsWith(iconUrl, "icon")){
                iconUrl = server + iconUrl;
            }
            String iconValue = iconUrl + "," + color;
            model.setValue("iconfield", iconValue, i);
        }
        // Stores the colour so confirm can apply it even to a row cached before the colour
        // changed.
        model.setValue("color", color);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "btn_confirm":
                String iconfield = this.getPageCache().get("iconfield");
                String color = model.getDataEntity().getString("color");
                // A blank color (none chosen) is replaced with the default #6286F5.
                if(StringUtils.isBlank(color)){
                    color = "#6286F5";
                }
                // No row clicked yet means nothing is cached, so confirm shows an error and stays
                // open. Example: cached "icon/a.png,#6286F5" with colour #F4984E returns
                // "icon/a.png,#F4984E".
                if(iconfield != null){
                    // The row's value is "url,row colour"; the chosen colour takes the colour's place.
                    iconfield = StringUtils.substringBeforeLast(iconfield, ",") + "," + color;
                }else{
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择图标！", "ExpenseItemSelectPic_0", "bd-assistant-formplugin", new Object[0]));
                    return;
                }
                getView().returnDataToParent(iconfield);
                // Marks the model unchanged before closing, after the value has been sent to the
                // parent.
                getModel().setDataChanged(false);
                getView().close();
                break;

            case "btn_cancle":
                getView().close();
                break;

            case "label_1":
                changeIconBackColor("#6286F5");
                break;

            case "label_2":
                changeIconBackColor("#55A0F5");
                break;

            case "label_3":
                changeIconBackColor("#2EC6C8");
                break;

            case "label_4":
                changeIconBackColor("#99CA71");
                break;

            case "label_5":
                changeIconBackColor("#F4984E");
                break;

            case "label_6":
                changeIconBackColor("#E5809D");
                break;

            case "label_7":
                changeIconBackColor("#B5A1DD");
                break;

        }
    }


    @Override
    public void entryRowClick(RowClickEvent rowClickEvent) {
        int index = rowClickEvent.getRow();
        // A negative row index means no row was hit and is ignored.
        if(index < 0) return;
        DynamicObject iconObject = this.getModel().getEntryEntity("entryentity").get(index);
        String iconfield = iconObject.getString("iconfield");
        // Only the latest clicked row is kept; confirm reads this cache key.
        this.getPageCache().put("iconfield", iconfield);

    }

    @Override
    public void entryRowDoubleClick(RowClickEvent rowClickEvent) {

    }
}
