// Stand-in for the host's Search: a search box; the runner fires Enter at its listeners, the text it is set to goes to the log.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    public void addEnterListener(SearchEnterListener listener) { listen(SearchEnterListener.class, listener); }

    public void setSearchKey(String text) { log("search " + key + " = " + text); }
}
