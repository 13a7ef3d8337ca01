// Stand-in for the host's BasedataItem: a base-data cell of an imported row the platform searched for.
package kd.bos.entity.datamodel;

public class BasedataItem {
    private final String entityNumber;
    private final String fieldKey;
    private final String searchKey;
    private final Object searchValue;
    private final Long orgId;

    public BasedataItem(String entityNumber, String fieldKey, String searchKey, Object searchValue, Long orgId) {
        this.entityNumber = entityNumber;
        this.fieldKey = fieldKey;
        this.searchKey = searchKey;
        this.searchValue = searchValue;
        this.orgId = orgId;
    }

    public String getEntityNumber() { return entityNumber; }

    public String getFieldKey() { return fieldKey; }

    public String getSearchKey() { return searchKey; }

    public Object getSearchValue() { return searchValue; }

    /** The org the cell's base data is searched for (the row's org). */
    public Long getOrgId() { return orgId; }
}
