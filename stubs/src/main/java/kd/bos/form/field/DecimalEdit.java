// Stand-in for the host's DecimalEdit.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
