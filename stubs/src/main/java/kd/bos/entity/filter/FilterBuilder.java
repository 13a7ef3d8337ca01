// Stand-in for the host's FilterBuilder: turns a filter grid's condition into a QFilter over the entity (rows
// joined left to right by their logic) and into the text the user reads ("<caption> <compare> <values>").
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;
import standin.Values;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter qFilter;
    private final FilterObject filterObject = new FilterObject();

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    /** The third argument of the host's builder changes nothing the stand-in builds. */
    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean flag) {
        this(type, condition);
    }

    public void setUserService(UserService userService) {
    }

    public void setTimeService(TimeService timeService) {
    }

    public void buildFilter(boolean flag) {
        qFilter = null;
        StringBuilder text = new StringBuilder();
        for (SimpleFilterRow row : condition == null ? new ArrayList<SimpleFilterRow>() : condition.getFilterRow()) {
            FilterField field = EntityTypeUtil.getInstance().getFilterFields(type).stream()
                    .filter(f -> f.getFieldName().equals(row.getFieldName())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(type.getName() + " has no filter field " + row.getFieldName()));
            String cp = CompareTypeEnum.byId(row.getCompareType()).getId();
            List<Object> values = row.getValue().stream().map(v -> Values.coerce(field.getFieldProp(), v, null)).collect(Collectors.toList());
            QFilter f = new QFilter(field.getPath(), cp, values.isEmpty() ? null : values.get(0));
            boolean or = "or".equalsIgnoreCase(row.getLogic());
            if (qFilter == null) {
                qFilter = f;
            } else if (or) {
                qFilter.or(f);
            } else {
                qFilter.and(f);
            }
            text.append(text.length() == 0 ? "" : or ? " or " : " and ").append(field.getCaption()).append(' ').append(cp);
            if (!row.getValue().isEmpty()) {
                text.append(' ').append(String.join(",", row.getValue()));
            }
        }
        filterObject.filter = text.toString();
    }

    public QFilter getQFilter() { return qFilter; }

    public FilterObject getFilterObject() { return filterObject; }

    /** The built filter's text. */
    public static class FilterObject {
        private String filter = "";

        public String getFilter() { return filter; }
    }
}
