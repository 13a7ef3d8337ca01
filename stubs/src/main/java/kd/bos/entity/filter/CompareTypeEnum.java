// Stand-in for the host's CompareTypeEnum: the compare types a filter grid row can use; the id is the QFilter
// operator it builds.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("="), NOTEQUAL("!="), GREATER(">"), LESS("<"), GREATEROREQUAL(">="), LESSOREQUAL("<="), LIKE("like"),
    ISNULL("is null"), ISNOTNULL("is not null");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() { return id; }

    public static CompareTypeEnum byId(String id) {
        for (CompareTypeEnum c : values()) {
            if (c.id.equalsIgnoreCase(id)) {
                return c;
            }
        }
        throw new IllegalArgumentException("no compare type " + id);
    }
}
