// The data model the stand-in host gives an open form.
package standin;

import java.util.function.BiConsumer;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormModel extends AbstractFormDataModel {
    public FormModel(MainEntityType type, BiConsumer<String, Object> events) {
        super(type, events);
    }
}
