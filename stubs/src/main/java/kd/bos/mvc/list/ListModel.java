// Stand-in for the host's ListModel: the filter parameter a list loads with.
package kd.bos.mvc.list;

import kd.bos.list.ListFilterParameter;

public class ListModel {
    private final ListFilterParameter filterParameter;

    public ListModel(ListFilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public ListFilterParameter getFilterParameter() { return filterParameter; }
}
