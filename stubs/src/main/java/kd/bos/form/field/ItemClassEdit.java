// Stand-in for the host's ItemClassEdit.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
