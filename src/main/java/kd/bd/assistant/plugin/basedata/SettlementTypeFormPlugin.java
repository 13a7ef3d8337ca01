/*
 * Handles the settlement-type edit form. After a successful save of a record marked as default, it
 * clears the default flag on every other row of T_BD_SettlementType. The payment-channel combo
 * offers only "counter" for settlement types "0" and "14", and "bei", "onlinebank" and "counter"
 * for all other types. The default-payment-channel combo is rebuilt from the channels currently
 * chosen, which are stored as a comma-separated string. propertyChanged keeps these linked:
 * changing channels can clear the default, and moving a type into or out of the {"0","14"} group
 * clears the chosen channels.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.enums.PaymentChannelEnum;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 结算方式编辑页表单插件
 */
public class SettlementTypeFormPlugin extends AbstractFormPlugin {
    public static final String OP_SAVE = "save";
    public static final String PROP_ISDEFAULT = "isdefault";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs adoe) {
        super.afterDoOperation(adoe);
        String operateKey = adoe.getOperateKey();
        // A failed save leaves the other settlement types' default flags as they are.
        if (operateKey.equals(OP_SAVE) && adoe.getOperationResult().isSuccess()) {
            List<Object> successPkIds = adoe.getOperationResult().getSuccessPkIds();
            // If the result returns no success ids, the id stays 0, and the update below then
            // applies to every row whose fid is not 0.
            Long successPkId = 0L;
            if (successPkIds != null && successPkIds.size() != 0) {
                // Only the first saved id is used; it is read as a string and parsed to a Long.
                successPkId = Long.parseLong(String.valueOf(successPkIds.get(0)));
            }
            Boolean isDefault = (Boolean) this.getModel().getValue(PROP_ISDEFAULT);
            if (isDefault) {
                setDefault(successPkId);
            }
        }
    }

    /**
     * 将T_BD_SettlementType表中不等于pkId的数据的默认标识置为0
     * 相当于取消其他结算方式的默认
     */
    private void setDefault(Long pkId) {
        // The saved row itself is excluded by fid, so its own default flag, as written by the
        // save, stays in place.
        String sql = "update T_BD_SettlementType set FIsDefault = 0 where fid <> ?";
        DB.update(DBRoute.basedata, sql, new Object[] {pkId});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Running on bind fills the channel combos for the loaded record before the user makes any
        // change.
        final String settlementType = (String)this.getModel().getValue("settlementtype");
        setComboItemsBySettlementType(settlementType);
    }

    private void setComboItemsBySettlementType(String settlementType) {
        // Types "0" and "14" are the only values limited to the single "counter" channel.
        if (Objects.equals(settlementType, "0") || Objects.equals(settlementType, "14")) {
            setComboItems(Collections.singletonList("counter"));
        } else {
            setComboItems(Arrays.asList("bei", "onlinebank", "counter"));
        }
    }

    private void setComboItems(List<String> paymentChannels) {
        final List<ComboItem> comboItems = fillComboItems(paymentChannels);
        // If the form has no paymentchannel control, both combos are left unchanged.
        final ComboEdit paymentChannelEdit = (ComboEdit)this.getView().getControl("paymentchannel");
        if (paymentChannelEdit == null) {
            return;
        }
        paymentChannelEdit.setComboItems(comboItems);
        final String paymentChannel = (String)this.getModel().getValue("paymentchannel");
        if (StringUtils.isNotEmpty(paymentChannel)) {
            // Empty pieces are dropped, so ",bei,counter," becomes [bei, counter], and these are
            // the only options offered for the default channel.
            final List<String> currentPaymentChannels = Arrays.stream(paymentChannel.split(","))
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
            this.updateDefaultPaymentChannelComboItems(currentPaymentChannels);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String name = e.getProperty().getName();
        if (Objects.equals(name, "paymentchannel")) {
            // 当结算渠道变化时，如果默认结算渠道不在变化后的结算渠道中，清空默认结算渠道字段
            final String newValue = (String)e.getChangeSet()[0].getNewValue();
            if (StringUtils.isNotEmpty(newValue)) {
                final List<String> paymentChannels = Arrays.stream(newValue.split(","))
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList());
                final String defaultPaymentChannel = (String)this.getModel().getValue("defaultpaymentchannel");
                // For example, with channels "bei,counter" and default "onlinebank", the default
                // is cleared and the combo then offers bei and counter.
                if (!paymentChannels.contains(defaultPaymentChannel)) {
                    this.getModel().setValue("defaultpaymentchannel", null);
                }
                this.updateDefaultPaymentChannelComboItems(paymentChannels);
            } else {
                this.updateDefaultPaymentChannelComboItems(new ArrayList<>());
                // With no channels selected, the default combo is emptied and the default value is
                // cleared.
                this.getModel().setValue("defaultpaymentchannel", null);
            }
        } else if(Objects.equals(name, "settlementtype")) {
            final ComboEdit paymentChannelEdit = (ComboEdit)this.getView().getControl("paymentchannel");
            if (paymentChannelEdit == null) {
                return;
            }
            final String newValue = (String)e.getChangeSet()[0].getNewValue();
            final String oldValue = (String)e.getChangeSet()[0].getOldValue();

            final Set<String> settlementTypeList = new HashSet<String>();
            settlementTypeList.add("0");
            settlementTypeList.add("14");
            // The channel value is cleared only when the type moves between the {"0","14"} group
            // and the rest: "0" to "14" keeps it, while "0" to "5" clears it.
            if ((settlementTypeList.contains(newValue) && !settlementTypeList.contains(oldValue))
                || (!settlementTypeList.contains(newValue) && settlementTypeList.contains(oldValue))) {
                this.getModel().setValue("paymentchannel", null);
            }

            // The channel options are rebuilt for the new type even when the group has not
            // changed.
            setComboItemsBySettlementType(newValue);
        }
    }

    private void updateDefaultPaymentChannelComboItems(List<String> paymentChannels) {
        final List<ComboItem> comboItems = fillComboItems(paymentChannels);
        final ComboEdit defaultPaymentChannelEdit = (ComboEdit)this.getView().getControl("defaultpaymentchannel");
        // Unlike the paymentchannel control, this control is used without a null check.
        defaultPaymentChannelEdit.setComboItems(comboItems);
    }

    private List<ComboItem> fillComboItems(List<String> paymentChannels) {
        final List<ComboItem> comboItems = new ArrayList<>(paymentChannels.size());
        for (String paymentChannel : paymentChannels) {
            final ComboItem item = new ComboItem();
            item.setValue(paymentChannel);
            // Each caption is the display name looked up in PaymentChannelEnum for the stored
            // channel value.
            final String name = PaymentChannelEnum.getName(paymentChannel);
            item.setCaption(new LocaleString(name));
            comboItems.add(item);
        }
        return comboItems;
    }
}
