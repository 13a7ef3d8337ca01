/*
 * Drives the bank account edit form and keeps related fields in step as the user edits. On load it
 * stamps the open date for new records, shows the default currency only for multi-currency
 * accounts, and builds a single combo item for a saved bank interface. Property changes cascade: a
 * bank choice writes its financial organization type, a type change clears the bank and may reset
 * the account style and virtual entry, and currency changes set the default and manage currencies.
 * The bank lookup is filtered by the current type, and its "resin" close callback converts
 * returned data into the bank value.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 银行账户编辑界面插件
 */
public class BankAccountEditPlugin extends AbstractBasePlugIn {

    // 银行接口字段
    private static final String BANKINTERFACE = "bankinterface";

    @Override
    public void initialize() {
        super.initialize();
        // Registers the F7 filters early so they are in place before either lookup can be opened.
        initF7();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();

        // The open date is defaulted only for brand-new records, not when viewing or editing.
        if (status == OperationStatus.ADDNEW) {
            model.setValue("opendate", new Date());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        DynamicObject bankAcct = model.getDataEntity();
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        DynamicObjectCollection currency = bankAcct.getDynamicObjectCollection("currency");
        // Mirrors currencyChange: the default currency field is visible only when more than one
        // currency is chosen.
        if (null != currency && currency.size() > 1) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"defaultcurrency"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"defaultcurrency"});
        }

        // The bank interface combo has no preset items, so one item is built from the saved value;
        // for "A#B" the caption becomes "A  B" while the stored value stays "A#B", and any other
        // shape keeps the raw value as the caption.
        if (bankAcct.getBoolean("issetbankinterface") && this.getModel().getValue(BANKINTERFACE) != null) {
            List<ComboItem> bankVersionItems = new ArrayList<ComboItem>();

            String bankinterface = (String) this.getModel().getValue(BANKINTERFACE);
            String[] bankinterfaces = bankinterface.trim().split("#");
            if (bankinterfaces.length == 2) {
                bankinterface = bankinterfaces[0] + "  " + bankinterfaces[1];
            }
            ComboItem item = new ComboItem(new LocaleString(bankinterface), (String) this.getModel().getValue(BANKINTERFACE));
            bankVersionItems.add(item);
            ComboEdit bankVersion = (ComboEdit) this.getControl(BANKINTERFACE);
            bankVersion.setComboItems(bankVersionItems);
        }

        // The attachment panel is disabled in view mode.
        if (OperationStatus.VIEW.equals(status)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"attachmentpanelap"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the new value of the first changed row is passed to the handlers.
        Object propValue = valueSet[0].getNewValue();
        switch (propName) {
            case "openorg":
                companyChange(propValue);
                break;
            case "bank":
                bankChange(propValue);
                break;
            case "currency":
                currencyChange(propValue);
                break;
            case "finorgtype":
                finorgTypeChange(propValue);
                // The bank is cleared first, then the virtual entry and its attachments are
                // handled.
                this.virtualEntryValueChanged(propValue);
                break;
            case "defaultcurrency":
                defCurrencyChange(propValue);
                break;
            default:
                break;
        }
    }

    private void virtualEntryValueChanged(Object propValue) {
        // For any non-empty type other than "3", every virtualentity row is deleted, and each
        // attachment in virtual_attachmentap is removed from storage and from the panel.
        if (StringUtils.isNotEmpty(propValue.toString()) && !"3".equals(propValue)) {
            getModel().deleteEntryData("virtualentity");
            AttachmentPanel attachmentPanel = (AttachmentPanel) getControl("virtual_attachmentap");
            List<Map<String, Object>> attdata = attachmentPanel.getAttachmentData();
            attdata.forEach(map -> {
                String formId = map.get("entityNum").toString();
                Object pkId = map.get("billPkId");
                Object fileUid = map.get("uid");
                AttachmentServiceHelper.remove(formId, pkId, fileUid);
                attachmentPanel.remove(map);
            });
        }
    }

    private void finorgTypeChange(Object propValue) {
        // A type change always clears the bank so the bank lookup can be reselected under the new
        // type filter.
        this.getModel().setValue("bank", (Object) null);
        IDataModel model = this.getModel();
        String prop = propValue.toString();
        // Types "1" and "3" force the account style to normal; other types leave it unchanged.
        if (prop.equals("3") || prop.equals("1")) {
            model.setValue("acctstyle", "normal");
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After a save the currency fields are refreshed unless the operation option
        // currencyIsReduce holds a non-empty value.
        if (operateKey.equals("save")) {
            FormOperate operate = (FormOperate) args.getSource();

            // 操作选项中未标记currencyIsReduce时，刷新币种相关字段
            String currencyIsReduce = (String) operate.getOption().getVariables().getOrDefault("currencyIsReduce", null);
            if (StringUtils.isEmpty(currencyIsReduce)) {
                this.getView().updateView("defaultcurrency");
                this.getView().updateView("currency");
            }
        }
    }

    private void currencyChange(Object propValue) {
        DynamicObjectCollection currencys = (DynamicObjectCollection) propValue;
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // The first chosen currency becomes the default. For rows [A, B], the default is set to A,
        // the field is shown and ismulcurrency is set to true.
        int len = currencys.size();
        if (len != 0) {
            DynamicObject currency = currencys.get(0);
            model.setValue("defaultcurrency", (Long) ((DataEntityBase) currency.get("fbasedataid")).getPkValue());
        }

        // With zero or one currency the default field is hidden; with zero rows the earlier
        // default is not cleared.
        if (len <= 1) {
            view.setVisible(Boolean.FALSE, new String[]{"defaultcurrency"});
            model.setValue("ismulcurrency", Boolean.FALSE);
        } else {
            view.setVisible(Boolean.TRUE, new String[]{"defaultcurrency"});
            model.setValue("ismulcurrency", Boolean.TRUE);
        }
    }

    private void defCurrencyChange(Object propValue) {
        IDataModel model = this.getModel();
        if (!Objects.isNull(propValue)) {
            DynamicObject defCurrency = (DynamicObject) propValue;
            // The manage currency follows the default currency; a null default leaves it as it
            // was.
            model.setValue("managecurrency", defCurrency.getPkValue());
        }
    }

    private void companyChange(Object propValue) {
    }

    private void bankChange(Object propValue) {
        if (!Objects.isNull(propValue)) {
            DynamicObject bank = (DynamicObject) propValue;
            // Only the primary key of the bank's finorgtype is used, to look up the type code in
            // bd_finorgtype and write it into this form's finorgtype.
            DynamicObject finOrgType = bank.getDynamicObject("finorgtype");
            finOrgType = QueryServiceHelper.queryOne("bd_finorgtype", "type", new QFilter[]{new QFilter("id", "in", finOrgType.getPkValue())});
            this.getModel().setValue("finorgtype", finOrgType.get("type"));
        }
    }

    private void initF7() {
        BasedataEdit defaultCurrencyF7 = (BasedataEdit) this.getControl("defaultcurrency");
        // The default currency lookup lists only currencies already in the currency field; with
        // none chosen the id set is empty.
        defaultCurrencyF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObjectCollection currencyCol = (DynamicObjectCollection) this.getModel().getValue("currency");
            Set<Long> currencyIDs = new HashSet<>();
            for (DynamicObject prop : currencyCol) {
                currencyIDs.add((Long) ((DataEntityBase) prop.get("fbasedataid")).getPkValue());
            }

            QFilter qFilter = new QFilter("id", "in", currencyIDs);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });

        BasedataEdit bankF7 = (BasedataEdit) this.getControl("bank");
        bankF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // A null finorgtype becomes the string "null", and the bank list is filtered to types
            // equal to that text.
            String finOrgType = Objects.toString(this.getModel().getValue("finorgtype"));
            QFilter qFilter = new QFilter("finorgtype.type", "in", finOrgType);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bank = (BasedataEdit) this.getControl("bank");
        bank.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            // Routes the lookup's close to closedCallBack below under the action id "resin".
            beforeF7SelectEvent.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "resin"));
            // finorgtype is read when the F7 opens: at registration the form holds no data yet.
            String finOrgType = Objects.toString(this.getModel().getValue("finorgtype"));
            // Only type "0" sends resin = false to the lookup; other types send no resin
            // parameter.
            if (finOrgType.equals("0")) {
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("resin", Boolean.FALSE);
            }

        });
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // A JSONArray return is matched by its first element against bebank in bd_finorginfo, and
        // the bank is set only if a row is found; a row selection sets the bank to the first row's
        // key; other return types are ignored.
        if (null != returnData) {
            if (returnData instanceof JSONArray) {
                DynamicObject bank = QueryServiceHelper.queryOne("bd_finorginfo", "id", new QFilter[]{new QFilter("bebank", "in", ((JSONArray) returnData).get(0))});
                if (null != bank) {
                    this.getModel().setValue("bank", bank.get("id"));
                }
            } else if (returnData instanceof ListSelectedRowCollection) {
                this.getModel().setValue("bank", ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue());
            }
        }
    }
}
