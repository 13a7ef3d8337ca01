// Stand-in for the host's PreOpenFormEventArgs: a form about to open.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {
    private boolean cancel;

    public PreOpenFormEventArgs(Object source) {
        super(source);
    }

    public FormShowParameter getFormShowParameter() { return (FormShowParameter) getSource(); }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
