// Stand-in for the host's ParentBasedataEdit.
package kd.bos.form.field;

public class ParentBasedataEdit extends BasedataEdit {
}
