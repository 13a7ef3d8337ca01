// Stand-in for the host's EntityTypeUtil: the filter fields of an entity (its fields and its entries' fields) and
// the filter grid columns made from them.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.TextProp;

public class EntityTypeUtil {
    private static final EntityTypeUtil INSTANCE = new EntityTypeUtil();

    public static EntityTypeUtil getInstance() { return INSTANCE; }

    public List<FilterField> getFilterFields(MainEntityType type) {
        List<FilterField> fields = new ArrayList<>();
        for (IDataEntityProperty p : type.getAllFields().values()) {
            fields.add(new FilterField(p));
        }
        return fields;
    }

    /** One column a field: "fieldName", "fieldCaption" and "compareTypes" (text fields also offer like). */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (FilterField f : getFilterFields(type)) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("fieldName", f.getFieldName());
            c.put("fieldCaption", f.getCaption().toString());
            List<CompareTypeDto> types = new ArrayList<>();
            for (CompareTypeEnum t : CompareTypeEnum.values()) {
                if (t != CompareTypeEnum.LIKE || f.getFieldProp() instanceof TextProp) {
                    types.add(new CompareTypeDto(t.getId()));
                }
            }
            c.put("compareTypes", types);
            columns.add(c);
        }
        return columns;
    }
}
