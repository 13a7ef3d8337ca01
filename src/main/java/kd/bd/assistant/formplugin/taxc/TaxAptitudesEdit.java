/*
 * On a new tax-aptitude bill that already has a creating organization, copies that organization's
 * country id into the country field.
 */
package kd.bd.assistant.formplugin.taxc;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;

public class TaxAptitudesEdit extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(final EventObject e) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("createorg");
        if (org != null) {
            this.getModel().setValue("country", org.getLong("country.id"));
        }
    }

}
