// Stand-in for the host's TextEdit.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
