// Stand-in for the host's SearchEnterListener: hears Enter in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
