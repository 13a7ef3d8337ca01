// Stand-in for the host's FieldEdit: the editor of a field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

/**
 * Its setters only write to the log, unlike the host's editor, which changes the control on the
 * client.
 */
public class FieldEdit extends Control {

    public String getFieldKey() { return key; }

    public IDataEntityProperty getProperty() { return view.getModel().getProperty(getFieldKey()); }

    public void setMustInput(boolean mustInput) { log("mustInput " + mustInput + ": " + key); }

    public void setCaption(LocaleString caption) { log("caption " + key + " = " + caption); }

    public void setEnable(String row, boolean enable, int index) { log("enable " + enable + ": " + key + " [row " + index + "]"); }
}
