/*
 * Maintains one staff member's bank accounts on a form keyed by the user chosen in "fuserfield".
 * Choosing a user fills the department name and position from the first row of that user's
 * "entryentity". It then clears the "bankaccounts" grid and refills it from the stored
 * "staffbankcard" record whose "fuserfield" equals the user's masterid, pointing the form's "id"
 * at that record. Ticking "fisdefault" on one grid row unticks every other row. Adding a row
 * requires a chosen user, and a new row gets that user's name as account user name.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.StringUtils;

import org.apache.log4j.Logger;

public class StaffBankCardFormPlugin extends AbstractFormPlugin {
    private static Logger logger = Logger.getLogger(StaffBankCardFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String pName = e.getProperty().getName();
        ChangeData[] changes = e.getChangeSet();
        // Only the first entry of the change set is read, so both the new value and the row index
        // come from that entry alone.
        Object valueObj = changes[0].getNewValue();
        switch (pName) {
            case "fuserfield":
                // Department and position are filled before the grid is reloaded, and both helpers
                // work from the newly chosen user.
                fillOrgPositions(valueObj);
                fillLines(valueObj);
                break;
            case "fisdefault":
                // Only a change to true resets the other rows; unticking a row leaves the rest
                // unchanged, so the grid can end up with no default row.
                if (valueObj != null && (Boolean) valueObj) {
                    doIsDefault(changes[0].getDataEntity(), changes[0].getRowIndex());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Fills department name and position from the bound user when data is bound; with no user
        // the helper returns and both fields stay as they are.
        this.fillOrgPositions(this.getModel().getValue("fuserfield"));
    }

    /**
     * 将是否默认选中中的行1赋值true时，其他行将赋值为false
     *
     * @param currentLine
     * @param rowIndex
     */
    private void doIsDefault(DynamicObject currentLine, int rowIndex) {
        DynamicObjectCollection lines = this.getModel().getEntryEntity("bankaccounts");
        int index = 0;
        // Walks every row by position, so only the row at rowIndex ends up true. For example, with
        // three rows and rowIndex 1, rows 0 and 2 become false and row 1 becomes true.
        for (DynamicObject o : lines) {
            // 选中行为true，其他行为false
            if (index != rowIndex) {
                o.set("fisdefault", false);
            } else {
                o.set("fisdefault", true);
            }
            index++;
        }
        // The flags are set on the row objects directly rather than through the model, so the grid
        // is refreshed afterwards to show them.
        getView().updateView("bankaccounts");
    }

    /**
     * Shows the department name and localized position of the user's first "entryentity" row. A
     * null user leaves both fields unchanged, while a user with no rows, or whose first row has no
     * department, gets " | " and an empty position.
     */
    private void fillOrgPositions(Object valueObject) {
        if (valueObject == null) {
            return;
        }
        DynamicObject value = (DynamicObject) valueObject;
        DynamicObjectCollection dpts = value.getDynamicObjectCollection("entryentity");
        if (dpts != null && !dpts.isEmpty() && dpts.get(0) != null) {
            DynamicObject dpt = (DynamicObject) dpts.get(0).get("dpt");
            if (dpt == null) {
                // A row with no department shows the " | " placeholder and an empty "position".
                getModel().setValue("dptname", " | ");
                getModel().setValue("position", "");
                return;
            }
            String dptName = dpt.getString("name");
			String position = dpts.get(0).getLocaleString("position").getLocaleValue();
            // A missing localized position becomes an empty string, so the field is set to ""
            // rather than null.
            position = position == null ? "" : position;
            getModel().setValue("dptname", dptName);
            getModel().setValue("position", position);
        } else {
            getModel().setValue("dptname", " | ");
            getModel().setValue("position", "");
        }

    }

    private void fillLines(Object valueObject) {
        // The grid is cleared before the null check, so clearing the user also empties the grid.
        getModel().deleteEntryData("bankaccounts");
        if (valueObject == null) {
            return;
        }
		// The lookup key is the masterid of the user read back from the model, not from the value
		// passed in.
		Long userId = ((DynamicObject) getModel().getValue("fuserfield")).getLong("masterid");
        // The query yields one flat row per stored bank account, each repeating the header "id"; a
        // user with two accounts gives two rows with the same "id".
        DynamicObjectCollection accounts = QueryServiceHelper.query("staffbankcard",
                "id,bankaccounts.id,bankaccounts.faccno,bankaccounts.faccusername,bankaccounts.ffinorginfoid," +
                        "bankaccounts.fisdefault," +
                        "bankaccounts.fcurrencyid,bankaccounts.fremark", new QFilter[]{new QFilter("fuserfield", "=",
                        userId)});
        if (accounts != null && !accounts.isEmpty()) {

            // Setting the form's "id" to the stored record's id ties the form to that record; when
            // nothing matches, the id is cleared instead.
            getModel().setValue("id", accounts.get(0).getLong("id"));
            // 通过TableValueSetter 批量填充分录
            TableValueSetter vs = new TableValueSetter();
            // The addRow arguments are matched to these fields by position, so the field list and
            // each addRow call must stay in the same order.
            vs.addField("id");
            vs.addField("faccno");
            vs.addField("faccusername");
            vs.addField("ffinorginfoid");
            vs.addField("fcurrencyid");
            vs.addField("fisdefault");
            vs.addField("fremark");
            for (DynamicObject account : accounts) {
                vs.addRow(account.getString("bankaccounts.id"),
                        account.getString("bankaccounts.faccno"),
                        account.getString("bankaccounts.faccusername"),
                        account.getString("bankaccounts.ffinorginfoid"),
                        account.getLong("bankaccounts.fcurrencyid"),
                        account.getBoolean("bankaccounts.fisdefault"),
                        account.getString("bankaccounts.fremark"));
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            ((AbstractFormDataModel) this.getModel()).getDataEntity().getDataEntityState().setFromDatabase(true);
            model.batchCreateNewEntryRow("bankaccounts", vs);
            getView().updateView("bankaccounts");
        } else {
            getModel().setValue("id", null);
        }
    }

    private String getCreditLevelByTask(String userId) {
        String creditLevelInfo = "";
        DynamicObject userArchive = getCreditInfoByTask(userId);
        if (userArchive != null) {
            String curLevName = userArchive.getString("creditlevel.name");
            BigDecimal curLevScoreBG = userArchive.getBigDecimal("creditvalue");
            curLevScoreBG = curLevScoreBG.setScale(1, RoundingMode.HALF_DOWN);
            creditLevelInfo = String.format(ResManager.loadKDString("%1$s %2$s分", "StaffBankCardFormPlugin_0",
                    "bos-bd-formplugin", new Object[0]), curLevName, curLevScoreBG);
        }
        return creditLevelInfo;
    }

    private static DynamicObject getCreditInfoByTask(String userId) {
        Map<String, String> userMap = new HashMap<>();
        userMap.put("userid", userId);
        String msg = "";
        DynamicObject creditInfo = null;
        try {
            msg = (String) DispatchServiceHelper.invokeBizService("ssc", "task", "ITaskService",
                    "getCreditInfoByUserId", new Object[]{userMap});
            Map<String, Object> creditMap = (Map<String, Object>) JSONObject.parse(msg);
            String credit = String.valueOf(creditMap.get("creditinfo"));
            if (StringUtils.isEmpty(credit)) {
                return creditInfo;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType("task_creditfiles");
            Object[] userArchives = DynamicObjectSerializeUtil.deserialize(credit, type);
            if (userArchives == null || userArchives.length == 0) {
                return creditInfo;
            }
            creditInfo = ((DynamicObject) userArchives[0]);
        } catch (Exception e) {
            logger.error("getCreditLevelByTask_msg:", e);
        }
        return creditInfo;
    }

    /**
     * 新增银行账户行时，默认户名为所选用户的名称；未选择用户时提示
     *
     * @param e
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Raises a business error whenever a row is added while no user is chosen.
        if (this.getModel().getValue("fuserfield") == null) {
            throw new KDBizException(ResManager.loadKDString("请选择用户。", "StaffBankCardFormPlugin_1", "bos-bd-formplugin",
                    new Object[0]));
        }
        // Only the first added row is inspected. A row whose id is still 0 gets the chosen user's
        // localized name as account user name, while a row carrying a stored id keeps its own
        // value.
        if (e.getRowDataEntities()[0].getDataEntity().getLong("id") == 0L) {
            this.getModel().setValue("faccusername",
                    ((DynamicObject) this.getModel().getValue("fuserfield")).getLocaleString("name").getLocaleValue()
                    , e.getRowDataEntities()[0].getRowIndex());
        }
    }
}
