// Makes the control a form's key (any case) stands for: the type the world's "forms" section declares for it, else an editor
// for a field of the form's entity, a grid for an entry, the list for "billlistap", the filter panel for
// "filtercontainerap", the tree of a tree list for "treeview", else a button.
package standin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public final class Controls {
    private static final String[] PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
        "kd.bos.list.", "kd.bos.filter."};

    private Controls() {
    }

    public static Control create(FormView view, String key) {
        String type = declared(view.getFormShowParameter().getFormId(), key);
        if (type == null) {
            type = declared(view.getEntityId(), key);
        }
        if (type == null) {
            type = byField(view.getModel().getDataEntityType().findProperty(key), view.getModel().getDataEntityType().getAllEntities().containsKey(key));
        }
        if (type == null) {
            type = key.equals("billlistap") ? "BillList" : key.equals("filtercontainerap") ? "FilterContainer"
                    : key.equals("treeview") ? "TreeView" : "Button";
        }
        Control c = make(type);
        c.setKey(key);
        c.setView(view);
        return c;
    }

    private static String declared(String formId, String key) {
        JSONObject form = Host.get().world().section("forms").getJSONObject(formId);
        JSONObject controls = form == null ? null : form.getJSONObject("controls");
        return controls == null ? null : controls.keySet().stream().filter(key::equalsIgnoreCase).findFirst().map(controls::getString).orElse(null);
    }

    private static String byField(IDataEntityProperty p, boolean entry) {
        if (entry || p instanceof EntryProp) {
            return "EntryGrid";
        }
        if (p instanceof ItemClassProp || p instanceof ItemClassTypeProp) {
            return p.getClass().getSimpleName().replace("Prop", "Edit");
        }
        if (p instanceof MulBasedataProp) {
            return "MulBasedataEdit";
        }
        if (p instanceof BasedataProp) {
            return "BasedataEdit";
        }
        if (p instanceof ComboProp) {
            return "ComboEdit";
        }
        if (p instanceof DecimalProp) {
            return "DecimalEdit";
        }
        if (p instanceof TextProp) {
            return "TextEdit";
        }
        return p == null ? null : "FieldEdit";
    }

    private static Control make(String type) {
        for (String pkg : PACKAGES) {
            try {
                return (Control) Class.forName(type.contains(".") ? type : pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no control type " + type);
    }
}
