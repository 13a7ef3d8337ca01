// Stand-in for the host's ItemClassTypeEdit: the editor of an item-class type field.
package kd.bos.form.field;

public class ItemClassTypeEdit extends FieldEdit {
}
