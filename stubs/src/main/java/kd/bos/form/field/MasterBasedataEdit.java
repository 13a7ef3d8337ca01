// Stand-in for the host's MasterBasedataEdit.
package kd.bos.form.field;

public class MasterBasedataEdit extends BasedataEdit {
}
