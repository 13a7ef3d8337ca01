// Stand-in for the host's BeforeCreateListDataProviderArgs: a plug-in may hand in the provider of a list's rows.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {
    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    public ListDataProvider getListDataProvider() { return listDataProvider; }

    public void setListDataProvider(ListDataProvider listDataProvider) { this.listDataProvider = listDataProvider; }
}
