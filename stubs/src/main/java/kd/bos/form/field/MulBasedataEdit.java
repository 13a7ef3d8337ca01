// Stand-in for the host's MulBasedataEdit.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
