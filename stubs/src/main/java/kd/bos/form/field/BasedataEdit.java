// Stand-in for the host's BasedataEdit: the editor of a base-data field, whose F7 the runner opens.
package kd.bos.form.field;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) { listen(BeforeF7SelectListener.class, listener); }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) { listen(AfterF7SelectListener.class, listener); }
}
