// Stand-in for the host's Container: a panel of controls.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    public void setCollapse(boolean collapse) { log("collapse " + collapse + ": " + key); }
}
