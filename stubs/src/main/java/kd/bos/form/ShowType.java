// Stand-in for the host's ShowType enum.
package kd.bos.form;

public enum ShowType {
    Default, Modal, NonModal, MainNewTabPage, NewTabPage, InCurrentForm, InContainer, Floating, NewWindow, ConfirmBox
}
