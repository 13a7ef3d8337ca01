// Stand-in for the host's AbstractBillPlugIn: the base of bill form plug-ins; they hear the main toolbar's clicks.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
    }
}
