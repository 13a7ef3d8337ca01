// Stand-in for the host's IFormPlugin: a plug-in of a form; the runner calls its event methods by name.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    void setView(IFormView view);

    IFormView getView();
}
