// Stand-in for the host's ConfirmTypes enum.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait, Fail, Info, Success
}
