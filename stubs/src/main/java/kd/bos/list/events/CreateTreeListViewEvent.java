// Stand-in for the host's CreateTreeListViewEvent: a tree list's tree is being made.
package kd.bos.list.events;

import java.util.EventObject;

public class CreateTreeListViewEvent extends EventObject {
    public CreateTreeListViewEvent(Object source) {
        super(source);
    }
}
