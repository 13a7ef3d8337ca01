// Stand-in for the host's BasedataControllerSourceEnum: where a base-data controller is asked from.
package kd.bos.form.field.events;

public enum BasedataControllerSourceEnum {
    F7, LIST, TREE, FUZZY, IMPORT
}
