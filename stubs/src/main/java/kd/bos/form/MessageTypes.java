// Stand-in for the host's MessageTypes enum.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Save, Delete, Tip, Error
}
